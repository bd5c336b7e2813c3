package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * A record that EventStorage writes: the type picks the SQL, setValue gives it the session id,
 * bindTo fills the statement. An empty record changes rows (UPDATE) instead of adding one.
 */
interface Bindable {
	void setValue(String value);
	void reset();
	byte getType();
	boolean bindTo(SQLiteStatement statement);
	boolean isReady();
	boolean isEmpty();
}
