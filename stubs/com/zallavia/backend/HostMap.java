// Stands in for the name service and TLS of the outside hosts that the app spells out in full
// (GoodRx, the FAQ service, HelpRx): a URL stream handler factory that the host (launcher, tests)
// installs in the app's JVM, sending http and https requests for the mapped host names to a
// replacement on 127.0.0.1 over plain http. Every other host goes to the JDK's own handlers.
package com.zallavia.backend;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class HostMap implements URLStreamHandlerFactory {

    /** System property prefix: hostmap.<host>=127.0.0.1:<port> (kept in the JVM, shared by every class loader). */
    public static final String PREFIX = "hostmap.";

    /** The hosts the app's code names for its outside services, all served by BackendServer. */
    public static final String[] OUTSIDE_HOSTS = {"api.goodrx.com", "www.faq-service.example",
            "www.faq-provider.example", "www.faq-host.example", "www.scriptrelief.com"};

    private final URL defaultHttp;
    private final URL defaultHttps;

    private HostMap() throws MalformedURLException {
        // made before the factory is set, so these keep the JDK's handlers
        defaultHttp = new URL("http://localhost/");
        defaultHttps = new URL("https://localhost/");
    }

    /** Sends the outside hosts to 127.0.0.1:port; installs the factory on the first call in the JVM. */
    public static void mapOutsideHosts(int port) throws MalformedURLException {
        for (String host : OUTSIDE_HOSTS) {
            System.setProperty(PREFIX + host, "127.0.0.1:" + port);
        }
        if (System.getProperty(PREFIX + "installed") == null) {
            URL.setURLStreamHandlerFactory(new HostMap());
            System.setProperty(PREFIX + "installed", "true");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("http".equals(protocol) || "https".equals(protocol)) {
            return new Handler("http".equals(protocol) ? defaultHttp : defaultHttps);
        }
        return null;
    }

    private class Handler extends URLStreamHandler {
        private final URL jdk;

        Handler(URL jdk) {
            this.jdk = jdk;
        }

        private URL target(URL u) throws MalformedURLException {
            String local = System.getProperty(PREFIX + u.getHost());
            if (local != null) {
                return new URL(defaultHttp, "http://" + local + u.getFile());
            }
            return new URL(jdk, u.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return jdk.getDefaultPort();
        }
    }
}
