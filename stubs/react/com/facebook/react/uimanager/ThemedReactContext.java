/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base, (proxy, method, args) -> method.invoke(reactApplicationContext.getJSModule(method.getDeclaringClass()), args));
    }
}
