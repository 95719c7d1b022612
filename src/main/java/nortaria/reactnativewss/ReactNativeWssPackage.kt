/*
 * Registers this library with React Native: createNativeModules yields the Wss socket module built
 * on the app's React context, and createViewManagers yields a WebViewManager and a
 * VideoViewManager, all newly created on each call.
 */
package nortaria.reactnativewss

import android.view.View
import VideoView.VideoViewManager
import WebView.WebViewManager
import nortaria.reactnativewss.wss.Wss
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ReactNativeWssPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        // Wss keeps this context so its sockets can emit events back to JavaScript.
        return mutableListOf(Wss(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<out View, out ReactShadowNode<*>>> {
        return mutableListOf(WebViewManager(), VideoViewManager())
    }
}
