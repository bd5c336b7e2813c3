package com.normezo.sdk;

import android.util.Log;

/**
 * The SDK's log, under the tag "NormeZo". Errors and warnings are always written; debug, info and
 * trace lines only when the tag is loggable at that level.
 */
final class ErrorLogger {

	private static final String TAG = "NormeZo";

	private ErrorLogger() {
	}

	static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.INFO);
	}

	static void logError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	static void logError(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}

	static void logError(Throwable t) {
		Log.e(TAG, t == null ? "error" : String.valueOf(t.getMessage()), t);
	}

	static void logException(Throwable t) {
		logError(t);
	}

	static void logEventError(String eventName, Throwable t) {
		Log.e(TAG, "event " + eventName, t);
	}

	static void logQueryFailure(String tag, Throwable t) {
		Log.e(TAG, "query failed for " + tag, t);
	}

	static void logWarning(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	static void logWarning(String msg, Throwable t) {
		Log.w(TAG, String.valueOf(msg), t);
	}

	static void log(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	static void log(Throwable t) {
		Log.i(TAG, String.valueOf(t), t);
	}

	static void logInfo(String msg) {
		if (isEnabled()) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	static void logDebug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	static void debug(String msg) {
		if (isDebugEnabled()) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/** Logs the time since start, in ms. */
	static void logDuration(String what, long start) {
		Log.d(TAG, what + " took " + (System.currentTimeMillis() - start) + " ms");
	}

	static void logTiming(String what, long start) {
		if (isDebugEnabled()) {
			logDuration(what, start);
		}
	}

	/** Logs the calling method when verbose logging is on. */
	static void trace() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			final StackTraceElement[] st = new Throwable().getStackTrace();
			if (st.length > 1) {
				Log.v(TAG, st[1].getClassName() + "." + st[1].getMethodName());
			}
		}
	}
}
