/*
 * Stands in for the rating/feedback/share SDK's server (com.normezo): rules download, reports and
 * share links, on 127.0.0.1. The SDK reaches it through the system property normezo.server.url,
 * e.g. -Dnormezo.server.url=http://127.0.0.1:8093 ; main takes the port (default 8093) and
 * optionally a JSON file {"<apiKey>": <rules payload>, ...} of rules to serve.
 */
package servers.normezo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;

public class NormeZoServer {

    private final HttpServer server;
    private final NormeZoHandler handler;

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public NormeZoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        handler = new NormeZoHandler(this);
        server.createContext("/", handler);
        server.start();
    }

    /** The value for the normezo.server.url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public NormeZoHandler getHandler() {
        return handler;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        NormeZoServer s = new NormeZoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        if (args.length > 1) {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                String key = keys.next();
                s.getHandler().putRules(key, all.getJSONObject(key));
            }
        }
        System.out.println("NormeZo server replacement at " + s.getUrl());
    }
}
