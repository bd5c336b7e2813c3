package com.normezo.sdk;

import android.app.Activity;

/**
 * The window callback wrapper registered on API 11. The base class forwards every callback.
 */
class Api11WindowCallback extends WindowCallbackTracker {

	Api11WindowCallback(ClassInfo page, Activity activity) {
		super(page, activity);
	}
}
