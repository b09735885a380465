// Stand-in for the patch update server, on a free loopback port (url() gives its address for the
// setting RemoteRequester.SERVER_URL_PROPERTY). It answers GET /patch?channel=..&ver=.. from the
// patch descriptions offered for that channel ("base", a channel id or "extras"): one description
// as the answer itself, several (and always for "extras") as a "data" array. It serves the files
// put to it under their paths and keeps each report POSTed to /report.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
    /** The reports received, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final Map<String, List<JSONObject>> patches = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void offer(String channel, JSONObject patch) {
        patches.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(patch);
    }

    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        try {
            if ("report".equals(path)) {
                reports.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                body = new byte[0];
            } else if ("patch".equals(path)) {
                body = answer(query(exchange, "channel")).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = files.get(path);
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String channel) throws JSONException {
        List<JSONObject> offered = patches.getOrDefault(channel, new ArrayList<>());
        if (offered.size() == 1 && !"extras".equals(channel)) {
            return offered.get(0);
        }
        return new JSONObject().put("data", new JSONArray(offered));
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
