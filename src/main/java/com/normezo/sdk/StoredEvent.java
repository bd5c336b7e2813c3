/*
 * Keeps a stored row per event type in the local SQLite database and mirrors that row in memory.
 * recordEvent looks up the type's row with findByType, either inserts a new row or overwrites the
 * existing one, then sends an EventReport. updateResult later writes the outcome of that event;
 * for a displayed result it also calls markDisplayed to maintain a count row for the event's start
 * time. Every read goes through fromCursor, which rebuilds objects column by column, and the
 * setters are private, so only this class changes a loaded object.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

final class StoredEvent {
	private long sequence;
	private long startTime;
	private long delay;
	private long rowId;
	private long elapsed;
	private long[] relatedIds;

	private boolean sent;

	private String detail;
	private String deviceId;
	private String extra;

	private NormeZoAdvancedListener.NormeZoEventTypes eventType;
	private NormeZoAdvancedListener.NormeZoEventResult eventResult;
	private NormeZoAdvancedListener.NormeZoEventSubResult subResult;
	private ClassInfo page;

	/**
	 * Starts with result and sub-result NONE and with zero ids and durations. The start time and
	 * device id keep their defaults until fillFields or fromCursor sets them.
	 */
	StoredEvent(final NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		this.eventType = eventType;
		rowId = 0;
		eventResult = NormeZoAdvancedListener.NormeZoEventResult.NONE;
		page = null;
		delay = 0;
		elapsed = 0;
		detail = null;
		sent = false;
		extra = null;
		subResult = NormeZoAdvancedListener.NormeZoEventSubResult.NONE;
		sequence = 0;
		relatedIds = null;
	}

	/**
	 * Errors anywhere in the try block, including database failures, are logged under the event
	 * type's name and not rethrown. The report is sent in both the insert and update branches,
	 * always with result NONE.
	 */
	static void recordEvent(NormeZoAdvancedListener.NormeZoEventTypes eventType, String deviceId, long startTime, ClassInfo pageName, long elapsed, boolean sent,
		String extra, long sequence, long[] relatedIds) {
		try {

			final StoredEvent oldEvent = findByType(eventType);

			if (oldEvent == null) {
				final StoredEvent event = new StoredEvent(eventType);
				event.fillFields(deviceId, startTime, pageName, elapsed, sent, extra, sequence, relatedIds);
				// Only a new row gets a detail from createDetail. An existing row keeps the detail
				// it was loaded with, because fillFields does not touch it.
				event.setDetail(NormeZoUtils.createDetail());
				event.insertRecord();
			} else {
				oldEvent.fillFields(deviceId, startTime, pageName, elapsed, sent, extra, sequence, relatedIds);
				oldEvent.updateRecord();
			}

			new EventReport(deviceId, startTime, (byte) 1, NormeZoAdvancedListener.NormeZoEventResult.NONE.getId()).report();
		} catch (Throwable e) {
			ErrorLogger.logEventError(eventType.name(), e);
		}
	}

	/**
	 * Every record resets result and sub-result to NONE and delay to 0, and draws a fresh row id.
	 * Re-recording an existing type therefore also discards its previous outcome.
	 */
	private void fillFields(String deviceId, long startTime, ClassInfo lastPage, long elapsed, boolean sent, String extra, long sequence, long[] relatedIds) {
		setStartTime(startTime);
		setEventResult(NormeZoAdvancedListener.NormeZoEventResult.NONE);
		setPage(lastPage);
		setDelay(0);
		setElapsed(elapsed);
		setSent(sent);
		setExtra(extra);
		setSubResult(NormeZoAdvancedListener.NormeZoEventSubResult.NONE);
		setRowId(NormeZoUtils.newRowId());
		setDeviceId(deviceId);
		setSequence(sequence);
		setRelatedIds(relatedIds);
	}

	/**
	 * Binds fourteen parameters in this order: type, row id, start time, device id, result, page
	 * name, delay, elapsed, detail, sent flag, extra, sub-result, sequence and related ids. A
	 * failure is logged rather than thrown, and the statement is closed in every case.
	 */
	private void insertRecord() {
		SQLiteStatement statement = null;

		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.SQL_INSERT_EVENT);

			statement.bindLong(1, eventType.getId());
			statement.bindLong(2, rowId);
			statement.bindLong(3, startTime);
			// Android's bindString throws IllegalArgumentException for null. A null device id or
			// detail therefore ends in the catch before the insert runs.
			statement.bindString(4, deviceId);
			statement.bindLong(5, eventResult.getId());

			if (page != null && page.getName() != null) {
				statement.bindString(6, page.getName());
			} else {
				statement.bindNull(6);
			}

			statement.bindLong(7, delay);
			statement.bindLong(8, elapsed);
			statement.bindString(9, detail);
			statement.bindLong(10, NormeZoUtils.booleanToLong(sent));
			if (extra == null) {
				statement.bindNull(11);
			} else {
				statement.bindString(11, extra);
			}
			statement.bindLong(12, subResult.getId());
			statement.bindLong(13, sequence);

			// Related ids are stored as a comma-separated string: {3, 7} becomes "3,7," and then
			// "3,7" once the trailing comma is removed. Null or empty arrays are stored as NULL,
			// which also keeps deleteCharAt from running on an empty builder.
			if (relatedIds == null || relatedIds.length == 0) {
				statement.bindNull(14);
			} else {
				StringBuilder builder = new StringBuilder();
				for (long id : relatedIds) {
					builder.append(id).append(",");
				}
				builder.deleteCharAt(builder.length() - 1);
				statement.bindString(14, builder.toString());
			}

			LocalDatabase.getInstance().executeInsertStatement(statement);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
	}

	/**
	 * Binds the same values as insertRecord, each shifted down by one position, with the type id
	 * moved to the last parameter, 14, after the thirteen column values.
	 */
	private void updateRecord() {
		SQLiteStatement statement = null;

		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.SQL_UPDATE_EVENT);

			statement.bindLong(1, rowId);
			statement.bindLong(2, startTime);
			statement.bindString(3, deviceId);
			statement.bindLong(4, eventResult.getId());

			if (page != null && page.getName() != null) {
				statement.bindString(5, page.getName());
			} else {
				statement.bindNull(5);
			}

			statement.bindLong(6, delay);
			statement.bindLong(7, elapsed);
			statement.bindString(8, detail);
			statement.bindLong(9, NormeZoUtils.booleanToLong(sent));
			if (extra == null) {
				statement.bindNull(10);
			} else {
				statement.bindString(10, extra);
			}
			statement.bindLong(11, subResult.getId());
			statement.bindLong(12, sequence);

			if (relatedIds == null || relatedIds.length == 0) {
				statement.bindNull(13);
			} else {
				StringBuilder builder = new StringBuilder();
				for (long id : relatedIds) {
					builder.append(id).append(",");
				}
				builder.deleteCharAt(builder.length() - 1);
				statement.bindString(13, builder.toString());
			}

			statement.bindLong(14, eventType.getId());

			LocalDatabase.getInstance().executeStatementIndexed(statement, 1);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
	}

	/**
	 * Returns true when a row for the type exists and either its stored result differs from the
	 * new one or its device id differs from the current session id; otherwise nothing is written.
	 * A missing row is logged and returns false.
	 */
	static boolean updateResult(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final NormeZoAdvancedListener.NormeZoEventResult eventResult, final NormeZoAdvancedListener.NormeZoEventSubResult subResult) {
		SQLiteStatement statement = null;
		boolean finalResult = false;

		try {
			final StoredEvent event = findByType(eventType);

			if (event == null) {
				ErrorLogger.logEventError(eventType.name(), new Throwable());
			} else if (!event.eventResult.equals(eventResult) || !event.deviceId.equals(SdkCore.getInstance().getSessionId())) {
				// This is set before the write, so the method still returns true if the update,
				// markDisplayed or the report then throws.
				finalResult = true;
				statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.SQL_UPDATE_RESULT);

				statement.bindLong(1, eventResult.getId());
				statement.bindLong(2, NormeZoUtils.newRowId());
				if (subResult == null) {
					statement.bindLong(3, NormeZoAdvancedListener.NormeZoEventSubResult.NONE.getId());
				} else {
					statement.bindLong(3, subResult.getId());
				}
				statement.bindLong(4, eventType.getId());

				LocalDatabase.getInstance().executeStatementIndexed(statement, 1);

				// The loaded object's own fields are not updated. The report takes the loaded
				// object's device id and start time together with the new result.
				if (NormeZoAdvancedListener.NormeZoEventResult.DISPLAYED.equals(eventResult)) {
					event.markDisplayed();
				}

				new EventReport(event.deviceId, event.startTime, (byte) 1, eventResult.getId()).reportResult();
			}
		} catch (Throwable e) {
			ErrorLogger.logEventError(eventType.name(), e);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}

		return finalResult;
	}

	/**
	 * Returns null, not an empty array, when there are no rows. Query errors propagate, but the
	 * cursor is closed either way.
	 */
	static StoredEvent[] loadAll() {
		Cursor cursor = null;

		try {
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SQL_SELECT_ALL, null);
			return fromCursor(cursor);
		} finally {
			LocalDatabase.closeCursor(cursor);
		}
	}

	/**
	 * Returns the first row for the type, or null when there is none.
	 */
	static StoredEvent findByType(final NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		StoredEvent event = null;
		Cursor cursor = null;

		try {
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SQL_SELECT_BY_TYPE, new String[]{
				String.valueOf(eventType.getId())
			});
			final StoredEvent[] list = fromCursor(cursor);
			if (list != null && list.length > 0) {
				event = list[0];
			}
		} finally {
			LocalDatabase.closeCursor(cursor);
		}

		return event;
	}


	/**
	 * Reads column 0 and columns 2 through 14 by position, skipping column 1, so the select
	 * statements must return their columns in this order. Returns null for a null or empty cursor.
	 */
	private static StoredEvent[] fromCursor(Cursor cursor) {
		StoredEvent[] retValue = null;

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			retValue = new StoredEvent[cursor.getCount()];
			int index = 0;

			while (!cursor.isAfterLast()) {
				final StoredEvent storedEvent = new StoredEvent(NormeZoAdvancedListener.NormeZoEventTypes.getById(LocalDatabase.getIntColumn(cursor, 0)));
				storedEvent.setRowId(LocalDatabase.getLongColumn(cursor, 2));
				storedEvent.setStartTime(LocalDatabase.getLongColumn(cursor, 3));
				storedEvent.setDeviceId(LocalDatabase.getStringColumn(cursor, 4));
				storedEvent.setEventResult(NormeZoAdvancedListener.NormeZoEventResult.getById(LocalDatabase.getIntColumn(cursor, 5)));
				// A NULL page column stays a null page rather than becoming a ClassInfo.
				storedEvent.setPage(LocalDatabase.getStringColumn(cursor, 6) == null ? null : new ClassInfo(LocalDatabase.getStringColumn(cursor, 6)));
				storedEvent.setDelay(LocalDatabase.getLongColumn(cursor, 7));
				storedEvent.setElapsed(LocalDatabase.getLongColumn(cursor, 8));
				storedEvent.setDetail(LocalDatabase.getStringColumn(cursor, 9));
				storedEvent.setSent(LocalDatabase.getBooleanColumn(cursor, 10));
				storedEvent.setExtra(LocalDatabase.getStringColumn(cursor, 11));
				storedEvent.setSubResult(NormeZoAdvancedListener.NormeZoEventSubResult.getById(LocalDatabase.getIntColumn(cursor, 12)));
				storedEvent.setSequence(LocalDatabase.getLongColumn(cursor, 13));

				// Parses the related-id text back into longs, for example "3,7" into {3, 7}. An
				// empty string splits into one empty token and throws NumberFormatException. That
				// error, like any other parse error, is logged and leaves the ids null without
				// dropping the row.
				try {
					final String relatedString = LocalDatabase.getStringColumn(cursor, 14);
					if (relatedString != null) {
						final String[] relatedStrings = relatedString.split(",");

						if (relatedStrings != null && relatedStrings.length > 0) {
							final long[] relatedIds = new long[relatedStrings.length];

							for (int i = 0; i < relatedStrings.length; i++) {
								relatedIds[i] = Long.valueOf(relatedStrings[i]);
							}

							storedEvent.setRelatedIds(relatedIds);
						} else {
							storedEvent.setRelatedIds((long[]) null);
						}
					} else {
						storedEvent.setRelatedIds((long[]) null);
					}
				} catch (Throwable e) {
					ErrorLogger.logError(e);
					storedEvent.setRelatedIds((long[]) null);
				}

				retValue[index] = storedEvent;
				index++;
				cursor.moveToNext();
			}
		}

		return retValue;
	}

	/**
	 * Returns the first column of the first result row, or 0 when the query returns no rows.
	 */
	static long countByType(final NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		long retValue = 0;
		Cursor cursor = null;

		try {
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SQL_COUNT_BY_TYPE,
				new String[]{String.valueOf(eventType.getId())});

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				retValue = LocalDatabase.getLongColumn(cursor, 0);
			}
		} finally {
			LocalDatabase.closeCursor(cursor);
		}

		return retValue;
	}

	/**
	 * Works like countByType, with the start time as the query argument.
	 */
	static long countByTime(final long time) {
		long retValue = 0;
		Cursor cursor = null;

		try {
			cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.SQL_COUNT_BY_TIME,
				new String[]{String.valueOf(time)});

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				retValue = LocalDatabase.getLongColumn(cursor, 0);
			}
		} finally {
			LocalDatabase.closeCursor(cursor);
		}

		return retValue;
	}

	private void insertCountRow() {
		SQLiteStatement statement = null;

		try {
			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.SQL_INSERT_COUNT_ROW);

			statement.bindLong(1, eventType.getId());
			statement.bindLong(2, startTime);

			LocalDatabase.getInstance().executeInsertStatement(statement);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
	}

	/**
	 * Checks countByTime first and inserts a count row for this start time only when none exists.
	 * That row is then in place before the mark statement, bound with the same start time, runs.
	 * Errors are logged.
	 */
	void markDisplayed() {
		SQLiteStatement statement = null;

		try {
			if (countByTime(startTime) == 0) {
				insertCountRow();
			}

			statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.SQL_MARK_DISPLAYED);

			statement.bindLong(1, startTime);
			LocalDatabase.getInstance().executeStatementIndexed(statement, 1);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		} finally {
			LocalDatabase.getInstance().closeStatement(statement);
		}
	}

	private void setSent(boolean sent) {
		this.sent = sent;
	}

	boolean getSent() {
		return sent;
	}

	private void setRowId(long rowId) {
		this.rowId = rowId;
	}

	private void setEventResult(NormeZoAdvancedListener.NormeZoEventResult eventResult) {
		this.eventResult = eventResult;
	}

	long getStartTime() {
		return startTime;
	}

	private void setDelay(long delay) {
		this.delay = delay;
	}

	String getDeviceId() {
		return deviceId;
	}

	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	long getDelay() {
		return delay;
	}

	private void setDetail(String detail) {
		this.detail = detail;
	}

	String getDetail() {
		return detail;
	}

	String getExtra() {
		return extra;
	}

	private void setExtra(String extra) {
		this.extra = extra;
	}

	NormeZoAdvancedListener.NormeZoEventSubResult getSubResult() {
		return subResult;
	}

	private void setSubResult(NormeZoAdvancedListener.NormeZoEventSubResult subResult) {
		this.subResult = subResult;
	}

	private void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	ClassInfo getPage() {
		return page;
	}

	private void setPage(ClassInfo page) {
		this.page = page;
	}

	NormeZoAdvancedListener.NormeZoEventTypes getEventType() {
		return eventType;
	}

	long getRowId() {
		return rowId;
	}

	NormeZoAdvancedListener.NormeZoEventResult getEventResult() {
		return eventResult;
	}

	long getElapsed() {
		return elapsed;
	}

	long getSequence() {
		return sequence;
	}

	private void setSequence(long sequence) {
		this.sequence = sequence;
	}

	long[] getRelatedIds() {
		return relatedIds;
	}

	private void setRelatedIds(long[] relatedIds) {
		this.relatedIds = relatedIds;
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
