package com.normezo.sdk;

import android.app.Activity;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.lang.ref.WeakReference;

/**
 * Watches a screen's layout passes and puts the tap tracker back in front when something else has
 * replaced the window callback since registration.
 */
abstract class LayoutTracker implements ViewTreeObserver.OnGlobalLayoutListener, EventRecord.Releasable {

	private final ClassInfo page;
	private WeakReference<Activity> activityRef;

	LayoutTracker(ClassInfo page, Activity activity) {
		this.page = page;
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void onGlobalLayout() {
		final Activity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		final Window.Callback callback = activity.getWindow().getCallback();
		if (callback != null && !(callback instanceof WindowCallbackTracker)) {
			activity.getWindow().setCallback(new Api14WindowCallback(page, activity));
		}
	}

	@Override
	public void release() {
		activityRef = new WeakReference<Activity>(null);
	}

	abstract void removeFrom(ViewTreeObserver observer);
}
