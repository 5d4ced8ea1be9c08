/*
 * Builds HttpRequest objects, opens their connections to the shared EchoOrigin and compares the
 * echoed line. This shows how the path, query parameters, headers and body reach the wire for GET
 * and POST.
 */
package jp.obtarel.android.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import jp.co.zenvanex.http.EchoOrigin;

import org.junit.Test;

public class HttpRequestTest {
    /** Opens the request's connection to the origin, writes the body it hands over, and reads the answer. */
    private static String send(HttpRequest request) throws IOException {
        // The returned map holds the connection under "connection". It holds the body text under
        // "body" only when a body is to be sent, and the caller must write it before reading.
        Map<String, Object> properties = request.getURLConnection("http://127.0.0.1:" + EchoOrigin.port(), null);
        HttpURLConnection connection = (HttpURLConnection) properties.get("connection");
        if (properties.containsKey("body")) {
            connection.getOutputStream().write(((String) properties.get("body")).getBytes(UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void getSendsPathEncodedQueryAndHeadersButNoBody() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setPath("/search");
        request.addQueryParam("q", "a b&c");
        request.addQueryParam("n", "1");
        request.setHeader("X-Test", "yes");
        request.setBody("ignored");
        // Parameters are form-encoded: the space becomes + and & becomes %26. The body set on a
        // GET is not sent, so the echo ends with a space.
        assertEquals("GET /search?q=a+b%26c&n=1 yes ", send(request));
    }

    @Test
    public void postSendsItsBody() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setMethod(HttpRequest.POST);
        request.setPath("/form");
        request.setBody("name=value");
        // No X-Test header was set, so the echo shows null in its place.
        assertEquals("POST /form null name=value", send(request));
    }
}
