package com.normezo.sdk;

import org.json.JSONObject;

/**
 * A rules download: whether the server answered 200, and the JSON payload it sent.
 */
final class RulesResponse {

	private final boolean success;
	private final JSONObject payload;

	RulesResponse(boolean success, JSONObject payload) {
		this.success = success;
		this.payload = payload;
	}

	boolean isSuccess() {
		return success;
	}

	boolean hasPayload() {
		return payload != null && payload.length() > 0;
	}

	JSONObject getPayload() {
		return payload;
	}
}
