/*
 * Downloads FAQ content with a GET on the given URL and publishes it as a JSON array on the event
 * bus. The background step returns the body text, or the sentinel "fail" on any exception.
 * onPostExecute shows a connection-error toast for "fail", otherwise parses a JSONArray, and then
 * always posts a GotFAQJsonEvent: true with the array, or false with null when nothing parsed. The
 * context passed to the constructor is used only for the toast.
 */
package com.zallavia.android.base.client.net.response;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GotFAQJsonEvent;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class FAQTask extends AsyncTask<String, Void, String> {

	private static final String tag = "FAQTask";
	private Context ctx;

	@Override
	protected String doInBackground(String... urls) {
		Mlog.d(tag, "request a coupon ");
		// "fail" is the sentinel onPostExecute checks to tell a network error from a body.
		String result = "fail";
		try {
			// Only urls[0] is requested.
			URL url = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/html");
			connection.setUseCaches(false);
			publishProgress();
			InputStream is = connection.getInputStream();
			result = StringHelper.readStream(is);

		} catch (Exception e) {
			Mlog.e(tag, "error FAQ request", e);
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		JSONArray json = null;
		GotFAQJsonEvent faqJsonEvent = null;
		try {
			// Only the network sentinel triggers the toast; a body that is not a JSON array fails
			// silently.
			if (result.equals("fail")) {
				Toast.makeText(ctx, R.string.connection_error, Toast.LENGTH_LONG).show();
			} else {
				try {
					json = new JSONArray(result);
					faqJsonEvent = new GotFAQJsonEvent(true, json);
					Mlog.d(tag, "The FAQ request result is:"+result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (Resources.NotFoundException e) {
			Mlog.e(tag, "error onPostExecute - FAQ request", e);
		}

		// Covers both the network failure and the parse failure, so subscribers get an event on
		// every run; for example a body of "{}" throws JSONException and leads to a false event
		// with no toast.
		if (json == null) {
			faqJsonEvent = new GotFAQJsonEvent(false, null);
		}
		BusProvider.getInstance().post(faqJsonEvent);
	}

	public FAQTask(Context ctx) {
		this.ctx = ctx;
	}

}
