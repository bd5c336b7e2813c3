package com.normezo.sdk;

import android.app.Activity;

/**
 * The window callback wrapper registered on API 12 and above. The base class forwards every
 * callback.
 */
class Api14WindowCallback extends Api11WindowCallback {

	Api14WindowCallback(ClassInfo page, Activity activity) {
		super(page, activity);
	}
}
