package com.normezo.sdk;

/**
 * Fetches the long form of the share link.
 */
final class LongUrlFetcher extends UrlFetcher {

	LongUrlFetcher(String url) {
		super(url);
	}

	@Override
	String getFormParam() {
		return "f=long";
	}
}
