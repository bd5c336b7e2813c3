/*
 * Writes each record through one SQL statement chosen by its type byte. Between suspend and flush,
 * records are queued in memory instead. flush turns queuing off, writes the queue in arrival
 * order, empties it and then releases LocalDatabase. All public methods share one lock, so writes,
 * suspend and flush never overlap.
 */
package com.normezo.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes records to the SDK's store. While suspended, records are held in memory; flush writes the
 * held records and closes the store.
 */
final class EventStorage {

	private final List<Bindable> pending = new ArrayList<Bindable>();
	private boolean suspended;

	/**
	 * Sets the application context only when none is held yet, so LocalDatabase.getInstance has a
	 * context to open the store with.
	 */
	EventStorage(Context context) {
		if (ApplicationHolder.getContext() == null && context != null) {
			ApplicationHolder.initialize(new java.lang.ref.WeakReference<Context>(context.getApplicationContext()));
		}
	}

	synchronized void write(Bindable record) {
		if (suspended) {
			pending.add(record);
		} else {
			store(record);
		}
	}

	synchronized void suspend() {
		suspended = true;
	}

	synchronized void flush() {
		suspended = false;
		for (Bindable record : pending) {
			store(record);
		}
		pending.clear();
		// The store is closed after the flush; the next write reopens it through getInstance.
		LocalDatabase.release();
	}

	private void store(Bindable record) {
		final String sql = sqlFor(record.getType());
		// Records whose type has no SQL, or that are not ready, are dropped without a reset.
		if (sql == null || !record.isReady()) {
			return;
		}
		SQLiteStatement statement = null;
		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(sql);
			if (record.bindTo(statement)) {
				// Records that report isEmpty run as UPDATE or DELETE through executeUpdateDelete;
				// the others are inserted. Either result is ignored.
				if (record.isEmpty()) {
					LocalDatabase.getInstance().executeStatementIndexed(statement, 1);
				} else {
					LocalDatabase.getInstance().executeInsertStatement(statement);
				}
			}
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
			// Runs even when binding fails or the statement throws, so the record is always reset
			// once it gets this far.
			record.reset();
		}
	}

	private static String sqlFor(byte type) {
		switch (type) {
		case 2:
			return SqlQueries.INSERT_EXCEPTION_ROW;
		case 8:
			return SqlQueries.INSERT_SCREEN_EVENT;
		case 9:
			return SqlQueries.CLOSE_SCREEN_EVENT;
		case TapEvent.TYPE:
			return SqlQueries.INSERT_TAP;
		case CustomEventRecord.TYPE:
			return SqlQueries.INSERT_CUSTOM_EVENT;
		case BillingEvent.TYPE:
			return SqlQueries.INSERT_BILLING_EVENT;
		default:
			// Any other type byte returns null, and store drops that record.
			return null;
		}
	}
}
