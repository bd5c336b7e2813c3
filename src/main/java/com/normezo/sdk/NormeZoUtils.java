package com.normezo.sdk;

import android.os.Build;

/**
 * Time and value helpers for the SDK's stored records.
 */
final class NormeZoUtils {

	private NormeZoUtils() {
	}

	static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	static long fromMinutes(long minutes) {
		return minutes * 60000L;
	}

	static long fromSeconds(long seconds) {
		return seconds * 1000L;
	}

	/** The device a record was made on: manufacturer, model and Android release. */
	static String createDetail() {
		return Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE;
	}

	/**
	 * Row ids are time based: the current time in ms. A stored result's row id is therefore also
	 * the time it was set.
	 */
	static long newRowId() {
		return System.currentTimeMillis();
	}

	static long booleanToLong(boolean b) {
		return b ? 1L : 0L;
	}
}
