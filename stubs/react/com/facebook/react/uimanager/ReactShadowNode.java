/* Stand-in for React Native (react-android), which the host app provides. */
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
}
