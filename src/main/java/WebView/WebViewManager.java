/*
 * Provides Android WebViews to React Native under the name RNWebView. Each view gets a client that
 * injects a small JavaScript event emitter as window.thingos, a touch listener that turns
 * recognized gestures into onGesture events, and a bridge object named Android whose sendData
 * turns page messages into onMessage events. The source prop chooses between inline HTML, a POST,
 * a GET with headers, or a blank page, and the evaluateJavaScript command runs script strings sent
 * from JS. The swipe thresholds are instance fields shared by every gesture listener this manager
 * creates.
 */
package WebView;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewManager extends SimpleViewManager<WebView> {

    public static final String REACT_CLASS = "RNWebView";
    /**
     * The only command id that receiveCommand acts on; getCommandsMap pairs it with the name
     * "evaluateJavaScript".
     */
    public static final int COMMAND_EVAL_JAVASCRIPT = 1;

    protected static final String BLANK_URL = "about:blank";
    protected static final String HTML_ENCODING = "UTF-8";
    protected static final String HTML_MIME_TYPE = "text/html";
    protected static final String HTTP_METHOD_POST = "POST";
    protected static final String BRIDGE_NAME = "__REACT_WEB_VIEW_BRIDGE";

    /**
     * A fling counts as a swipe only when its travel on the chosen axis exceeds SWIPE_MIN_DISTANCE
     * pixels and its speed exceeds SWIPE_MIN_VELOCITY pixels per second, and neither axis travels
     * more than SWIPE_MAX_DISTANCE pixels.
     */
    private int SWIPE_MIN_DISTANCE = 100;
    private int SWIPE_MAX_DISTANCE = 650;
    private int SWIPE_MIN_VELOCITY = 100;

    @Override
    public Map<String, Integer> getCommandsMap() {
        // JS code sends the command by the name "evaluateJavaScript", and React Native turns that
        // name into the integer passed to receiveCommand.
        return MapBuilder.of(
                "evaluateJavaScript",
                COMMAND_EVAL_JAVASCRIPT);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // The registrationName is the prop through which the JS component receives each event, and
        // it must match the event names passed to receiveEvent in sendData and sendGesture.
        return MapBuilder.<String, Object>builder()
                .put("onGesture", MapBuilder.of("registrationName", "onGesture"))
                .put("onMessage", MapBuilder.of("registrationName", "onMessage"))
                .build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {

        WebView wv = new WebView(reactContext);

        // Injects a small event emitter as window.thingos; its send() forwards data to the "Android" interface.
        wv.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Injection runs again when the page finishes loading, and window.thingos
                        // is kept if it already exists, so listeners the page registered after
                        // onPageStarted survive.
                        super.onPageFinished(view, url);

                        // In the injected emitter, emit iterates over a copy of the listener
                        // array, so a once listener removing itself mid-emit does not make the
                        // loop skip the next listener. off with no function deletes every listener
                        // for that event because liveEvents stays empty. send wraps data in
                        // JSON.stringify and calls Android.sendData, and it only logs errors (for
                        // example data that cannot be stringified) to the console instead of
                        // throwing them. A null callback discards the script's result.
                        view.evaluateJavascript(

                                "function EventEmitter() { }" +
                                "EventEmitter.prototype = {" +
                                    "on: function (event, fn, context) {" +
                                        "var e = this.e || (this.e = {});" +
                                        "(e[event] || (e[event] = [])).push({ fn: fn, ctx: context });" +
                                        "return this;" +
                                    "},once: function (event, fn, context) {" +
                                        "var listener = this;" +
                                        "function onceListener() {" +
                                            "listener.off(event, onceListener);" +
                                            "fn.apply(context, arguments);" +
                                        "};onceListener._ = fn;" +
                                        "return this.on(event, onceListener, context);" +
                                    "},emit: function (event) {" +
                                        "var data = [].slice.call(arguments, 1);" +
                                        "var evtArr = ((this.e || (this.e = {}))[event] || []).slice();" +
                                        "var i = 0;" +
                                        "var len = evtArr.length;" +
                                        "for (i; i < len; i++) {" +
                                            "evtArr[i].fn.apply(evtArr[i].ctx, data);" +
                                        "}" +
                                        "return this;" +
                                    "}," +
                                    "off: function (event, fn) {" +
                                        "var e = this.e || (this.e = {});" +
                                        "var evts = e[event];" +
                                        "var liveEvents = [];" +
                                        "if (evts && fn) {" +
                                            "for (var i = 0, len = evts.length; i < len; i++) {" +
                                                "if (evts[i].fn !== fn && evts[i].fn._ !== fn)" +
                                                    "liveEvents.push(evts[i]);" +
                                            "}" +
                                        "};" +
                                        "(liveEvents.length) ?" +
                                            "e[event] = liveEvents :" +
                                            "delete e[event];" +
                                        "return this;" +
                                    "}" +
                                "};" +

                                "window.thingos = window.thingos || new EventEmitter();" +
                                "window.thingos.send = function(data) { try { Android.sendData(JSON.stringify(data)); } catch (error) { console.log('error', error); } };",

                                null);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Unlike the injection in onPageFinished, this one always replaces
                        // window.thingos, so listeners left over from the previous page are
                        // dropped when a new page starts.
                        view.evaluateJavascript(

                                "function EventEmitter() { }" +
                                "EventEmitter.prototype = {" +
                                    "on: function (event, fn, context) {" +
                                        "var e = this.e || (this.e = {});" +
                                        "(e[event] || (e[event] = [])).push({ fn: fn, ctx: context });" +
                                        "return this;" +
                                    "},once: function (event, fn, context) {" +
                                        "var listener = this;" +
                                        "function onceListener() {" +
                                            "listener.off(event, onceListener);" +
                                            "fn.apply(context, arguments);" +
                                        "};onceListener._ = fn;" +
                                        "return this.on(event, onceListener, context);" +
                                    "},emit: function (event) {" +
                                        "var data = [].slice.call(arguments, 1);" +
                                        "var evtArr = ((this.e || (this.e = {}))[event] || []).slice();" +
                                        "var i = 0;" +
                                        "var len = evtArr.length;" +
                                        "for (i; i < len; i++) {" +
                                            "evtArr[i].fn.apply(evtArr[i].ctx, data);" +
                                        "}" +
                                        "return this;" +
                                    "}," +
                                    "off: function (event, fn) {" +
                                        "var e = this.e || (this.e = {});" +
                                        "var evts = e[event];" +
                                        "var liveEvents = [];" +
                                        "if (evts && fn) {" +
                                            "for (var i = 0, len = evts.length; i < len; i++) {" +
                                                "if (evts[i].fn !== fn && evts[i].fn._ !== fn)" +
                                                    "liveEvents.push(evts[i]);" +
                                            "}" +
                                        "};" +
                                        "(liveEvents.length) ?" +
                                            "e[event] = liveEvents :" +
                                            "delete e[event];" +
                                        "return this;" +
                                    "}" +
                                "};" +

                                "window.thingos = new EventEmitter();" +
                                "window.thingos.send = function(data) { try { Android.sendData(JSON.stringify(data)); } catch (error) { console.log('error', error); } };",

                                null);
                    }

                });

        // The listener's return value decides whether the WebView still gets each touch event, so
        // gestures are reported without blocking scrolling or links except where a callback
        // returns true.
        wv.setOnTouchListener(new GestureOnTouchListener(reactContext, wv));
        // Registers the bridge under the name "Android", which the injected send function calls;
        // only methods annotated with @JavascriptInterface are reachable from page script.
        wv.addJavascriptInterface(new JavaScriptInterfaceObject(reactContext, wv), "Android");

        WebSettings webSettings = wv.getSettings();
        // JavaScript must be enabled, otherwise neither the injected emitter nor page scripts
        // would run.
        webSettings.setJavaScriptEnabled(true);

        // setWebContentsDebuggingEnabled exists only from KITKAT on, and it is static, so it
        // enables remote debugging for every WebView in the app process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        return wv;
    }

    @ReactProp(name = "source")
    public void setSource(WebView wv, ReadableMap source) {

        // Precedence is html first, then uri; a null source, or one with neither key, falls
        // through to about:blank.
        if (source != null) {

            if (source.hasKey("html")) {
                String html = source.getString("html");
                // With a baseUrl, relative links and resources in the HTML resolve against that
                // URL, and the HTML is passed through unencoded as UTF-8.
                if (source.hasKey("baseUrl")) {
                    wv.loadDataWithBaseURL(
                            source.getString("baseUrl"),
                            html,
                            HTML_MIME_TYPE,
                            HTML_ENCODING,
                            null);
                } else {
                    // Without a baseUrl, the HTML is base64-encoded so that loadData does not read
                    // characters such as '#' or '%' in it as URL syntax; NO_WRAP keeps the encoded
                    // text free of line breaks.
                    wv.loadData(Base64.encodeToString(html.getBytes(Charset.forName(HTML_ENCODING)), Base64.NO_WRAP), HTML_MIME_TYPE + "; charset=" + HTML_ENCODING, "base64");
                }
                // Returning here keeps an html source from also being treated as a uri when both
                // keys are present.
                return;
            }
            Log.d("WebViewManager", source.toString());
            if (source.hasKey("uri")) {
                String url = source.getString("uri");
                // The method is compared case-insensitively, so "post" also qualifies; any other
                // method falls through to the GET path. A POST sends no custom headers, because
                // the headers map is read only on the GET path.
                if (source.hasKey("method") &&
                        source.getString("method").equalsIgnoreCase(HTTP_METHOD_POST)) {
                    byte[] postData = null;
                    if (source.hasKey("body")) {
                        String body = source.getString("body");
                        try {
                            // The body is sent as UTF-8 bytes; the fallback uses the platform
                            // default charset.
                            postData = body.getBytes(HTML_ENCODING);
                        } catch (UnsupportedEncodingException e) {
                            postData = body.getBytes();
                        }
                    }
                    // A POST without a body sends an empty array rather than null.
                    if (postData == null) {
                        postData = new byte[0];
                    }
                    wv.postUrl(url, postData);
                    return;
                }
                HashMap<String, String> headerMap = new HashMap<>();
                if (source.hasKey("headers")) {
                    ReadableMap headers = source.getMap("headers");
                    ReadableMapKeySetIterator iter = headers.keySetIterator();
                    while (iter.hasNextKey()) {
                        String key = iter.nextKey();
                        // The key is lowercased with Locale.ENGLISH so that matching does not
                        // depend on the device locale. A user-agent header is applied through the
                        // settings instead of the header map, so it also stays in effect for later
                        // loads in this view.
                        if ("user-agent".equals(key.toLowerCase(Locale.ENGLISH))) {
                            if (wv.getSettings() != null) {
                                wv.getSettings().setUserAgentString(headers.getString(key));
                            }
                        } else {
                            headerMap.put(key, headers.getString(key));
                        }
                    }
                }
                // All other headers go only with this request.
                wv.loadUrl(url, headerMap);
                return;
            }
        }
        wv.loadUrl(BLANK_URL);
    }

    @ReactProp(name = "fullscreen")
    public void setFullscreen(WebView wv, Boolean isFullscreen) {
        isFullscreen.booleanValue();
    }

    @ReactProp(name = "isCacheEnabled")
    public void setCacheEnabled(WebView wv, Boolean enable) {
        // LOAD_DEFAULT lets the WebView use its cache according to HTTP caching rules, while
        // LOAD_NO_CACHE loads from the network every time.
        if (enable) {
            wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }


    @Override
    public void receiveCommand(WebView root, int commandId, ReadableArray args) {
        // Any other command id is ignored. Argument 0 holds the script source, and its result is
        // discarded.
        if (commandId == COMMAND_EVAL_JAVASCRIPT) {
            root.evaluateJavascript(args.getString(0), null);
        }
    }


    /**
     * Holds the React context and the WebView so that messages from page script can be sent as
     * events addressed to this view's id.
     */
    public class JavaScriptInterfaceObject {
        ThemedReactContext mContext;
        WebView mWebView;

        JavaScriptInterfaceObject(ThemedReactContext c, WebView w) {
            mContext = c;
            mWebView = w;
        }

        /**
         * Page script calls this through Android.sendData on a thread other than the UI thread.
         * The payload is {data: string}, with the string passed on exactly as received, so the JS
         * side must parse the JSON itself.
         */
        @JavascriptInterface
        public void sendData(String data) {
            WritableMap event = Arguments.createMap();
            event.putString("data", data);
            mContext.getJSModule(RCTEventEmitter.class).receiveEvent(mWebView.getId(), "onMessage", event);
        }

        @JavascriptInterface
        public void createToast(String data) {
            // Shows the given text as a short toast in the React context.
            Toast.makeText(mContext, data, Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Feeds each touch on the WebView to its own GestureDetector, whose callbacks report
     * recognized gestures through sendGesture using the view's id.
     */
    private class GestureOnTouchListener implements View.OnTouchListener {

        private final ThemedReactContext reactContext;
        private final WebView webView;
        GestureDetector gestureDetector;

        public GestureOnTouchListener(final ThemedReactContext reactContext, final WebView webView) {
            this.reactContext = reactContext;
            this.webView = webView;
            this.gestureDetector = new GestureDetector(reactContext, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Distances are absolute, so the direction is taken later from comparing e1
                    // with e2.
                    float xDistance = Math.abs(e1.getX() - e2.getX());
                    float yDistance = Math.abs(e1.getY() - e2.getY());
                    // A fling that travels too far on either axis is dropped entirely; for
                    // example, 700 pixels of horizontal travel exceeds 650 and reports nothing.
                    if (xDistance > SWIPE_MAX_DISTANCE || yDistance > SWIPE_MAX_DISTANCE)
                        return false;
                    velocityX = Math.abs(velocityX);
                    velocityY = Math.abs(velocityY);
                    // The horizontal axis is checked first, so a diagonal fling that qualifies on
                    // both axes counts as horizontal. For example, from (100,500) to (300,300) at
                    // 1000 px/s on both axes, xDistance 200 > 100 gives SwipeRight.
                    if(velocityX > SWIPE_MIN_VELOCITY && xDistance > SWIPE_MIN_DISTANCE) {
                        if (e1.getX() > e2.getX()) {
                            sendGesture(reactContext, webView.getId(), "SwipeLeft");
                        } else {
                            sendGesture(reactContext, webView.getId(), "SwipeRight");
                        }
                    } else if(velocityY > SWIPE_MIN_VELOCITY && yDistance > SWIPE_MIN_DISTANCE) {
                        // Screen Y grows downward, so a start point lower than the end point means
                        // the finger moved up.
                        if (e1.getY() > e2.getY()) {
                            sendGesture(reactContext, webView.getId(), "SwipeUp");
                        } else {
                            sendGesture(reactContext, webView.getId(), "SwipeDown");
                        }
                    }
                    // The fling is never reported as consumed, whether or not a swipe was sent.
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Reported on the second tap's down event.
                    sendGesture(reactContext, webView.getId(), "DoubleTap");
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent event) {
                    // Returning true here marks every event in a double-tap sequence as handled,
                    // so onTouch returns true and the WebView does not get those events itself.
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent event) {
                    // Returning false leaves the initial down event to the WebView; the detector
                    // still tracks the gesture either way.
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    // This callback returns nothing, so a long press never affects whether the
                    // event counts as consumed.
                    sendGesture(reactContext, webView.getId(), "LongPress");
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // The detector calls this only after the double-tap timeout passes without a
                    // second tap, so SingleTap arrives with a delay and never as part of a double
                    // tap.
                    sendGesture(reactContext, webView.getId(), "SingleTap");
                    return false;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return false;
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // True only when a callback returned true for this event, which in this listener
            // happens only during a double tap.
            return gestureDetector.onTouchEvent(event);
        }


    }

    /**
     * Sends an onGesture event with payload {gesture: name} to the component whose native view has
     * the given id.
     */
    private void sendGesture(ThemedReactContext reactContext, int webViewId, String gesture) {
        WritableMap event = Arguments.createMap();
        event.putString("gesture", gesture);
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(webViewId, "onGesture", event);
    }
}
