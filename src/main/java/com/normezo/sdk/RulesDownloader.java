package com.normezo.sdk;

import android.os.Build;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The SDK's HTTP client for its server: the rules download, report posts, share links and images.
 * The server's base URL is the system property normezo.server.url (default
 * https://api.feedback-sdk.example). When that property is set, share links
 * (https://r.share-link.example/...) are fetched from its /link/ path.
 */
final class RulesDownloader {

	static final String SHARE_LINK_BASE = "https://r.share-link.example/";

	private static final BufferPool pool = new BufferPool();

	private final HttpTransport transport;

	RulesDownloader() {
		// HttpURLConnection from API 9 on; the Apache client before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			transport = new UrlConnectionTransport();
		} else {
			transport = new ApacheHttpTransport(android.net.http.AndroidHttpClient.newInstance("NormeZo"));
		}
	}

	static String getServerUrl() {
		return System.getProperty("normezo.server.url", "https://api.feedback-sdk.example");
	}

	/** POSTs the request to /rules; an unreadable answer counts as a failure. */
	RulesResponse download(RulesRequest request) {
		try {
			final SendResult result = transport.execute(new TransportRequest(1, getServerUrl() + "/rules", request.toBody()), pool);
			if (!result.isSuccess()) {
				return new RulesResponse(false, null);
			}
			final String text = new String(result.getBody(), "UTF-8").trim();
			return new RulesResponse(true, text.length() == 0 ? null : new JSONObject(text));
		} catch (Throwable t) {
			ErrorLogger.logError(t);
			return new RulesResponse(false, null);
		}
	}

	/** POSTs a JSON body to a path of the server; true on a 200 answer. */
	boolean post(String path, JSONObject body) {
		try {
			return transport.execute(new TransportRequest(1, getServerUrl() + path, body.toString().getBytes("UTF-8")), pool).isSuccess();
		} catch (Throwable t) {
			ErrorLogger.logError(t);
			return false;
		}
	}

	/** GETs a URL and gives its body as text, or null. */
	String fetchText(String url) {
		try {
			final SendResult result = transport.execute(new TransportRequest(2, resolve(url), null), pool);
			return result.isSuccess() ? new String(result.getBody(), "UTF-8").trim() : null;
		} catch (Throwable t) {
			ErrorLogger.logError(t);
			return null;
		}
	}

	/** Downloads a URL into tmpPath, then moves it to dstPath. */
	boolean downloadImage(String url, String dstPath, String tmpPath, int width, int height) {
		try {
			final SendResult result = transport.execute(new TransportRequest(2, resolve(url), null), pool);
			if (!result.isSuccess()) {
				return false;
			}
			final File tmp = new File(tmpPath);
			final FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(result.getBody());
			} finally {
				ConfigValueParser.closeQuietly(out);
			}
			return tmp.renameTo(new File(dstPath));
		} catch (Throwable t) {
			ErrorLogger.logError(t);
			return false;
		} finally {
			close();
		}
	}

	private static String resolve(String url) {
		if (url.startsWith(SHARE_LINK_BASE) && System.getProperty("normezo.server.url") != null) {
			return getServerUrl() + "/link/" + url.substring(SHARE_LINK_BASE.length());
		}
		return url;
	}

	void close() {
		transport.close();
	}
}
