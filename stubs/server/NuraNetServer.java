// Stand-in for the NuraNet plant server, which can't be had here: a small working server of the
// three endpoints MonitorService calls, bound to 127.0.0.1.
//   java stubs/server/NuraNetServer.java PORT DATA_DIR ACCESS_TOKEN REFRESH_TOKEN [TOKEN_SECONDS]
// GET /api/v1/mobile/monitor and /api/v1/mobile/messages answer DATA_DIR/monitor.json and
// DATA_DIR/messages.json, read at each request, to the current unexpired access token; POST
// /api/v1/auth/refresh swaps the current refresh token for new random tokens. Each request prints
// its method, path and status.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NuraNetServer {
    private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refresh_token\"\\s*:\\s*\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String accessToken;
    private static String refreshToken;
    private static long issuedAtMillis;
    private static long tokenSeconds;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args[1]);
        accessToken = args[2];
        refreshToken = args[3];
        tokenSeconds = args.length > 4 ? Long.parseLong(args[4]) : 3600;
        issuedAtMillis = System.currentTimeMillis();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/mobile/monitor", exchange -> serveFile(exchange, data.resolve("monitor.json")));
        server.createContext("/api/v1/mobile/messages", exchange -> serveFile(exchange, data.resolve("messages.json")));
        server.createContext("/api/v1/auth/refresh", NuraNetServer::refresh);
        server.start();
        System.out.println("NuraNet server stand-in on http://127.0.0.1:" + port);
    }

    private static synchronized boolean authorized(HttpExchange exchange) {
        boolean expired = System.currentTimeMillis() - issuedAtMillis >= tokenSeconds * 1000;
        return !expired && ("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (!authorized(exchange)) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else {
            respond(exchange, 200, Files.readString(file));
        }
    }

    private static void refresh(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher given = REFRESH_TOKEN.matcher(body);
        String answer;
        synchronized (NuraNetServer.class) {
            if (!"POST".equals(exchange.getRequestMethod()) || !given.find() || !given.group(1).equals(refreshToken)) {
                answer = null;
            } else {
                accessToken = newToken();
                refreshToken = newToken();
                issuedAtMillis = System.currentTimeMillis();
                answer = "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}";
            }
        }
        if (answer == null) {
            respond(exchange, 401, "{\"error\":\"invalid refresh token\"}");
        } else {
            respond(exchange, 200, answer);
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
    }
}
