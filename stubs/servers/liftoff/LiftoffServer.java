/*
 * Starts the replacement of the Liftoff tracking server on 127.0.0.1 (see LiftoffHandler). The app
 * reaches it through the system property liftoff.analytics.url, e.g.
 * -Dliftoff.analytics.url=http://127.0.0.1:8091 ; main takes the port (default 8091).
 */
package servers.liftoff;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LiftoffServer {

    private final HttpServer server;
    private final LiftoffHandler handler = new LiftoffHandler();

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public LiftoffServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/v1/", handler);
        server.start();
    }

    /** The value for the liftoff.analytics.url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public LiftoffHandler getHandler() {
        return handler;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LiftoffServer s = new LiftoffServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Liftoff tracking replacement at " + s.getUrl());
    }
}
