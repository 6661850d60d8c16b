// A stand-in for the app's backend, for runs and tests: it serves the ten endpoints of
// app.evvidex.code.network.ILyanApiService on 127.0.0.1, keeps what it is sent in memory and
// answers only from that.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static final String PREFIX = "/api/v1/Children/";
    private static final String INSTALL = "ApplicationInstall/";
    private static final Map<String, String> ENDPOINTS = new HashMap<>();

    static {
        ENDPOINTS.put(INSTALL + "Create", "POST");
        ENDPOINTS.put(INSTALL + "Update", "PUT");
        ENDPOINTS.put("Notification/Sync", "POST");
        ENDPOINTS.put("DeepLinkClick/Sync", "POST");
        ENDPOINTS.put(INSTALL + "UpdateFirebaseToken", "PUT");
        ENDPOINTS.put(INSTALL + "UpdateUser", "PUT");
        ENDPOINTS.put(INSTALL + "UpdateGoogleReferrerData", "PUT");
        ENDPOINTS.put(INSTALL + "UpdateBroadcastReferrerData", "PUT");
        ENDPOINTS.put(INSTALL + "UpdateIntroductionData", "PUT");
        ENDPOINTS.put(INSTALL + "UpdateCampaign", "PUT");
    }

    private final HttpServer server;
    private final Map<String, JsonObject> installs = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> requests = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> notifications = new HashMap<>();
    private final Map<String, JsonObject> clicks = new LinkedHashMap<>();
    private int created;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                // a body that is not the JSON the endpoint expects
                send(exchange, 400, null);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        // The server's own thread keeps the JVM running until it is killed.
        System.out.println("backend listening on " + backend.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Install records by the key this server assigned: the Create body, changed by the Update* calls. */
    public synchronized Map<String, JsonObject> installs() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        installs.forEach((key, install) -> copy.put(key, install.deepCopy()));
        return copy;
    }

    /** Bodies received by an endpoint, named by its path after /api/v1/Children/, e.g. "ApplicationInstall/UpdateUser". */
    public synchronized List<JsonObject> requests(String endpoint) {
        return copy(requests.getOrDefault(endpoint, new ArrayList<>()));
    }

    /** Notifications synced for a device key, the latest copy of each local Id. */
    public synchronized List<JsonObject> notifications(String deviceKey) {
        return copy(notifications.getOrDefault(deviceKey, new HashMap<>()).values());
    }

    /** Deep-link clicks, the first one received for each ClientId. */
    public synchronized List<JsonObject> clicks() {
        return copy(clicks.values());
    }

    private static List<JsonObject> copy(Iterable<JsonObject> objects) {
        List<JsonObject> copy = new ArrayList<>();
        objects.forEach(object -> copy.add(object.deepCopy()));
        return copy;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (!exchange.getRequestMethod().equals(ENDPOINTS.get(name))) {
            send(exchange, 404, null);
            return;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = JsonParser.parseString(text).getAsJsonObject();
        requests.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
        String key = text(body, body.has("DeviceUniqueKey") ? "DeviceUniqueKey" : "deviceUniqueKey");

        switch (name) {
            case INSTALL + "Create":
                String assigned = key + "-" + (++created);
                JsonObject install = body.deepCopy();
                install.addProperty("DeviceUniqueKey", assigned);
                installs.put(assigned, install);
                log("created install " + assigned + " " + install);
                JsonObject answer = new JsonObject();
                answer.addProperty("deviceUniqueKey", assigned);
                send(exchange, 200, answer.toString());
                return;
            case "Notification/Sync":
                Map<String, JsonObject> stored = notifications.computeIfAbsent(key, k -> new LinkedHashMap<>());
                for (JsonElement notification : body.getAsJsonArray("Notifications")) {
                    stored.put(text(notification.getAsJsonObject(), "Id"), notification.getAsJsonObject());
                }
                log("synced notifications of " + key + " " + body.get("Notifications"));
                break;
            case "DeepLinkClick/Sync":
                if (clicks.putIfAbsent(text(body, "ClientId"), body) == null)
                    log("stored click " + body);
                break;
            default:
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                if (name.equals(INSTALL + "UpdateUser") && token.isEmpty()) {
                    send(exchange, 401, null);
                    return;
                }
                JsonObject record = installs.get(key);
                if (record == null) {
                    send(exchange, 404, null);
                    return;
                }
                if (name.equals(INSTALL + "Update")) {
                    // a new version of the install's own fields; the assigned key stays
                    body.entrySet().forEach(e -> record.add(e.getKey(), e.getValue().deepCopy()));
                    record.addProperty("DeviceUniqueKey", key);
                } else if (name.equals(INSTALL + "UpdateUser")) {
                    record.addProperty("User", token);
                } else {
                    // the latest body of each other Update* endpoint, under the endpoint's name
                    record.add(name.substring(INSTALL.length()), body.deepCopy());
                }
                log("updated install " + key + " by " + name + " " + record);
        }
        send(exchange, 200, "{}");
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void log(String change) {
        System.out.println("backend: " + change);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
