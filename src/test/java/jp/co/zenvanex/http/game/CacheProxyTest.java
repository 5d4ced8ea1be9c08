/*
 * Speaks raw HTTP over sockets to the port that CacheProxy opens. The target origin is either the
 * shared EchoOrigin or a one-shot socket server that answers with scripted pieces. The tests check
 * forwarding, the asset cache, chunked bodies, CONNECT tunnels and when the proxy drops a
 * connection without answering. Most helpers read until the proxy closes, so a response counts as
 * complete only once the connection ends.
 */
package jp.co.zenvanex.http.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.zenvanex.http.EchoOrigin;
import jp.co.zenvanex.http.HttpMessage;
import jp.co.zenvanex.http.MyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheProxyTest {
    private String origin;

    @Before
    public void setUp() throws Exception {
        origin = "127.0.0.1:" + EchoOrigin.port();
        // Runs before every test. The pattern covers loopback URLs on any port under /assets/. The
        // tests below show a .png under it served from the cache, while page.html is forwarded
        // each time.
        CacheProxy.enableGameProxy(new WebView(RuntimeEnvironment.getApplication()), "^http://127\\.0\\.0\\.1:\\d+/(assets/.+)");
    }

    /** Writes the request to the proxy and reads until the text holds the end mark (or the proxy closes). */
    private static String exchange(Socket socket, String request, String end) throws IOException {
        // With a ten-second timeout, a proxy that never answers fails the test with a timeout
        // instead of hanging it.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(request.getBytes(UTF_8));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops once the text holds the end mark, or once read returns -1 at close. Callers that
        // pass "\0", which no answer contains, therefore read until the proxy closes.
        for (int n; !text.toString(UTF_8).contains(end) && (n = socket.getInputStream().read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString(UTF_8);
    }

    /** An origin on loopback that reads one request, answers it with the pieces 200 ms apart and closes. */
    private static String rawOrigin(String... pieces) throws IOException {
        // Backlog of one, because only a single connection is expected. Port 0 takes any free
        // port.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // Reads once to consume the request without parsing it. The answer is then written
                // in separate pieces, each after a 200 ms pause.
                socket.getInputStream().read(new byte[4096]);
                for (String piece : pieces) {
                    Thread.sleep(200);
                    socket.getOutputStream().write(piece.getBytes(UTF_8));
                }
            } catch (IOException | InterruptedException e) {
                // This is thrown on the helper thread and does not fail the test by itself. The
                // test fails through its own assertion on the proxy's answer.
                throw new RuntimeException(e);
            }
        }).start();
        return "127.0.0.1:" + server.getLocalPort();
    }

    private String get(String path) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", CacheProxy.getServerPort())) {
            // The request goes to the proxy itself, with the target URL in the uriOri query
            // parameter.
            return exchange(socket, "GET /?uriOri=http://" + origin + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "\0");
        }
    }

    @Test
    public void forwardsRequestsForOtherFilesEveryTime() throws Exception {
        // REQUESTS is shared across tests, so only the increase from this snapshot is checked.
        int before = EchoOrigin.REQUESTS.get();
        String response = get("/assets/page.html?x=1");
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertTrue(response, response.contains("Access-Control-Allow-Origin: *"));
        // The echo "GET /assets/page.html?x=1 null " shows that the query reached the origin and
        // no X-Test header was added.
        assertTrue(response, response.endsWith("\r\n\r\nGET /assets/page.html?x=1 null "));
        get("/assets/page.html?x=1");
        assertEquals(before + 2, EchoOrigin.REQUESTS.get());
    }

    @Test
    public void forwardsChunkedBodiesWhoseSizeLineComesInPieces() throws Exception {
        // The size line "1a" (26 bytes) arrives apart from its CRLF, so a line is split across
        // reads. The test expects the chunked body to come through byte for byte.
        origin = rawOrigin("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n", "5\r\nhello\r\n", "1a",
                "\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n");
        String response = get("/chunked");
        assertTrue(response, response.endsWith("\r\n\r\n5\r\nhello\r\n1a\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n"));
    }

    @Test
    public void closesTheConnectionWhenTheResponseHeaderOutgrowsItsBuffer() throws Exception {
        // A single header value of HEADER_BUFFER_SIZE characters already exceeds the buffer. The
        // proxy is expected to close without sending anything, so the read is empty.
        origin = rawOrigin("HTTP/1.1 200 OK\r\nX-Long: " + "x".repeat(HttpMessage.HEADER_BUFFER_SIZE) + "\r\n\r\n");
        assertEquals("", get("/long-header"));
    }

    @Test
    public void closesTheConnectionOfAnUnknownMethod() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", CacheProxy.getServerPort())) {
            // An unknown method gets no response at all, only a closed connection.
            assertEquals("", exchange(socket, "PATCH /?uriOri=http://" + origin + "/x HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "\0"));
        }
    }

    @Test
    public void forwardsAbsoluteUrisThatNameAPort() throws Exception {
        // start(0) returns the port it bound. Here the request line carries an absolute URI whose
        // authority includes a port.
        try (Socket socket = new Socket("127.0.0.1", new MyServer().start(0))) { // the plain HProxy: forwards the request line
            String response = exchange(socket, "GET http://" + origin + "/assets/page.html?x=1 HTTP/1.1\r\nHost: " + origin + "\r\n\r\n", "\0");
            assertTrue(response, response.endsWith("\r\n\r\nGET /assets/page.html?x=1 null "));
        }
    }

    @Test
    public void servesMatchingAssetsFromTheCacheNextTime() throws Exception {
        // nanoTime gives each run its own path, so the first get cannot hit a copy cached earlier
        // in the JVM.
        String path = "/assets/img/" + System.nanoTime() + ".png";
        int before = EchoOrigin.REQUESTS.get();
        assertTrue(get(path).endsWith("\r\n\r\nGET " + path + " null "));
        String cached = get(path);
        assertTrue(cached, cached.startsWith("HTTP/1.1 200") && cached.endsWith("\r\n\r\nGET " + path + " null "));
        // Two gets but one origin hit: the second answer came from the cache with the same body.
        assertEquals(before + 1, EchoOrigin.REQUESTS.get());
    }

    @Test
    public void tunnelsConnectRequests() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", CacheProxy.getServerPort())) {
            // The tunnel stays open, so reading stops at the blank line. The same socket then
            // carries a plain HTTP request straight through to the origin.
            assertEquals("HTTP/1.1 200 OK\r\n\r\n",
                    exchange(socket, "CONNECT " + origin + " HTTP/1.1\r\nHost: " + origin + "\r\n\r\n", "\r\n\r\n"));
            String response = exchange(socket, "POST /tunnel HTTP/1.1\r\nHost: " + origin
                    + "\r\nContent-Length: 4\r\n\r\nbody", "/tunnel null body");
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("/tunnel null body"));
        }
    }

    @Test
    public void closesTheRemoteEndWhenTheClientEndsATunnel() throws Exception {
        // The far end is a bare server socket. It is accepted only after the client has closed,
        // and the proxy's connection waits in the backlog until then.
        try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "127.0.0.1:" + remote.getLocalPort();
            try (Socket socket = new Socket("127.0.0.1", CacheProxy.getServerPort())) {
                exchange(socket, "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n", "\r\n\r\n");
            }
            try (Socket accepted = remote.accept()) {
                accepted.setSoTimeout(10000);
                // -1 means the proxy closed its side toward the remote after the client closed. A
                // timeout here would mean it kept the remote open.
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }
}
