package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cache of the last downloaded configuration, one entry per type (1 rules, 2 page settings,
 * 3 rule relations, 4 caller mapping), each with the locale it was downloaded for. Kept in the
 * shared preferences "NormeZoRulesCache".
 */
final class RulesCache {

	private final String data;
	private final String locale;

	private RulesCache(String data, String locale) {
		this.data = data;
		this.locale = locale;
	}

	private static SharedPreferences prefs() {
		return ApplicationHolder.getContext().getSharedPreferences("NormeZoRulesCache", Context.MODE_PRIVATE);
	}

	static void save(String json, byte type, String locale) {
		prefs().edit().putString("data_" + type, json).putString("locale_" + type, locale).commit();
	}

	static void clear(byte type) {
		prefs().edit().remove("data_" + type).remove("locale_" + type).commit();
	}

	/** The entry of a type, or null when there is none. */
	static RulesCache load(byte type) {
		final SharedPreferences prefs = prefs();
		final String json = prefs.getString("data_" + type, null);
		return json == null ? null : new RulesCache(json, prefs.getString("locale_" + type, null));
	}

	boolean matches(String locale) {
		return this.locale != null && this.locale.equals(locale);
	}

	String getData() {
		return data;
	}
}
