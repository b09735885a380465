// Stand-in for the game's order server (gas3), on a loopback port. Each POST whose JSON names a
// product creates an order, kept under a new serial number, and is answered {"code":200,"sn":...};
// a request without a product or with a body that is not JSON is answered {"code":400}.
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OrderServer {
    private final HttpServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();

    public OrderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply = "{\"code\":400}";
                try {
                    JSONObject order = new JSONObject(read(exchange.getRequestBody()));
                    if ("POST".equals(exchange.getRequestMethod()) && order.optString("product_id").length() > 0) {
                        String sn = UUID.randomUUID().toString().replace("-", "");
                        orders.put(sn, order);
                        reply = new JSONObject().put("code", 200).put("sn", sn).toString();
                    }
                } catch (JSONException e) {
                    // not JSON: answered 400
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The URL to set as the SDK's JF_GAS3_URL property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/order";
    }

    /** The orders created so far, by serial number. */
    public Map<String, JSONObject> orders() {
        return orders;
    }

    public void stop() {
        server.stop(0);
    }
}
