/*
 * Replacement for the Sydavia web service, which can't be had here. A small HTTP server on
 * 127.0.0.1:8090 (the app's R.string.sydavia_webservice_url / sydavia_json_webservice_url) that
 * answers the calls the app makes from the files under stubs/webservice/data/<applicationId>/
 * (config.json, script.json, menu.json: edit them freely) and from what it is sent; registered
 * devices, alert settings and opened broadcasts are held in memory and printed.
 * Start it from the project's root: java stubs/webservice/sydavia/SydaviaWebService.java
 */
package sydavia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SydaviaWebService {
    public static final int PORT = 8090;
    private static final Path DATA = Paths.get("stubs", "webservice", "data");

    /** applicationId -> push tokens of the devices registered for it. */
    public static final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** push token -> the alert categories that device chose. */
    public static final Map<String, String> alertSettings = new ConcurrentHashMap<>();
    /** "broadcastId deviceId" of each alert opened on a device. */
    public static final List<String> openedBroadcasts = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Sydavia web service replacement on http://127.0.0.1:" + PORT + "/, data in " + DATA);
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", SydaviaWebService::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String app = p.getOrDefault("applicationId", "");
        String answer;
        try {
            answer = answer(call, app, p);
        } catch (IOException | RuntimeException ex) {
            answer = null;
        }
        System.out.println(call + " " + p + " -> " + (answer == null ? "404" : answer.length() > 60 ? answer.substring(0, 60) + "..." : answer));
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String call, String app, Map<String, String> p) throws IOException {
        switch (call) {
            case "CheckScriptUpdate":
                return String.valueOf(Double.parseDouble(field(read(app, "script.json"), "version"))
                    > Double.parseDouble(p.get("version")));
            case "GetScript":
                return read(app, "script.json");
            case "CheckConfigUpdate":
                return String.valueOf(field(read(app, "config.json"), "ModifiedOn").compareTo(p.getOrDefault("lastUpdated", "")) > 0);
            case "GetConfig":
                return read(app, "config.json");
            case "GetMenu":
                return read(app, "menu.json");
            case "LogOpenedGCM":
                openedBroadcasts.add(p.get("broadcastId") + " " + p.get("deviceId"));
                return "true";
            case "RegisterDevice":
                devices.computeIfAbsent(app, k -> ConcurrentHashMap.newKeySet()).add(p.get("deviceId"));
                return "true";
            case "UpdateAlertSettings":
                alertSettings.put(p.get("deviceId"), p.get("categories"));
                return "true";
            default:
                return null;
        }
    }

    private static String read(String app, String file) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(app).resolve(file)), StandardCharsets.UTF_8);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("no " + name);
        return m.group(1).trim();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null || query.isEmpty()) return p;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }
}
