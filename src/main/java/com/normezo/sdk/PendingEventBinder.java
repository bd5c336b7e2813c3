/*
 * Binds an EventRecord plus a string value to a prepared SQLite statement. Type 8 fills nine
 * parameters describing the full event row. Type 9 fills three parameters: updated time, event key
 * and value. Any other type binds nothing and still returns true.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

final class PendingEventBinder implements Bindable {

	private EventRecord event;

	private String value;

	private byte type;

	public PendingEventBinder(EventRecord event, byte type) {
		this.event=event;
		this.type=type;
	}

	/**
	 * The value must be set before bindTo, because it is bound as parameter 2 for type 8 and
	 * parameter 3 for type 9.
	 */
	@Override
	public void setValue(String value) {
		this.value=value;
	}

	@Override
	public void reset() {}

	@Override
	public byte getType() {
		return this.type;
	}

	@Override
	public boolean bindTo(SQLiteStatement state) {
		boolean ret=true;
		try {
			if(this.type==8) {
				// full row of the event
				state.bindString(1, event.getEventKind().getKey());
				state.bindString(2, value);
				state.bindLong(3, event.getCreatedTime());
				// Parameter 4 is always bound to 0 for a new row.
				state.bindLong(4, 0);
				state.bindLong(5, event.getDuration());
				state.bindLong(6, event.getCounter());
				if(event.getDetail()==null) {
					state.bindNull(7);
				} else {
					state.bindString(7, event.getDetail().getValue());
				}
				// The config value is stored as a long produced by ConfigValueParser.
				state.bindLong(8, ConfigValueParser.parse(event.getConfigValue()));
				state.bindString(9, event.getEventKey());
			} else if(this.type==9) {
				// columns identifying the stored event
				state.bindLong(1, this.event.getUpdatedTime());
				state.bindString(2, this.event.getEventKey());
				state.bindString(3, this.value);
			}
		} catch(Throwable e) {
			ErrorLogger.logException(e);
			ret=false;
		}
		return ret;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Only type 9 reports empty.
		return this.type==9;
	}

}
