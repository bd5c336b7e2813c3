/*
 * Stored record in the stock table, with a local id, a default stock count, the date of the next
 * stock reminder and the date of the last notification. It has only plain accessors and a short
 * toString.
 */
package com.zallavia.android.base.dataobjects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "stock")
public class Stock implements Serializable {
	/**
	 * Like ScheduleItem.id, an id set with setId is kept on insert. When id is 0, the database
	 * generates one.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	int id;
	@DatabaseField
	Date nextStockReminder;
	/**
	 * A primitive int, so it is 0 until it is set or loaded.
	 */
	@DatabaseField
	int defaultStock;
	
	@DatabaseField
	Date lastNotificationDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getNextStockReminder() {
		return nextStockReminder;
	}

	public int getDefaultStock() {
		return defaultStock;
	}

	public void setNextStockReminder(Date nextStockReminder) {
		this.nextStockReminder = nextStockReminder;
	}

	public void setDefaultStock(int defaultStock) {
		this.defaultStock = defaultStock;
	}

	public Date getLastNotificationDate() {
		return lastNotificationDate;
	}

	public void setLastNotificationDate(Date lastNotificationDate) {
		this.lastNotificationDate = lastNotificationDate;
	}
	
	@Override
	public String toString() {
		// Concatenates the reminder date and defaultStock with no separator between them. A null
		// date prints as null. Example: nextStock: nulldefaultStock: 30.
		return "nextStock: "+nextStockReminder+"defaultStock: "+defaultStock;
	}
}
