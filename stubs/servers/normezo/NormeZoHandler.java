/*
 * Stands in for the rating/feedback/share SDK's server (com.normezo), see NormeZoServer.
 *   POST /rules   {"apiKey": ...}         -> the rules payload kept for that key (404 when none)
 *   POST /report  {"reports": [...], ...} -> keeps the reports, answers {}
 *   GET  /link/?token=..&a=..&b=..&f=short|long -> a link to share: the long form points at
 *        https://r.share-link.example/ with the same query, the short form at /s/<n> here, which
 *        redirects to the long one.
 */
package servers.normezo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NormeZoHandler implements HttpHandler {

    private final NormeZoServer server;
    private final Map<String, String> rulesByApiKey = new ConcurrentHashMap<>();
    private final List<String> links = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private volatile int rulesRequests;

    NormeZoHandler(NormeZoServer server) {
        this.server = server;
    }

    /** The payload served to the app with this api key. */
    public void putRules(String apiKey, JSONObject payload) {
        rulesByApiKey.put(apiKey, payload.toString());
    }

    public int getRulesRequests() {
        return rulesRequests;
    }

    /** Every report received so far. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/rules")) {
                rulesRequests++;
                JSONObject body = new JSONObject(read(ex.getRequestBody()));
                String rules = rulesByApiKey.get(body.optString("apiKey"));
                if (rules == null) {
                    send(ex, 404, "{}");
                } else {
                    send(ex, 200, rules);
                }
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/report")) {
                JSONObject body = new JSONObject(read(ex.getRequestBody()));
                JSONArray list = body.optJSONArray("reports");
                synchronized (this) {
                    for (int i = 0; list != null && i < list.length(); i++) {
                        reports.add(list.getJSONObject(i));
                    }
                }
                send(ex, 200, "{}");
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/link")) {
                String query = ex.getRequestURI().getRawQuery();
                String form = null;
                StringBuilder rest = new StringBuilder();
                for (String part : query == null ? new String[0] : query.split("&")) {
                    if (part.startsWith("f=")) {
                        form = part.substring(2);
                    } else if (!part.isEmpty()) {
                        rest.append(part).append('&');
                    }
                }
                String longUrl = "https://r.share-link.example/?" + rest;
                if ("short".equals(form)) {
                    synchronized (this) {
                        links.add(longUrl);
                        send(ex, 200, server.getUrl() + "/s/" + links.size());
                    }
                } else {
                    send(ex, 200, longUrl);
                }
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/s/")) {
                int n = Integer.parseInt(path.substring(3));
                String target;
                synchronized (this) {
                    target = n >= 1 && n <= links.size() ? links.get(n - 1) : null;
                }
                if (target == null) {
                    send(ex, 404, "");
                } else {
                    ex.getResponseHeaders().add("Location", target);
                    send(ex, 302, "");
                }
            } else {
                send(ex, 404, "");
            }
        } catch (Exception e) {
            send(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (bytes.length > 0) {
                os.write(bytes);
            }
        }
    }
}
