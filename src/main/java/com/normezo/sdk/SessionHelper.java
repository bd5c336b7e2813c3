package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * Writes session rows and refreshes the session figures the rules read.
 */
final class SessionHelper {

	private SessionHelper() {
	}

	/** Records the start of the target's session. */
	static void startSession(ReportTarget target) {
		SQLiteStatement statement = null;
		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.INSERT_SESSION);
			statement.bindString(1, target.getSessionId());
			statement.bindLong(2, target.getSessionStart());
			LocalDatabase.getInstance().executeInsertStatement(statement);
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
		refreshSession();
	}

	static void endSession(String sessionId, long endTime) {
		SQLiteStatement statement = null;
		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.END_SESSION);
			statement.bindLong(1, endTime);
			statement.bindString(2, sessionId);
			LocalDatabase.getInstance().executeStatementIndexed(statement, 1);
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
	}

	/** Reloads the session count and the last session's times from the store. */
	static void refreshSession() {
		final SessionTracker tracker = SessionTracker.getCurrent();
		if (tracker != null) {
			tracker.load(SdkCore.getInstance().getSessionId());
		}
	}
}
