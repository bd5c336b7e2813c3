package com.normezo.sdk;

/**
 * Fetches the short form of the share link.
 */
final class ShortUrlFetcher extends UrlFetcher {

	ShortUrlFetcher(String url) {
		super(url);
	}

	@Override
	String getFormParam() {
		return "f=short";
	}
}
