/*
 * One entry in ReportGroup.reminders, pairing an hour value with a float quantity.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.Expose;

public class ReportReminderItem {
	
	@Expose
	public long h;// hour
	@Expose
	public float q;// quantity

}
