package com.normezo.sdk;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Layout tracker below API 16, where the listener is removed with removeGlobalOnLayoutListener.
 */
final class LayoutTrackerLegacy extends LayoutTracker {

	LayoutTrackerLegacy(ClassInfo page, Activity activity) {
		super(page, activity);
	}

	@Override
	@SuppressWarnings("deprecation")
	void removeFrom(ViewTreeObserver observer) {
		observer.removeGlobalOnLayoutListener(this);
	}
}
