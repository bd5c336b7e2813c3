/*
 * Stand-in for android.net.http.AndroidHttpClient from Android's legacy Apache HTTP library
 * (org.apache.http.legacy), which no registry serves. Built on Apache HttpClient 4.x.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
        super();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        client.getParams().setParameter("http.useragent", userAgent);
        return client;
    }

    /** Releases the client's connections. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
