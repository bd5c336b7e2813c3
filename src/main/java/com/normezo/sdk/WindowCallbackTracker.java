package com.normezo.sdk;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

/**
 * Wraps a screen's window callback: every call goes on to the wrapped callback, and a finished tap
 * on a view with an id is recorded as a TapEvent named by the id's resource entry name.
 */
class WindowCallbackTracker implements Window.Callback {

	private final ClassInfo page;
	private final Window.Callback callback;
	private WeakReference<Activity> activityRef;

	WindowCallbackTracker(ClassInfo page, Activity activity) {
		this.page = page;
		this.activityRef = new WeakReference<Activity>(activity);
		final Window.Callback existing = activity.getWindow().getCallback();
		this.callback = existing != null ? existing : activity;
	}

	Window.Callback getCallback2() {
		return callback;
	}

	void release() {
		activityRef = new WeakReference<Activity>(null);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			recordTap(event);
		}
		return callback.dispatchTouchEvent(event);
	}

	private void recordTap(MotionEvent event) {
		try {
			final Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			final View target = findTarget(activity.getWindow().getDecorView(), (int) event.getRawX(), (int) event.getRawY());
			if (target != null) {
				final String name = activity.getResources().getResourceEntryName(target.getId());
				SdkCore.getInstance().trackEvent(new TapEvent(page, name, ConfigValueParser.currentTime()));
			}
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}
	}

	/** The innermost visible view with an id under the point. */
	private static View findTarget(View view, int x, int y) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		final int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				final View found = findTarget(group.getChildAt(i), x, y);
				if (found != null) {
					return found;
				}
			}
		}
		return view.getId() != View.NO_ID ? view : null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return callback.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return callback.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return callback.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return callback.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return callback.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return callback.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return callback.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return callback.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return callback.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return callback.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		callback.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		callback.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		callback.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		callback.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		callback.onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		callback.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return callback.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return callback.onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback cb) {
		return callback.onWindowStartingActionMode(cb);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback cb, int type) {
		return callback.onWindowStartingActionMode(cb, type);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		callback.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		callback.onActionModeFinished(mode);
	}
}
