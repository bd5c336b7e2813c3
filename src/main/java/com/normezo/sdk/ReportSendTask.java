/*
 * Builds one POST body from up to 100 stored reports and, for reason 1, the core's pending
 * in-memory reports. When the server accepts it, the stored rows up to the last id read are
 * deleted. Nothing is sent when the context is gone, the thread was interrupted or there are no
 * reports. Every failure is logged and ends the run.
 */
package com.normezo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Sends the queued reports to the server's /report and drops them once it has answered 200.
 * Reasons: 1 the app went to the background (the rules still waiting are added), 2 a session
 * started, 3 a result was reported.
 */
final class ReportSendTask implements Runnable {

	private final byte reason;
	private final WeakReference<Context> contextRef;

	ReportSendTask(byte reason, WeakReference<Context> contextRef) {
		this.reason = reason;
		this.contextRef = contextRef;
	}

	@Override
	public void run() {
		Cursor cursor = null;
		RulesDownloader client = null;
		try {
			// Thread.interrupted also clears the interrupt flag.
			if (contextRef == null || contextRef.get() == null || Thread.interrupted()) {
				return;
			}
			final JSONArray reports = new JSONArray();
			// Stays -1 when no stored report was read, so sending only pending reports deletes
			// nothing.
			long lastId = -1;
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SELECT_REPORTS, null);
			while (cursor.moveToNext()) {
				// Rows come in _id order, so this ends as the highest id in the batch.
				lastId = LocalDatabase.getLongColumn(cursor, 0);
				// A body that is not valid JSON throws and aborts the whole send.
				reports.put(new JSONObject(LocalDatabase.getStringColumn(cursor, 1)));
			}
			LocalDatabase.closeCursor(cursor);
			// Set to null so the finally block does not close the cursor twice.
			cursor = null;
			if (reason == 1) {
				final List<EventReport> pending = SdkCore.getInstance().getPendingReports();
				if (pending != null) {
					for (EventReport report : pending) {
						reports.put(report.toJson());
					}
				}
			}
			if (reports.length() == 0) {
				return;
			}
			final JSONObject body = new JSONObject();
			body.put("apiKey", SdkCore.getInstance().getApiKey());
			body.put("userId", SdkCore.getInstance().getHashedUserId());
			body.put("reason", reason);
			body.put("reports", reports);
			client = new RulesDownloader();
			// Deletes every row up to lastId. Example: with ids 4 to 103 read, rows 4 to 103 go,
			// and rows added after the read keep higher ids.
			if (client.post("/report", body) && lastId >= 0) {
				final SQLiteStatement statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.DELETE_REPORTS_UP_TO);
				try {
					statement.bindLong(1, lastId);
					// minRows 0, so the number of rows deleted does not matter.
					LocalDatabase.getInstance().executeStatementIndexed(statement, 0);
				} finally {
					LocalDatabase.getInstance().closeStatement(statement);
				}
			}
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		} finally {
			LocalDatabase.closeCursor(cursor);
			if (client != null) {
				client.close();
			}
		}
	}
}
