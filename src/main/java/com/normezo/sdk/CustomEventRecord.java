package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;

/**
 * A custom event the app reported, with the screen it came from and its result (0 when none).
 */
final class CustomEventRecord implements Bindable {

	static final byte TYPE = 11;

	private final ClassInfo page;
	private final long time;
	private final String name;
	private final NormeZoCustomEventResult result;
	private String sessionId;

	CustomEventRecord(ClassInfo page, long time, String name) {
		this(page, time, name, null);
	}

	CustomEventRecord(ClassInfo page, long time, String name, NormeZoCustomEventResult result) {
		this.page = page;
		this.time = time;
		this.name = name;
		this.result = result;
	}

	@Override
	public void setValue(String value) {
		sessionId = value;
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
		statement.bindString(3, name);
		statement.bindLong(4, result == null ? 0 : result.getId());
		statement.bindLong(5, time);
		return true;
	}

	@Override
	public boolean isReady() {
		return name != null && page != null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
