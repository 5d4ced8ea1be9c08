/*
 * Starts one HTTP server on loopback the first time port() is called and returns its port from
 * then on, so all tests in the JVM share the same origin and the same request counter. Each answer
 * puts the method, URI, X-Test header and body on one line.
 */
package jp.co.zenvanex.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an origin server on loopback that answers every request with
 * "METHOD PATH?QUERY X-Test-header BODY" and counts the requests it gets.
 */
public final class EchoOrigin {
    /**
     * Never reset: it counts the requests of every test in the JVM, so callers compare against a
     * snapshot they took earlier.
     */
    public static final AtomicInteger REQUESTS = new AtomicInteger();
    private static int sPort;

    private EchoOrigin() {
    }

    public static synchronized int port() throws IOException {
        // Zero means not started yet. Binding port 0 lets the system pick a free port, which is
        // kept so later calls reuse the same server.
        if (sPort == 0) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                REQUESTS.incrementAndGet();
                byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("X-Test") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
                // The length is known up front, so the response is not chunked. A missing X-Test
                // header prints as null.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            sPort = server.getAddress().getPort();
        }
        return sPort;
    }
}
