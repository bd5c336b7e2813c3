package com.normezo.sdk;

/**
 * The outcome of one HTTP request: success (200 with a body), status code and body.
 */
final class SendResult {

	private boolean success;
	private int statusCode;
	private byte[] body;

	boolean isSuccess() {
		return success;
	}

	void setSuccess(boolean success) {
		this.success = success;
	}

	int getStatusCode() {
		return statusCode;
	}

	void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	byte[] getBody() {
		return body;
	}

	void setBody(byte[] body) {
		this.body = body;
	}
}
