/*
 * Serves as a lazily opened SQLite helper at schema version 1. It creates ten tables on first open
 * and does nothing on upgrade. Callers get the single instance from getInstance, which needs the
 * application context held by ApplicationHolder. release closes the helper and drops it, so the
 * next caller opens a new one. The static column readers map SQL NULL to 0, null or false.
 */
package com.normezo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * The SDK's SQLite store ("normezo.db") over the application context.
 */
final class LocalDatabase extends SQLiteOpenHelper {

	private static LocalDatabase instance;

	private LocalDatabase(Context context) {
		super(context, "normezo.db", null, 1);
	}

	static synchronized LocalDatabase getInstance() {
		if (instance == null) {
			// Builds the helper with whatever context ApplicationHolder holds at that moment.
			instance = new LocalDatabase(ApplicationHolder.getContext());
		}
		return instance;
	}

	/** Closes the store; the next getInstance opens it again. */
	static synchronized void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SqlQueries.CREATE_STORED_EVENTS);
		db.execSQL(SqlQueries.CREATE_EVENT_COUNTS);
		db.execSQL(SqlQueries.CREATE_SCREEN_EVENTS);
		db.execSQL(SqlQueries.CREATE_SESSIONS);
		db.execSQL(SqlQueries.CREATE_TAPS);
		db.execSQL(SqlQueries.CREATE_CUSTOM_EVENTS);
		db.execSQL(SqlQueries.CREATE_BILLING_EVENTS);
		db.execSQL(SqlQueries.CREATE_EXCEPTIONS);
		db.execSQL(SqlQueries.CREATE_SENT_EXCEPTIONS);
		db.execSQL(SqlQueries.CREATE_REPORTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	SQLiteDatabase getDatabase() {
		// Opens or creates the file on first use, which can be slow or throw.
		return getWritableDatabase();
	}

	long executeInsertStatement(SQLiteStatement statement) {
		return statement.executeInsert();
	}

	/** Runs an UPDATE or DELETE; true when at least minRows rows changed. */
	boolean executeStatementIndexed(SQLiteStatement statement, int minRows) {
		// With minRows 0 this is always true; with 1, an update that changed no rows gives false.
		return statement.executeUpdateDelete() >= minRows;
	}

	/**
	 * Tolerates null, so callers can close in a finally block even when compiling failed.
	 */
	void closeStatement(SQLiteStatement statement) {
		if (statement != null) {
			statement.close();
		}
	}

	static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	static int getIntColumn(Cursor cursor, int index) {
		return cursor.isNull(index) ? 0 : cursor.getInt(index);
	}

	static long getLongColumn(Cursor cursor, int index) {
		return cursor.isNull(index) ? 0L : cursor.getLong(index);
	}

	static String getStringColumn(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	static boolean getBooleanColumn(Cursor cursor, int index) {
		// Any non-zero value is true; NULL reads as 0 and so is false.
		return getLongColumn(cursor, index) != 0;
	}
}
