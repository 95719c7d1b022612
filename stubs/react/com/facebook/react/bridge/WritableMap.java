/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putArray(String key, ReadableArray value) {
        put(key, value);
    }
}
