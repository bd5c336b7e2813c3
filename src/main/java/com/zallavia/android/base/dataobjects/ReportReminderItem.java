package com.zallavia.android.base.dataobjects;

import com.google.gson.a.a_2;

/**
 * One reminder entry, pairing the long h with the quantity q.
 */
public class ReportReminderItem {
	
	@a_2
	public long h;// hour
	@a_2
	public float q;// quantity

}
