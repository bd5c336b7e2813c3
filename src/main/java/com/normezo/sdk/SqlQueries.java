/*
 * Defines the schema and the statements the SDK runs on its store as string constants. Parameter
 * order in each statement must match the binding order in its caller. Some statements reuse
 * numbered parameters, so one bound value fills several places.
 */
package com.normezo.sdk;

/**
 * The SQL of the SDK's store. Values always go in as parameters.
 */
final class SqlQueries {

	private SqlQueries() {
	}

	// ---- tables

	static final String CREATE_STORED_EVENTS = "CREATE TABLE stored_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_type INTEGER NOT NULL UNIQUE, row_id INTEGER, start_time INTEGER, device_id TEXT, result INTEGER, page TEXT, delay INTEGER, elapsed INTEGER, detail TEXT, sent INTEGER, extra TEXT, sub_result INTEGER, sequence INTEGER, related_ids TEXT)";
	/**
	 * displayed starts at 0, and SQL_MARK_DISPLAYED raises it.
	 */
	static final String CREATE_EVENT_COUNTS = "CREATE TABLE event_counts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_type INTEGER, start_time INTEGER, displayed INTEGER NOT NULL DEFAULT 0)";
	static final String CREATE_SCREEN_EVENTS = "CREATE TABLE screen_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, class_name TEXT, session_id TEXT, start_time INTEGER, end_time INTEGER, duration INTEGER, counter INTEGER, detail TEXT, config_value INTEGER, event_key TEXT)";
	/**
	 * end_time 0 marks a session that has not ended.
	 */
	static final String CREATE_SESSIONS = "CREATE TABLE sessions (session_id TEXT PRIMARY KEY, start_time INTEGER, end_time INTEGER NOT NULL DEFAULT 0)";
	static final String CREATE_TAPS = "CREATE TABLE taps (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, page TEXT, object_name TEXT, time INTEGER)";
	static final String CREATE_CUSTOM_EVENTS = "CREATE TABLE custom_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, page TEXT, name TEXT, result INTEGER, time INTEGER)";
	static final String CREATE_BILLING_EVENTS = "CREATE TABLE billing_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, time INTEGER, product_id TEXT, original_json TEXT, signature TEXT, purchase_time INTEGER, purchase_state INTEGER)";
	static final String CREATE_EXCEPTIONS = "CREATE TABLE exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, message TEXT, class_name TEXT, tag TEXT, timestamp INTEGER)";
	/**
	 * The primary key holds each exception key only once.
	 */
	static final String CREATE_SENT_EXCEPTIONS = "CREATE TABLE sent_exceptions (exception_key TEXT PRIMARY KEY)";
	/**
	 * AUTOINCREMENT never reuses ids, so DELETE_REPORTS_UP_TO cannot delete a report written after
	 * the batch was read.
	 */
	static final String CREATE_REPORTS = "CREATE TABLE reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT)";

	// ---- stored events (one row per event type); columns in the order StoredEvent reads them

	static final String SQL_INSERT_EVENT = "INSERT INTO stored_events (event_type, row_id, start_time, device_id, result, page, delay, elapsed, detail, sent, extra, sub_result, sequence, related_ids) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Unlike SQL_INSERT_EVENT, event_type is bound last, as parameter 14.
	 */
	static final String SQL_UPDATE_EVENT = "UPDATE stored_events SET row_id = ?, start_time = ?, device_id = ?, result = ?, page = ?, delay = ?, elapsed = ?, detail = ?, sent = ?, extra = ?, sub_result = ?, sequence = ?, related_ids = ? WHERE event_type = ?";
	/** The new row id is time based and is also kept as the time of the result (delay). */
	static final String SQL_UPDATE_RESULT = "UPDATE stored_events SET result = ?1, row_id = ?2, delay = ?2, sub_result = ?3 WHERE event_type = ?4";
	/**
	 * Column 0 is event_type and column 1 is _id; readers index the columns in this order.
	 */
	static final String SQL_SELECT_ALL = "SELECT event_type, _id, row_id, start_time, device_id, result, page, delay, elapsed, detail, sent, extra, sub_result, sequence, related_ids FROM stored_events";
	static final String SQL_SELECT_BY_TYPE = SQL_SELECT_ALL + " WHERE event_type = ?";
	/**
	 * IFNULL makes a type with no rows count 0 rather than NULL.
	 */
	static final String SQL_COUNT_BY_TYPE = "SELECT IFNULL(SUM(displayed), 0) FROM event_counts WHERE event_type = ?";
	static final String SQL_COUNT_BY_TIME = "SELECT IFNULL(SUM(displayed), 0) FROM event_counts WHERE start_time = ?";
	static final String SQL_INSERT_COUNT_ROW = "INSERT INTO event_counts (event_type, start_time, displayed) VALUES (?, ?, 0)";
	/**
	 * Matches on start_time alone, so every row sharing that start time is increased.
	 */
	static final String SQL_MARK_DISPLAYED = "UPDATE event_counts SET displayed = displayed + 1 WHERE start_time = ?";

	// ---- exceptions

	static final String INSERT_EXCEPTION_ROW = "INSERT INTO exceptions (tag, name, message, class_name, timestamp) VALUES (?, ?, ?, ?, ?)";
	/**
	 * OR IGNORE makes a repeated key do nothing instead of failing.
	 */
	static final String INSERT_EXCEPTION = "INSERT OR IGNORE INTO sent_exceptions (exception_key) VALUES (?)";
	static final String DELETE_EXCEPTION_BY_KEY = "DELETE FROM exceptions WHERE _id = ?";
	/**
	 * Pages by _id: the second parameter is the page size, the third the number of rows to skip.
	 */
	static final String SELECT_EXCEPTIONS = "SELECT _id, name, message, class_name, tag, timestamp FROM exceptions WHERE tag = ? ORDER BY _id LIMIT ? OFFSET ?";
	/**
	 * Uses IS NULL because class_name = NULL never matches.
	 */
	static final String EXCEPTION_EXISTS_WITHOUT_CLASS = "SELECT _id FROM exceptions WHERE name = ? AND class_name IS NULL AND tag = ?";
	static final String EXCEPTION_EXISTS_WITH_CLASS = "SELECT _id FROM exceptions WHERE name = ? AND class_name = ? AND tag = ?";

	// ---- screens, sessions, taps, custom and billing events

	static final String INSERT_SCREEN_EVENT = "INSERT INTO screen_events (class_name, session_id, start_time, end_time, duration, counter, detail, config_value, event_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * ?1 fills both end_time and the duration. Example: start 1000 and end 4000 store a duration
	 * of 3000. Only rows stored with end_time 0 are closed, so a closed row is never overwritten.
	 */
	static final String CLOSE_SCREEN_EVENT = "UPDATE screen_events SET end_time = ?1, duration = ?1 - start_time WHERE event_key = ?2 AND session_id = ?3 AND end_time = 0";
	static final String SELECT_SCREEN_EVENTS = "SELECT class_name, start_time, end_time FROM screen_events";
	/**
	 * Includes open screens and screens that ended at or after the given time, oldest first.
	 */
	static final String SELECT_SCREEN_EVENTS_SINCE = "SELECT class_name, start_time, end_time, event_key FROM screen_events WHERE session_id = ? AND (end_time = 0 OR end_time >= ?) ORDER BY start_time";
	/**
	 * Replacing an existing id resets its end_time to 0.
	 */
	static final String INSERT_SESSION = "INSERT OR REPLACE INTO sessions (session_id, start_time, end_time) VALUES (?, ?, 0)";
	static final String END_SESSION = "UPDATE sessions SET end_time = ? WHERE session_id = ?";
	/**
	 * Counts the current session too, once it is inserted.
	 */
	static final String COUNT_SESSIONS = "SELECT COUNT(*) FROM sessions";
	/**
	 * Leaves out the given session; the most recent other session by start time is returned.
	 */
	static final String SELECT_LAST_SESSION = "SELECT start_time, end_time FROM sessions WHERE session_id <> ? ORDER BY start_time DESC LIMIT 1";
	static final String INSERT_TAP = "INSERT INTO taps (session_id, page, object_name, time) VALUES (?, ?, ?, ?)";
	static final String SELECT_TAPS = "SELECT page, object_name FROM taps";
	static final String INSERT_CUSTOM_EVENT = "INSERT INTO custom_events (session_id, page, name, result, time) VALUES (?, ?, ?, ?, ?)";
	static final String COUNT_CUSTOM_EVENTS_BY_NAME = "SELECT COUNT(*) FROM custom_events WHERE name = ?";
	static final String INSERT_BILLING_EVENT = "INSERT INTO billing_events (session_id, time, product_id, original_json, signature, purchase_time, purchase_state) VALUES (?, ?, ?, ?, ?, ?, ?)";

	// ---- reports waiting to be sent

	static final String INSERT_REPORT = "INSERT INTO reports (body) VALUES (?)";
	/**
	 * At most 100 reports per send, oldest first.
	 */
	static final String SELECT_REPORTS = "SELECT _id, body FROM reports ORDER BY _id LIMIT 100";
	static final String DELETE_REPORTS_UP_TO = "DELETE FROM reports WHERE _id <= ?";
}
