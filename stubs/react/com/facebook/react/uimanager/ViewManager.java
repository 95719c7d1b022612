/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** How the host creates a view for the tag that it gives it. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        // Skips addEventEmitters, which React Native calls here.
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }
}
