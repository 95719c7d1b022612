/*
 * Drives the web and video view managers from ReactNativeWssPackage under Robolectric and checks
 * what they do to the Android views and what they send to JS. setUp builds a
 * ReactApplicationContext whose JS side appends the arguments of every JS module call to events,
 * then creates a WebView with tag 12 through the manager. Each test sets a prop, runs a command or
 * feeds touch events, then checks either the WebView shadow's last load or evaluated script, or
 * the single event left in events. Touch tests advance the main looper, because gesture callbacks
 * that depend on elapsed time only run when it is idled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import VideoView.VideoViewManager;
import WebView.WebViewManager;
import nortaria.reactnativewss.ReactNativeWssPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers PostShadowWebView in place of the standard WebView shadow, so the POST test can read
 * what postUrl was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewsTest.PostShadowWebView.class)
public class ViewsTest {
    /** Records postUrl, which ShadowWebView does not. */
    @Implements(WebView.class)
    public static class PostShadowWebView extends ShadowWebView {
        /**
         * Arguments of the latest postUrl call; both stay null until the manager posts.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Only records the arguments and loads nothing.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Each entry is the argument array of one JS call; for a view event that is [target view tag,
     * event name, event map].
     */
    private final List<Object[]> events = new ArrayList<>();
    private WebViewManager webViewManager;
    private VideoViewManager videoViewManager;
    private ThemedReactContext themedContext;
    private WebView webView;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (proxy, method, args) -> events.add(args));
        themedContext = new ThemedReactContext(context, context);
        List<?> managers = new ReactNativeWssPackage().createViewManagers(context);
        // Relies on the package listing the web view manager first and the video manager second.
        webViewManager = (WebViewManager) managers.get(0);
        videoViewManager = (VideoViewManager) managers.get(1);
        // Tag 12 becomes the view id and is the target tag that assertEvent expects.
        webView = webViewManager.createView(12, themedContext);
    }

    /**
     * Arguments alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}; values may be
     * nested maps, as the headers test uses; an odd count throws at keysAndValues[i + 1].
     */
    private static WritableMap map(Object... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Requires exactly one pending event and removes it, so every check starts from an empty list
     * again.
     */
    private void assertEvent(String name, String key, String value) {
        assertEquals(1, events.size());
        Object[] event = events.remove(0);
        assertEquals(12, event[0]);
        assertEquals(name, event[1]);
        assertEquals(value, ((WritableMap) event[2]).getString(key));
    }

    @Test
    public void sourceHtmlLoadsData() {
        // The text holds %, # and a non-ASCII letter; the test decodes the data as base64 and then
        // as UTF-8 and expects the same text back.
        webViewManager.setSource(webView, map("html", "<p>100% #1 é</p>"));
        assertEquals("base64", shadowOf(webView).getLastLoadData().encoding);
        assertEquals("<p>100% #1 é</p>", new String(Base64.getDecoder().decode(shadowOf(webView).getLastLoadData().data), StandardCharsets.UTF_8));
        assertEquals("text/html; charset=UTF-8", shadowOf(webView).getLastLoadData().mimeType);
        // With a baseUrl, loadDataWithBaseURL is expected instead, given the raw html and the
        // "UTF-8" encoding.
        webViewManager.setSource(webView, map("html", "<p>base</p>", "baseUrl", "https://example.test/"));
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://example.test/", load.baseUrl);
        assertEquals("<p>base</p>", load.data);
        assertEquals("UTF-8", load.encoding);
    }

    @Test
    public void sourceUriSendsHeadersButUserAgentGoesToSettings() {
        // The header name is in mixed case, yet it must be dropped from the loadUrl headers and
        // set as the user agent, so the name is matched ignoring case, while X-Token is passed
        // through.
        webViewManager.setSource(webView, map("uri", "https://example.test/page", "headers", map("user-AGENT", "Thing/1", "X-Token", "t")));
        assertEquals("https://example.test/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("X-Token", "t"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertEquals("Thing/1", webView.getSettings().getUserAgentString());
    }

    @Test
    public void sourcePostSendsBodyOrEmpty() {
        PostShadowWebView shadow = Shadow.extract(webView);
        // "post" here and "POST" below both must reach postUrl, so the method is compared ignoring
        // case; the body is sent as its bytes.
        webViewManager.setSource(webView, map("uri", "https://example.test/form", "method", "post", "body", "a=1"));
        assertEquals("https://example.test/form", shadow.postedUrl);
        assertArrayEquals("a=1".getBytes(), shadow.postedData);
        // With no body, an empty array is posted.
        webViewManager.setSource(webView, map("uri", "https://example.test/empty", "method", "POST"));
        assertEquals("https://example.test/empty", shadow.postedUrl);
        assertArrayEquals(new byte[0], shadow.postedData);
    }

    @Test
    public void nullSourceLoadsBlank() {
        // A null source must load about:blank.
        webViewManager.setSource(webView, null);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cacheSettingPicksCacheMode() {
        webViewManager.setCacheEnabled(webView, false);
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        webViewManager.setCacheEnabled(webView, true);
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        webViewManager.setFullscreen(webView, true);
    }

    @Test
    public void evaluateJavaScriptCommandRunsScript() {
        WritableArray args = Arguments.createArray();
        args.pushString("document.title = 'x'");
        // The command id is looked up by name in getCommandsMap; the script is the first string of
        // the arguments.
        webViewManager.receiveCommand(webView, webViewManager.getCommandsMap().get("evaluateJavaScript"), args);
        assertEquals("document.title = 'x'", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageStartAndFinishInjectBridge() {
        // createView must already have enabled JavaScript for the injected bridge to run.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.thingos = new EventEmitter();"));
        // Rhino runs the start script in a new scope whose global object plays window, then
        // registers a handler for "x" that stores its value in window.got; enter is paired with
        // exit at the end.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        Scriptable page = js.initStandardObjects();
        js.evaluateString(page, "var window = this;" + shadowOf(webView).getLastEvaluatedJavascript() + "window.thingos.on('x', function (v) { window.got = v; });", "start", 1, null);
        // Replaces the last evaluated script with an empty one, so the next check only passes if
        // onPageFinished evaluates a script of its own.
        webView.evaluateJavascript("", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.sendData(JSON.stringify(data))"));
        // Running the finish script and then emit('x', 1) calls the handler registered after the
        // start script, so window.got becomes 1, which prints as "1".
        assertEquals("1", org.mozilla.javascript.Context.toString(js.evaluateString(page, shadowOf(webView).getLastEvaluatedJavascript() + "window.thingos.emit('x', 1); window.got", "finish", 1, null)));
        org.mozilla.javascript.Context.exit();
    }

    @Test
    public void bridgeSendsMessagesAndToasts() {
        // The manager must add its JavaScriptInterfaceObject under the name "Android".
        WebViewManager.JavaScriptInterfaceObject bridge = (WebViewManager.JavaScriptInterfaceObject) shadowOf(webView).getJavascriptInterface("Android");
        // The string is not parsed: it becomes the "data" of an onMessage event for tag 12
        // unchanged.
        bridge.sendData("{\"a\":1}");
        assertEvent("onMessage", "data", "{\"a\":1}");
        bridge.createToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    /**
     * time is an offset from downTime; the event goes through dispatchTouchEvent like real input.
     */
    private void touch(int action, long downTime, long time, float x, float y) {
        webView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, x, y, 0));
    }

    /**
     * Down at the start, a move halfway at half the duration, up at the end; fling(400, 300, 200,
     * 300, 100) moves through (300, 300) at 50 ms to (200, 300) at 100 ms. The looper is then
     * idled 1 s so pending gesture callbacks run before the test checks events.
     */
    private void fling(float x1, float y1, float x2, float y2, long duration) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, 0, x1, y1);
        touch(MotionEvent.ACTION_MOVE, downTime, duration / 2, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_UP, downTime, duration, x2, y2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void flingsGiveSwipesByDirection() {
        // The event type constant maps onGesture to its registrationName.
        assertEquals(Map.of("registrationName", "onGesture"), webViewManager.getExportedCustomDirectEventTypeConstants().get("onGesture"));
        // Each fling moves 200 px in 100 ms along one axis; the direction of the move picks the
        // swipe.
        fling(400, 300, 200, 300, 100);
        assertEvent("onGesture", "gesture", "SwipeLeft");
        fling(200, 300, 400, 300, 100);
        assertEvent("onGesture", "gesture", "SwipeRight");
        fling(300, 400, 300, 200, 100);
        assertEvent("onGesture", "gesture", "SwipeUp");
        fling(300, 200, 300, 400, 100);
        assertEvent("onGesture", "gesture", "SwipeDown");
    }

    @Test
    public void shortSlowOrLongFlingsGiveNoSwipe() {
        // Three gestures that must send no event: 80 px in 50 ms; 200 px over 1100 ms with the
        // last 8 px in the final 100 ms; and 800 px in 100 ms.
        fling(300, 300, 220, 300, 50);
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, 0, 400, 300);
        touch(MotionEvent.ACTION_MOVE, downTime, 1000, 208, 300);
        touch(MotionEvent.ACTION_MOVE, downTime, 1050, 204, 300);
        touch(MotionEvent.ACTION_UP, downTime, 1100, 200, 300);
        fling(900, 300, 100, 300, 100);
        assertEquals(0, events.size());
    }

    @Test
    public void tapsAndLongPress() {
        long downTime = SystemClock.uptimeMillis();
        // Two 50 ms taps 100 ms apart at one spot; DoubleTap is checked before any idling, so it
        // must be sent during the second tap.
        touch(MotionEvent.ACTION_DOWN, downTime, 0, 50, 50);
        touch(MotionEvent.ACTION_UP, downTime, 50, 50, 50);
        touch(MotionEvent.ACTION_DOWN, downTime + 100, 0, 50, 50);
        touch(MotionEvent.ACTION_UP, downTime + 100, 50, 50, 50);
        assertEvent("onGesture", "gesture", "DoubleTap");
        // Lets any timeout from the taps pass; since the next check needs exactly one event,
        // nothing may be sent here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The finger stays down while the looper advances 1 s, which must give LongPress.
        touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 0, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEvent("onGesture", "gesture", "LongPress");
        touch(MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 0, 50, 50);
        downTime = SystemClock.uptimeMillis();
        // A single 50 ms tap; SingleTap is only checked after the looper has advanced 1 s.
        touch(MotionEvent.ACTION_DOWN, downTime, 0, 50, 50);
        touch(MotionEvent.ACTION_UP, downTime, 50, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEvent("onGesture", "gesture", "SingleTap");
    }

    @Test
    public void videoUrlSetsVideoAndStarts() {
        VideoView videoView = videoViewManager.createView(3, themedContext);
        // A URL path must become the video URI and start playback.
        videoViewManager.setVideoPath(videoView, "https://example.test/clip.mp4");
        assertEquals("https://example.test/clip.mp4", shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }
}
