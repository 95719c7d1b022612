/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

/** A map from JS: its keys and values, as the map that holds them. */
public class ReadableMap extends HashMap<String, Object> {
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = keySet().iterator();
        return new ReadableMapKeySetIterator() {
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            public String nextKey() {
                return keys.next();
            }
        };
    }
}
