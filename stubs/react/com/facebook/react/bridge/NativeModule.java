/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
