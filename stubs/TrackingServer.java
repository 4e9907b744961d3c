/*
 * TrackingServer: a stand-in for the tracking server that the game's EventTracker uploads its
 * messages to (the real one cannot be had). A plain HTTP server on the JDK's com.sun.net.httpserver
 * that keeps everything in memory and prints every request it answers:
 *
 *   GET  /config?ggid=<game id>  the server config: this server's tracking address, http://<host>/track
 *   POST /track/lastPackageId    "OK|<id>": the highest package id held for the body's udid and ggid,
 *                                -1 when none is held
 *   POST /track/events           stores the package and answers "OK"; refuses with 410 a body without
 *                                "pkg_id" and "events", and with 409 a package id already held
 *   GET  /track                  the packages held, one JSON body a line
 *
 * Start (Java 11 or later): java stubs/TrackingServer.java [port], port 8765 when none is given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServer {

    /** The packages held per "udid/ggid", by package id. */
    private static final Map<String, TreeMap<Integer, String>> packages = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8765), 0);
        server.createContext("/config", TrackingServer::config);
        server.createContext("/track", TrackingServer::track);
        server.start();
        System.out.println("TrackingServer listening on port " + server.getAddress().getPort());
    }

    private static void config(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        log(exchange, "config request " + exchange.getRequestURI().getQuery());
        reply(exchange, 200, "http://" + host + "/track");
    }

    private static synchronized void track(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        TreeMap<Integer, String> held = packages.getOrDefault(field(body, "udid") + "/" + field(body, "ggid"),
                new TreeMap<>());
        if (path.equals("/track/lastPackageId")) {
            int last = held.isEmpty() ? -1 : held.lastKey();
            log(exchange, "last package id request: " + last);
            reply(exchange, 200, "OK|" + last);
        } else if (path.equals("/track/events")) {
            String id = field(body, "pkg_id");
            if (id == null || !id.matches("-?\\d+") || !body.contains("\"events\":[")) {
                log(exchange, "refused (410): " + body);
                reply(exchange, 410, "Invalid request format");
            } else if (held.containsKey(Integer.valueOf(id))) {
                log(exchange, "refused (409), package " + id + " is held already");
                reply(exchange, 409, "Package already held");
            } else {
                held.put(Integer.valueOf(id), body);
                packages.put(field(body, "udid") + "/" + field(body, "ggid"), held);
                log(exchange, "stored package " + id + ": " + body);
                reply(exchange, 200, "OK");
            }
        } else {
            List<String> all = new ArrayList<>();
            packages.values().forEach(map -> all.addAll(map.values()));
            reply(exchange, 200, String.join("\n", all));
        }
    }

    /** The value of "name":"value" in a JSON body, or null. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void log(HttpExchange exchange, String message) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + message);
    }
}
