/*
 * STAND-IN: not the real licence server, which cannot be had. A small JDK-only HTTP server that
 * speaks the exchange LicenseService uses and REFUSES EVERY check and claim: it never accepts a
 * key and never issues one.
 *
 * Start: java stubs/license-server/LicenseServer.java [port]   (default port 8765, 127.0.0.1 only)
 *
 * POST /check  key=...&fingerprint=...&version=...   ->  status=REFUSED
 * POST /claim  token=...&fingerprint=...&version=... ->  status=REFUSED
 * Anything else gets 404. Bodies are application/x-www-form-urlencoded; answers are
 * text/plain lines of name=value.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/check", exchange -> refuse(exchange, "key", "chiave sconosciuta"));
        server.createContext("/claim", exchange -> refuse(exchange, "token", "codice d'acquisto sconosciuto"));
        server.start();
        System.out.println("Stand-in del server licenze su http://127.0.0.1:" + port + " (rifiuta tutto)");
    }

    private static void refuse(HttpExchange exchange, String field, String reason) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().matches("/(check|claim)")) {
                answer(exchange, 404, "status=NOT_FOUND\n");
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println(exchange.getRequestURI().getPath() + " " + field + "=" + form.getOrDefault(field, "")
                    + " fingerprint=" + form.getOrDefault("fingerprint", "") + " -> REFUSED");
            answer(exchange, 200, "status=REFUSED\nreason=" + reason + "\n");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
