package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the application context that init was given, for the SDK's storage and helpers.
 */
final class ApplicationHolder {

	private static WeakReference<Context> contextRef;

	private ApplicationHolder() {
	}

	static void initialize(WeakReference<Context> ref) {
		contextRef = ref;
	}

	static Context getContext() {
		return contextRef == null ? null : contextRef.get();
	}
}
