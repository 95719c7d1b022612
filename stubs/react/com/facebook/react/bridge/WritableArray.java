/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
    public void pushString(String value) {
        add(value);
    }

    public void pushMap(ReadableMap value) {
        add(value);
    }
}
