/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    private final InvocationHandler jsSide;

    /** jsSide is the JS side that the host gives: it gets each call made on a JS module. */
    public ReactContext(Context base, InvocationHandler jsSide) {
        super(base);
        this.jsSide = jsSide;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, jsSide));
    }
}
