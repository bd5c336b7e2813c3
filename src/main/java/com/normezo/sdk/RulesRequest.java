package com.normezo.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * The body of a rules download: the app's keys, the last token the server gave, the user id, the
 * locale, and the app and SDK versions.
 */
final class RulesRequest {

	private final long token;
	private final String userId;
	private final String packageName;
	private final String locale;

	RulesRequest(long token, String userId, Context context, String locale) {
		this.token = token;
		this.userId = userId;
		this.packageName = context.getPackageName();
		this.locale = locale;
	}

	String getLocale() {
		return locale;
	}

	byte[] toBody() throws Exception {
		final JSONObject json = new JSONObject();
		json.put("apiKey", SdkCore.getInstance().getApiKey());
		json.put("authKey", SdkCore.getInstance().getAuthKey());
		json.put("token", token);
		json.put("userId", userId);
		json.put("locale", locale);
		json.put("packageName", packageName);
		json.put("appVersion", ConfigValueParser.getAppVersion());
		json.put("sdkVersion", "1.0.19");
		return json.toString().getBytes("UTF-8");
	}
}
