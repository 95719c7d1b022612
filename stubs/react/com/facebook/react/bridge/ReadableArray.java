/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array from JS: its values, as the list that holds them. */
public class ReadableArray extends ArrayList<Object> {
    public String getString(int index) {
        return (String) get(index);
    }
}
