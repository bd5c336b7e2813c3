package com.normezo.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

/**
 * One report for the server, queued in the store's reports table until ReportSendTask sends it.
 * Types: 1 an event and its result, 2 a rule still waiting, 3 a rule whose condition failed, 4 a
 * rule expired by an earlier result, 5 a rule dropped because another type fired.
 */
final class EventReport {

	private static volatile String sessionKey;

	private final String session;
	private final long ruleId;
	private final byte type;
	private final long stepId;
	private final int resultId;

	/** The session the dispatcher's rule reports belong to. */
	static void initialize(String key) {
		sessionKey = key;
	}

	EventReport(String session, long ruleId, byte type) {
		this(session, ruleId, type, 0L);
	}

	EventReport(String session, long ruleId, byte type, long stepId) {
		this.session = session;
		this.ruleId = ruleId;
		this.type = type;
		this.stepId = stepId;
		this.resultId = 0;
	}

	EventReport(Context context, long ruleId, byte type, long stepId) {
		this(sessionKey, ruleId, type, stepId);
	}

	/** An event of a rule (the rule id is its start value) and its result id. */
	EventReport(String deviceId, long ruleId, byte type, int resultId) {
		this.session = deviceId;
		this.ruleId = ruleId;
		this.type = type;
		this.stepId = 0;
		this.resultId = resultId;
	}

	JSONObject toJson() throws Exception {
		final JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("session", session == null ? JSONObject.NULL : session);
		json.put("rule", ruleId);
		json.put("step", stepId);
		json.put("result", resultId);
		json.put("time", ConfigValueParser.currentTime());
		return json;
	}

	void send() {
		store();
	}

	void execute() {
		store();
	}

	void report() {
		store();
	}

	void reportResult() {
		store();
	}

	private void store() {
		SQLiteStatement statement = null;
		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.INSERT_REPORT);
			statement.bindString(1, toJson().toString());
			LocalDatabase.getInstance().executeInsertStatement(statement);
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
	}
}
