/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

import android.content.Context;

import java.lang.reflect.InvocationHandler;

public class ReactApplicationContext extends ReactContext {
    /**
     * Takes jsSide too; React Native's takes only the Context.
     */
    public ReactApplicationContext(Context base, InvocationHandler jsSide) {
        super(base, jsSide);
    }
}
