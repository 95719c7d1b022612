/*
 * Stand-in for the user's own WebSocket server: a TLS echo server on localhost (MockWebServer and okhttp-tls).
 * Started with a file name, it writes its CA certificate's PEM there and prints its url.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class EchoServer extends WebSocketListener {
    public static void main(String[] args) throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        MockWebServer server = start(ca, new EchoServer());
        Files.writeString(Path.of(args[0]), ca.certificatePem());
        System.out.println("wss://localhost:" + server.getPort() + " (CA in " + args[0] + ")");
        Thread.currentThread().join();
    }

    /** Serves each WebSocket upgrade with the listener, over TLS with a localhost certificate that the CA signs. */
    public static MockWebServer start(HeldCertificate ca, WebSocketListener listener) throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder()
                .signedBy(ca).addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost, ca.certificate()).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(listener);
            }
        });
        server.start();
        return server;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        webSocket.send(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(code, reason);
    }
}
