package com.zallavia.android.base.dataobjects;

import com.google.gson.a.a_2;

/**
 * One dose record in a report. dt is a date-time as a long, and st is an int status.
 */
public class ReportMedItem {
	
	@a_2
	public long dt;// date time
	@a_2
	public int st;// status
	@a_2
	public String notes;
	@a_2
    public Float q;// quantity

}
