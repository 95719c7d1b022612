/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Drops the context, which React Native keeps.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
