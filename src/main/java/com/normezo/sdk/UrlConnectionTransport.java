/*
 * Sends a TransportRequest over a new HttpURLConnection on each call and packs the outcome into a
 * SendResult. execute opens and configures the connection, sets the method and writes any POST
 * body, then reads the status code and the whole body before deciding success, and disconnects in
 * its finally block. close does nothing, since the class holds no state between calls.
 */
package com.normezo.sdk;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class UrlConnectionTransport implements HttpTransport
{
    @Override
    public SendResult execute(TransportRequest request, BufferPool readBuffer) throws IOException
    {
        SendResult sendResult = new SendResult();
        // Starts false, so every path that misses the OK-with-body branch reports failure.
        sendResult.setSuccess(false);

        HttpURLConnection conn = null;

        try
        {
            URL url = new URL(request.getUrl());
            conn = openConnection(url);

            // The method is set and any body written before getResponseCode, which connects and
            // sends the request; setRequestMethod throws once the connection has been made.
            applyMethod(conn, request);

            int code = conn.getResponseCode();
            sendResult.setStatusCode(code);

            byte[] responseBody = readBody(conn, readBuffer);

            if (code == HttpURLConnection.HTTP_OK)
            {
                if (responseBody == null)
                {
                    sendResult.setSuccess(false); //Success requires a response body.
                }
                else
                {
                    sendResult.setBody(responseBody);
                    sendResult.setSuccess(true); //Got OK and data from service.
                }
            }
            else if(responseBody != null)
            {
                // Error response; keep its body.
                sendResult.setBody(responseBody);
            }

        }
        finally
        {
            if (conn != null)
            {
                // Runs after success or an exception; exceptions from opening, writing or reading
                // still reach the caller.
                conn.disconnect();
            }
        }

        return sendResult;
    }

    /**
     * getInputStream throws for error statuses such as 404, so the error stream is read instead,
     * and getErrorStream can return null when there is no error body. getContentLength is -1 when
     * the length is unknown.
     */
    private byte[] readBody (HttpURLConnection conn, BufferPool readBuffer)
    {
        InputStream responseStream = null;
        byte[] responseBody;

        try
        {
            responseStream = conn.getInputStream();
        }
        catch(IOException ioe)
        {
            //Probably got bad response code. Read error stream.
            responseStream = conn.getErrorStream();
        }

        responseBody = ConfigValueParser.readStream(responseStream,
                                                    conn.getContentLength(),
                                                    readBuffer);

        return responseBody;

    }

    private HttpURLConnection openConnection(URL url) throws IOException
    {
        HttpURLConnection httpurlconn = (HttpURLConnection)url.openConnection();

        httpurlconn.setConnectTimeout(30 * 1000);
        httpurlconn.setReadTimeout(30 * 1000);
        httpurlconn.setUseCaches(false);
        // This setter is static: it changes the default for every HttpURLConnection created
        // afterwards in the process, not just this one.
        HttpURLConnection.setFollowRedirects(true);

        // Request an uncompressed response.
        httpurlconn.setRequestProperty("Accept-Encoding", "identity");
        // Disable any caching. This request should never be cached.
        httpurlconn.setRequestProperty("Cache-Control", "no-cache");

        return httpurlconn;
    }

    private void applyMethod(HttpURLConnection conn, TransportRequest r)
    throws IOException
    {
        // Same method codes as ApacheHttpTransport: 1 is a POST with body and 2 a GET; any other
        // code throws before a connection is made.
        switch(r.getMethod())
        {
            case 1:
                conn.setRequestMethod("POST");
                writeBody(conn, r);
                break;
            case 2:
                conn.setRequestMethod("GET");
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private void writeBody(HttpURLConnection conn, TransportRequest r) throws IOException
    {
        BufferedOutputStream output = null;

        try
        {
            byte[] body = r.getBody();

            // With a null body, the POST is sent with no output and no Content-Type.
            if (body != null)
            {
                conn.setDoOutput(true);
                conn.addRequestProperty("Content-Type", "application/json");
                // Streams the body without buffering all of it and sends a Content-Length of
                // body.length; it must be set before getOutputStream, and exactly that many bytes
                // must be written.
                conn.setFixedLengthStreamingMode(body.length);

                output = new BufferedOutputStream(conn.getOutputStream());
                output.write(body);
            }
        }
        finally
        {
            //Closing will flush and finish writing, preventing further writes.
            ConfigValueParser.closeQuietly(output);
        }
    }

    /**
     * Nothing to release, because each execute opens and disconnects its own connection.
     */
    @Override
    public void close(){}
}
