package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * An in-app purchase the app reported. Purchase states are Google Play's: 0 purchased,
 * 1 canceled, 2 refunded.
 */
final class BillingEvent implements Bindable {

	static final byte TYPE = 12;

	private final long time;
	private final String productId;
	private final String originalJson;
	private final String signature;
	private final long purchaseTime;
	private final int purchaseState;
	private String sessionId;

	BillingEvent(long time, String productId, String originalJson, String signature, long purchaseTime, int purchaseState) {
		this.time = time;
		this.productId = productId;
		this.originalJson = originalJson;
		this.signature = signature;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
	}

	static boolean isValidPurchaseState(int state) {
		return state >= 0 && state <= 2;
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
		bindText(statement, 1, sessionId);
		statement.bindLong(2, time);
		bindText(statement, 3, productId);
		bindText(statement, 4, originalJson);
		bindText(statement, 5, signature);
		statement.bindLong(6, purchaseTime);
		statement.bindLong(7, purchaseState);
		return true;
	}

	private static void bindText(SQLiteStatement statement, int index, String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}

	@Override
	public boolean isReady() {
		return productId != null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
