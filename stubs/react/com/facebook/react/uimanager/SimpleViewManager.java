/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, ReactShadowNode<?>> {
}
