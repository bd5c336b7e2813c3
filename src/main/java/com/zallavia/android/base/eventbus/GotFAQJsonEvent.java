package com.zallavia.android.base.eventbus;

import org.json.JSONArray;

/**
 * The FAQ list fetched from the server, or success false with no list.
 */
public class GotFAQJsonEvent {
	public boolean success;
	public JSONArray faq;

	public GotFAQJsonEvent(boolean success, JSONArray faq) {
		this.success = success;
		this.faq = faq;
	}
}
