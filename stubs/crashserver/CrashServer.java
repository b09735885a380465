// Stand-in for the crash server: a receiver on a free loopback port that keeps each
// multipart/form-data report posted to it (its form fields, and its files by file name).
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashServer {
    public static final class Report {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> files = new LinkedHashMap<>();

        @Override
        public String toString() {
            return "fields=" + fields + " files=" + files;
        }
    }

    private final HttpServer server;
    private final List<Report> reports = new CopyOnWriteArrayList<>();

    public CrashServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::receive);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public List<Report> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        // ISO-8859-1 keeps each byte as one char, so binary parts survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Report report = new Report();
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            String value = new String(part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            String file = attribute(head, "filename");
            if (file != null) {
                report.files.put(file, value);
            } else {
                report.fields.put(attribute(head, "name"), value);
            }
        }
        reports.add(report);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("; " + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
