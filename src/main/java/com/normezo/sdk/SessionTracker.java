package com.normezo.sdk;

import android.database.Cursor;

/**
 * Records what the screens report (through EventStorage, on the SDK executor, tagged with the
 * session id) and holds the session figures the rules read: number of sessions and start and end
 * of the session before the current one.
 */
final class SessionTracker {

	private static volatile SessionTracker current;

	private volatile boolean inForeground;
	private volatile long sessionCount;
	private volatile long lastSessionStart;
	private volatile long lastSessionEnd;

	SessionTracker() {
		current = this;
	}

	static SessionTracker getCurrent() {
		return current;
	}

	void track(final Bindable record) {
		final SdkCore core = SdkCore.getInstance();
		core.executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					record.setValue(core.getSessionId());
					final EventStorage storage = core.getEventStorage();
					if (storage != null) {
						storage.write(record);
					}
				} catch (Throwable t) {
					ErrorLogger.logError(t);
				}
			}
		});
	}

	void setInForeground(boolean inForeground) {
		this.inForeground = inForeground;
	}

	boolean isActive() {
		return inForeground;
	}

	long getSessionCount() {
		return sessionCount;
	}

	long getLastSessionStart() {
		return lastSessionStart;
	}

	long getLastSessionEnd() {
		return lastSessionEnd;
	}

	void load(String currentSessionId) {
		Cursor cursor = null;
		try {
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.COUNT_SESSIONS, null);
			if (cursor.moveToFirst()) {
				sessionCount = LocalDatabase.getLongColumn(cursor, 0);
			}
			LocalDatabase.closeCursor(cursor);
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SELECT_LAST_SESSION,
					new String[]{currentSessionId == null ? "" : currentSessionId});
			if (cursor.moveToFirst()) {
				lastSessionStart = LocalDatabase.getLongColumn(cursor, 0);
				lastSessionEnd = LocalDatabase.getLongColumn(cursor, 1);
			}
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		} finally {
			LocalDatabase.closeCursor(cursor);
		}
	}
}
