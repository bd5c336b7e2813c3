/*
 * Sends a TransportRequest through a caller-supplied Apache HttpClient and turns the response into
 * a SendResult. execute builds a POST or GET through createRequest, sets 30-second timeouts on
 * that request alone, runs it, and reads the whole entity before checking the status. After close
 * releases the client, execute returns a fresh, unfilled SendResult without sending anything.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

final class ApacheHttpTransport implements HttpTransport
{
    private final HttpClient client;
    /**
     * volatile so a close() on one thread is seen by execute on another; nothing sets it back to
     * false.
     */
    private volatile boolean closed;

    ApacheHttpTransport(HttpClient client)
    {
        this.client = client;
        closed = false;
    }


    /**
     * Method code 1 becomes a POST with JSON headers and the request body, and 2 becomes a GET
     * with no extra headers; any other code throws IllegalStateException before anything is sent.
     */
    HttpUriRequest createRequest(TransportRequest request)
    {
        HttpRequestBase httprequest;

        switch(request.getMethod())
        {
            case 1:
                httprequest = new HttpPost(request.getUrl());

                // Headers
                httprequest.addHeader("Content-Type", "application/json");
                httprequest.addHeader("Cache-Control", "no-cache");

                //Set Body
                setRequestBody((HttpPost)httprequest, request);
                break;
            case 2:
                httprequest = new HttpGet(request.getUrl());
                break;
            default:
                throw new IllegalStateException("Unknown request method.");
        }


        return httprequest;
    }

    /**
     * A null body leaves the POST with no entity, so it is sent without a body.
     */
    private static void setRequestBody(HttpEntityEnclosingRequestBase httprequest, TransportRequest request)
    {
        byte[] body = request.getBody();

        if (body != null)
        {
            httprequest.setEntity(new ByteArrayEntity(body));
        }
    }


    @Override
    public SendResult execute(TransportRequest request, BufferPool readBuffer) throws IOException
    {
        SendResult sendResult = new SendResult();
        if(closed) return sendResult;
        HttpUriRequest httpRequest;
        httpRequest = createRequest(request);
        // The timeouts go on this request's own params, so they apply to this call only; 30 * 1000
        // is 30 seconds in milliseconds.
        HttpParams params = httpRequest.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        //Send
        HttpResponse response;

        response = client.execute(httpRequest);

        // Without a status line the result comes back with no body, status code or success flag
        // set.
        if(response.getStatusLine() != null)
        {
            //Response body.
            byte[] responseBody;
            // Because the body is read before the status check, error responses are drained and
            // consumed as well.
            responseBody = readBody(response, readBuffer);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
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
            } else if(responseBody != null)
            {
                // Error response; keep its body.
                sendResult.setBody(responseBody);
            }

            sendResult.setStatusCode(response.getStatusLine().getStatusCode());
        }

        return sendResult;
    }

    /**
     * Returns null when the response has no entity; otherwise it passes the content stream, the
     * declared length cast to int (negative when the server sent none) and the buffer pool to
     * ConfigValueParser.readStream.
     */
    private byte[] readBody(HttpResponse response, BufferPool readBuffer) throws IOException
    {
        HttpEntity entity = null;

        try
        {
            entity = response.getEntity();
            if (entity == null)
            {
                return null;
            }

            return ConfigValueParser.readStream(entity.getContent(),
                                                (int)entity.getContentLength(),
                                                readBuffer);

        }
        finally
        {
            // Runs after a return or an exception; a failure while consuming is logged and
            // swallowed so it cannot replace the body or the original exception.
            if (entity != null)
            {
                try
                {
                    entity.consumeContent();
                }
                catch (Throwable t2)
                {
                    ErrorLogger.logException(t2);
                }
            }
        }
    }

    /**
     * Below API 8 the connection manager is shut down; from 8 on only an AndroidHttpClient is
     * closed, and other clients are left as they are.
     */
    @Override
    @TargetApi(8)
    public void close()
    {
        if(Build.VERSION.SDK_INT < 8)
        {
            client.getConnectionManager().shutdown();
        }
        else
        {
            if(AndroidHttpClient.class.isInstance(client))
            {
                ((AndroidHttpClient)client).close();
            }
        }

        closed = true;
    }
}
