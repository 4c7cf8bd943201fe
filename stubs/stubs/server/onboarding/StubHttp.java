// Shared plumbing of the onboarding stub servers (JDK HttpServer on 127.0.0.1): start, query parsing, replies, data files.
package stubs.server.onboarding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class StubHttp {
    interface Handler { void handle(HttpExchange x) throws Exception; }

    private StubHttp() {}

    static HttpServer start(int port, String name, Handler handler) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.net.BindException e) {
            System.err.println("Port " + port + " is already served: " + e);
            return null;
        }
        server.createContext("/", x -> {
            try {
                handler.handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain", String.valueOf(e));
            } finally {
                x.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = x.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String part : q.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
    }

    static void json(HttpExchange x, int code, String body) throws IOException { send(x, code, "application/json", body); }

    /** A data file that ships with the onboarding stubs (stubs/stubs/server/onboarding/data). */
    static String data(String file) throws IOException {
        Path base = Path.of(System.getProperty("user.dir"), "stubs", "stubs", "server", "onboarding", "data");
        return Files.readString(base.resolve(file), StandardCharsets.UTF_8);
    }
}
