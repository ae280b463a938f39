package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the theme server: serves the theme files kept in its folder (GET /path) and stores
 * what is uploaded to it (POST /upload/name, the file as the body) in the folder's uploads/.
 * Run it with: java stubs/themeserver/ThemeServer.java [port] [folder]
 */
public class ThemeServer {

    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/upload/")) {
                    File target = new File(root, "uploads/" + new File(path).getName());
                    target.getParentFile().mkdirs();
                    Files.copy(exchange.getRequestBody(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    File file = new File(root, path);
                    if (file.isFile()) {
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : "stubs/themeserver/files");
        start(port, root);
        System.out.println("theme server: http://localhost:" + port + "/ serving " + root);
    }
}
