/*
 * Removes the layout listener with the method added in API 16.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Layout tracker from API 16 on.
 */
final class LayoutTrackerApi16 extends LayoutTracker {

	LayoutTrackerApi16(ClassInfo page, Activity activity) {
		super(page, activity);
	}

	/**
	 * Calls an API 16 method, so it should only be created on API 16 or later.
	 */
	@Override
	@TargetApi(16)
	void removeFrom(ViewTreeObserver observer) {
		observer.removeOnGlobalLayoutListener(this);
	}
}
