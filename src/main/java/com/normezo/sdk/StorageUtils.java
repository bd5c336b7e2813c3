package com.normezo.sdk;

import android.content.Context;

import java.io.File;

/**
 * Where share images are kept: the app's external files directory "normezo_share", which the
 * share target apps can read.
 */
final class StorageUtils {

	private StorageUtils() {
	}

	static File getShareDirectory() {
		final Context context = ApplicationHolder.getContext();
		final File dir = context == null ? null : context.getExternalFilesDir("normezo_share");
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}
}
