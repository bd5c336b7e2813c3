package com.normezo.sdk;

/**
 * Asks the link server for the share link of a share URL.
 */
abstract class UrlFetcher {

	private final String url;

	UrlFetcher(String url) {
		this.url = url;
	}

	/** The link, or null when the server gave none. */
	String fetch(RulesDownloader client) {
		return client.fetchText(url + getFormParam());
	}

	/** The query parameter that picks the link form. */
	abstract String getFormParam();
}
