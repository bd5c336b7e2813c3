/*
 * Replacement for the Liftoff tracking server (the SDK's "analytics host"), which cannot be reached
 * here. It records every request it receives under /v1/ (path and query parameters) and answers a
 * first_session request with the 36-character user id of that install, made once per advertising id.
 */
package servers.liftoff;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LiftoffHandler implements HttpHandler {

    /** One request as received: the path after /v1/ and its decoded query parameters. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final List<Received> received = new ArrayList<Received>();
    private final Map<String, String> userIds = new HashMap<String, String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String body;
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/v1/")) {
            status = 404;
            body = "not found";
        } else {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String name = path.substring("/v1/".length());
            status = 200;
            synchronized (this) {
                received.add(new Received(name, params));
                if ("first_session".equals(name)) {
                    String device = params.get("app_id") + "|" + params.get("google_aid");
                    body = userIds.get(device);
                    if (body == null) {
                        body = UUID.randomUUID().toString();
                        userIds.put(device, body);
                    }
                } else {
                    body = "ok";
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<Received>(received);
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
