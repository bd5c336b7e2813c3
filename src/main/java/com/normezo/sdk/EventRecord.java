package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One visit of a screen (activity or fragment): when it opened and closed, how often it was
 * registered, its orientation, and the trackers attached to it. Stored as a screen_events row.
 * The kind is 1 for an activity, 3 for a floating-window activity and 2 for a fragment.
 */
final class EventRecord {

	/** Something attached to the screen that must let go of it on unregister. */
	interface Releasable {
		void release();
	}

	private final ClassInfo source;
	private final byte kind;
	private final String key;
	private ClassInfo targetClass;
	private long startTime;
	private long endTime;
	private int orientation;
	private boolean analytics;
	private int counter;
	private Releasable releasable;
	private WindowCallbackTracker windowCallback;

	EventRecord(ClassInfo source, byte kind, String key) {
		this.source = source;
		this.kind = kind;
		this.key = key;
	}

	void onRegister(long time, int orientation, boolean enableAnalytics) {
		this.startTime = time;
		this.endTime = 0;
		this.orientation = orientation;
		this.analytics = enableAnalytics;
		this.counter++;
	}

	void onUnregister(long time, int orientation) {
		this.endTime = time;
		this.orientation = orientation;
	}

	void setWindowCallback(WindowCallbackTracker tracker) {
		this.windowCallback = tracker;
	}

	Releasable getReleasable() {
		return releasable;
	}

	void setReleasable(Releasable releasable) {
		this.releasable = releasable;
	}

	void release() {
		if (releasable != null) {
			releasable.release();
			releasable = null;
		}
		if (windowCallback != null) {
			windowCallback.release();
			windowCallback = null;
		}
	}

	long getStartTime() {
		return startTime;
	}

	long getEndTime() {
		return endTime;
	}

	/** Time on screen; 0 while the screen is still open. */
	long getElapsed() {
		return endTime == 0 ? 0 : endTime - startTime;
	}

	void setTargetClass(ClassInfo targetClass) {
		this.targetClass = targetClass;
	}

	ClassInfo getSource() {
		return source;
	}

	byte getKind() {
		return kind;
	}

	boolean isAnalyticsEnabled() {
		return analytics;
	}

	// ---- values PendingEventBinder writes

	ClassInfo getEventKind() {
		return source;
	}

	long getCreatedTime() {
		return startTime;
	}

	long getUpdatedTime() {
		return endTime;
	}

	long getDuration() {
		return getElapsed();
	}

	long getCounter() {
		return counter;
	}

	/** The hosting activity of a fragment; null for an activity. */
	ClassInfo getDetail() {
		return targetClass;
	}

	String getConfigValue() {
		return String.valueOf(orientation);
	}

	String getEventKey() {
		return key;
	}

	/**
	 * The screens of the given session that were open at or after the given time, oldest first.
	 * Null when there are none.
	 */
	static EventRecord[] findByPackageSince(String sessionId, long since) {
		Cursor cursor = null;
		try {
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SELECT_SCREEN_EVENTS_SINCE,
					new String[]{sessionId == null ? "" : sessionId, String.valueOf(since)});
			final List<EventRecord> list = new ArrayList<EventRecord>();
			while (cursor.moveToNext()) {
				final EventRecord record = new EventRecord(new ClassInfo(LocalDatabase.getStringColumn(cursor, 0)), (byte) 1, LocalDatabase.getStringColumn(cursor, 3));
				record.startTime = LocalDatabase.getLongColumn(cursor, 1);
				record.endTime = LocalDatabase.getLongColumn(cursor, 2);
				list.add(record);
			}
			return list.isEmpty() ? null : list.toArray(new EventRecord[list.size()]);
		} finally {
			LocalDatabase.closeCursor(cursor);
		}
	}

	/**
	 * Whether a stored screen visit satisfies the step: its page matches, and for an
	 * EventCountRule the time since the visit opened also satisfies the time param.
	 */
	static boolean matchesRecords(SQLiteDatabase db, RuleStep step) {
		final RuleParam<ClassInfo> pageParam;
		RuleParam<Long> timeParam = null;
		if (step instanceof EventCountRule) {
			pageParam = ((EventCountRule) step).getEventParam();
			timeParam = ((EventCountRule) step).getCountParam();
		} else if (step instanceof EventOccurrenceRule) {
			pageParam = ((EventOccurrenceRule) step).getEventParam();
		} else {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SqlQueries.SELECT_SCREEN_EVENTS, null);
			final long now = ConfigValueParser.currentTime();
			while (cursor.moveToNext()) {
				final String name = LocalDatabase.getStringColumn(cursor, 0);
				if (name != null && pageParam.matches(new ClassInfo(name))
						&& (timeParam == null || timeParam.matches(Long.valueOf(now - LocalDatabase.getLongColumn(cursor, 1))))) {
					return true;
				}
			}
			return false;
		} finally {
			LocalDatabase.closeCursor(cursor);
		}
	}
}
