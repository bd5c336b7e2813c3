/*
 * Checks the active network only; a missing ConnectivityManager counts as no network.
 */
package com.normezo.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	@SuppressWarnings("deprecation")
	static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also gives false.
		return info != null && info.isConnected();
	}
}
