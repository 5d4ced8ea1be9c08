/*
 * Stands in for the game's web servers (the game endpoint, the white-list host and the resource
 * download host): a plain HTTP server on the loopback interface that serves the files of one
 * folder by path.
 *
 *   java stubs/server/GameServer.java PORT DIR      (e.g. 8080 stubs/server/www)
 *
 * "/" serves DIR/index.html; a query string is ignored; a path whose file is missing gives 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class GameServer {
    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "html", "text/html; charset=utf-8",
            "json", "application/json",
            "js", "application/javascript",
            "txt", "text/plain; charset=utf-8",
            "png", "image/png",
            "jpg", "image/jpeg",
            "ogg", "audio/ogg",
            "zip", "application/zip");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java GameServer.java PORT DIR");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("GameServer: http://127.0.0.1:" + port + "/ serving " + root);
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        String method = exchange.getRequestMethod();
        // Repeated slashes ("//assets" from an endpoint setting that ends in "/") are read as one;
        // they are merged before parsing, as "//x" would otherwise parse as a host name.
        String raw = exchange.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
        String path;
        try {
            path = URI.create(raw).getPath();
        } catch (IllegalArgumentException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        if (path.equals("/")) {
            path = "/index.html";
        }
        Path file = root.resolve(path.substring(1)).normalize();
        System.out.println(method + " " + exchange.getRequestURI());

        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        String name = file.getFileName().toString();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        exchange.getResponseHeaders().set("Content-Type",
                CONTENT_TYPES.getOrDefault(extension, "application/octet-stream"));
        byte[] body = Files.readAllBytes(file);
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
