/*
 * Background task that sends one long URL to a link-shortening web service and returns the short
 * link. The first parameter is posted as a JSON body with a longUrl field, and the "id" field of
 * the JSON reply is the result. Any empty input, I/O error or reply without "id" yields null
 * instead of an exception. The listener hears onShortenLinkStart before the request and
 * onShortenLinkEnd with the result, or null, after it, both on the UI thread.
 */
package com.zallavia.android.base.client.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShortenLinkTask extends AsyncTask<String, Void, String> {

    /**
     * Log tag used for every message this task writes.
     */
    public static final String tag = "url.shortener";
    public static final String SERVICE_URL = "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY";

    public static interface ShortenLinkListener {
        public void onShortenLinkStart();
        public void onShortenLinkEnd(String shortLink);
    }

    private ShortenLinkListener listener;

    public ShortenLinkTask(ShortenLinkListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Exceptions from the listener, including a null listener, are swallowed so they cannot
        // stop the task.
        try{listener.onShortenLinkStart();}catch (Exception ignored) {}
    }

    @Override
    protected String doInBackground(String... params) {
        String shortLink = null;
        // Only params[0] is used; a missing or empty link skips the network call and returns null.
        if (params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
            Mlog.w(tag, "no link to shorten");
        } else {
            try {
                String linkToShorten = params[0];

                Mlog.d(tag, "shortening link " + linkToShorten);

                URL url = new URL(SERVICE_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(10000); //10 seconds
                connection.setReadTimeout(10000); //10 seconds
                // Enabling output lets the request carry the JSON body; chunk length 0 asks for
                // the default chunk size.
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setUseCaches(false);
                connection.addRequestProperty("Content-Type", "application/json");

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("longUrl", linkToShorten);

                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                StringHelper.writeStream(jsonObj.toString(), out);

                // Reading the input stream completes the exchange; a null body leaves shortLink
                // null.
                String jsonResult = StringHelper.readStream(connection.getInputStream());
                if (jsonResult != null) {
                    JSONObject responseJsonObj = new JSONObject(jsonResult);
                    // optString with a null fallback gives null when the reply has no "id" field.
                    shortLink = responseJsonObj.optString("id", null);
                }

                Mlog.d(tag, "short link result: " + shortLink);
            } catch (Exception e) {
                // Errors are only logged, so the caller sees a null short link.
                Mlog.e(tag, "error shortening link", e);
            }
        }


        return shortLink;
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The result can be null, and the listener must handle that.
        try{listener.onShortenLinkEnd(result);}catch (Exception ignored) {}
    }
}
