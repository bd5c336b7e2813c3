package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * A tap on a named view of a screen, stored in the taps table.
 */
final class TapEvent implements Bindable {

	static final byte TYPE = 10;

	private final ClassInfo page;
	private final String objectName;
	private final long time;
	private String sessionId;

	TapEvent(ClassInfo page, String objectName, long time) {
		this.page = page;
		this.objectName = objectName;
		this.time = time;
	}

	@Override
	public void setValue(String value) {
		this.sessionId = value;
	}

	@Override
	public void reset() {
	}

	@Override
	public byte getType() {
		return TYPE;
	}

	@Override
	public boolean bindTo(SQLiteStatement statement) {
		if (sessionId == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, sessionId);
		}
		statement.bindString(2, page.getName());
		statement.bindString(3, objectName);
		statement.bindLong(4, time);
		return true;
	}

	@Override
	public boolean isReady() {
		return page != null && objectName != null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/** Whether the taps on views matching the step's object name, on matching pages, satisfy its count. */
	static boolean matchesObjects(SQLiteDatabase db, ObjectCountRule rule) {
		Cursor cursor = null;
		long count = 0;
		try {
			cursor = db.rawQuery(SqlQueries.SELECT_TAPS, null);
			while (cursor.moveToNext()) {
				final String pageName = LocalDatabase.getStringColumn(cursor, 0);
				final String objectName = LocalDatabase.getStringColumn(cursor, 1);
				if (pageName != null && objectName != null
						&& rule.getEventParam().matches(new ClassInfo(pageName))
						&& rule.getObjectNameParam().matches(new TextMatcher(objectName))) {
					count++;
				}
			}
		} finally {
			LocalDatabase.closeCursor(cursor);
		}
		return count > 0 && rule.getCountParam().matches(Long.valueOf(count));
	}
}
