/*
 * Tests the Wss native module against a local MockWebServer that echoes over TLS, with a CA
 * generated for each test. The JS side appends each emitted [event name, data map] pair to events,
 * and the server listener puts its WebSocket on open and the close code on closing into server, so
 * a test can act as the server and see what the client sent. Each test calls connect, send or
 * close with a socket id and then reads onOpen, onMessage, onClosing, onClose or onError in order,
 * each carrying that socketId.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nortaria.reactnativewss.ReactNativeWssPackage;
import nortaria.reactnativewss.wss.Wss;
import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WssTest {
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> server = new LinkedBlockingQueue<>();
    /**
     * A CA that signs leaf certificates only (no intermediates); JUnit makes a new test instance
     * per test, so each test gets a fresh one.
     */
    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (proxy, method, args) -> events.add(args));
    private final ReactNativeWssPackage reactPackage = new ReactNativeWssPackage();
    private Wss wss;
    private MockWebServer mockServer;
    private String url;

    @Before
    public void setUp() throws Exception {
        wss = (Wss) reactPackage.createNativeModules(context).get(0);
        // Records the server-side socket and the close code, then lets EchoServer answer the close
        // with the same code.
        mockServer = EchoServer.start(ca, new EchoServer() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                server.add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                server.add(code);
                super.onClosing(webSocket, code, reason);
            }
        });
        // The host must be localhost, the only name in the server certificate.
        url = "wss://localhost:" + mockServer.getPort();
    }

    @After
    public void tearDown() throws Exception {
        mockServer.shutdown();
    }

    /**
     * Waits up to 10 s; a timeout fails with "no name", and a wrong event fails showing its data.
     */
    private ReadableMap next(String name) throws InterruptedException {
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + name, event);
        assertEquals(String.valueOf(event[1]), name, event[0]);
        return (ReadableMap) event[1];
    }

    /**
     * Connects, requires onOpen for the same id, then returns the server's side of that socket, or
     * null if it has not arrived within 10 s.
     */
    private WebSocket open(int id, String ca) throws InterruptedException {
        wss.connect(id, url, 5000, ca);
        assertEquals(id, next("onOpen").get("socketId"));
        return (WebSocket) server.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void registersModuleAndViewManagers() {
        List<?> modules = reactPackage.createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("RNWWss", ((Wss) modules.get(0)).getName());
        List<? extends ViewManager<?, ?>> managers = reactPackage.createViewManagers(context);
        assertEquals("RNWebView", managers.get(0).getName());
        assertEquals("RNVideoView", managers.get(1).getName());
    }

    @Test
    public void caPinnedOpenReportsChainWithDnsNamesOnly() throws Exception {
        // The server presents its localhost certificate plus the CA, so the chain has 2 entries,
        // leaf first; notAfter is milliseconds as a double, compared with no tolerance.
        wss.connect(1, url, 5000, ca.certificatePem());
        ReadableMap open = next("onOpen");
        ReadableArray chain = (ReadableArray) open.get("certificateChain");
        assertEquals(2, chain.size());
        ReadableMap leaf = (ReadableMap) chain.get(0);
        assertEquals(List.of("localhost"), leaf.get("san"));
        assertEquals(ca.certificate().getNotAfter().getTime(), (double) ((ReadableMap) chain.get(1)).get("notAfter"), 0);
    }

    @Test
    public void openWithoutCaHasNoChain() throws Exception {
        // A plain ws server without TLS, with one upgrade queued; with no certificates the onOpen
        // map must have no certificateChain key.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().withWebSocketUpgrade(new EchoServer()));
        wss.connect(1, "ws://localhost:" + plain.getPort(), 5000, null);
        assertFalse(next("onOpen").hasKey("certificateChain"));
        plain.shutdown();
    }

    @Test
    public void sendIsEchoedAndBinaryFramesAreIgnored() throws Exception {
        WebSocket serverSide = open(7, ca.certificatePem());
        // The server sends a binary frame before the client sends text; since next takes the first
        // event, the binary frame must give no event at all.
        serverSide.send(ByteString.encodeUtf8("binary"));
        wss.send(7, "hello");
        ReadableMap message = next("onMessage");
        assertEquals("hello", message.getString("message"));
        assertEquals(7, message.get("socketId"));
    }

    @Test
    public void closeSendsNormalClosure() throws Exception {
        open(1, ca.certificatePem());
        // A client close must reach the server as code 1000, then give onClosing before onClose.
        wss.close(1);
        assertEquals(1000, server.poll(10, TimeUnit.SECONDS));
        next("onClosing");
        next("onClose");
    }

    @Test
    public void serverCloseGivesClosingThenCloseOnceAnswered() throws Exception {
        // The server closes with 1001; the client gets onClosing, and onClose only after wss.close
        // answers.
        open(1, ca.certificatePem()).close(1001, "bye");
        next("onClosing");
        wss.close(1);
        next("onClose");
    }

    @Test
    public void errors() throws Exception {
        HeldCertificate otherCa = new HeldCertificate.Builder().certificateAuthority(0).build();
        wss.connect(1, url, 5000, otherCa.certificatePem());
        assertNotNull(next("onError").getString("error"));
        wss.connect(2, url, 5000, null);
        assertNotNull(next("onError").getString("error"));
        wss.connect(3, "wss://127.0.0.1:" + mockServer.getPort(), 5000, ca.certificatePem());
        assertNotNull(next("onError").getString("error"));
        mockServer.shutdown();
        wss.connect(4, url, 5000, null);
        ReadableMap error = next("onError");
        assertEquals(4, error.get("socketId"));
        assertNotNull(error.getString("error"));
    }
}
