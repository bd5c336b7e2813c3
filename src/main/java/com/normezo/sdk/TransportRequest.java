package com.normezo.sdk;

/**
 * One HTTP request: method 1 is POST with a JSON body, 2 is GET.
 */
final class TransportRequest {

	private final int method;
	private final String url;
	private final byte[] body;

	TransportRequest(int method, String url, byte[] body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}

	int getMethod() {
		return method;
	}

	String getUrl() {
		return url;
	}

	byte[] getBody() {
		return body;
	}
}
