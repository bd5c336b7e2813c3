/*
 * One adherence entry in ReportGroup.adherence. Gson uses the short field names as JSON keys, and
 * q is a boxed Float, so it may be null.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.Expose;

public class ReportMedItem {
	
	@Expose
	public long dt;// date time
	@Expose
	public int st;// status
	@Expose
	public String notes;
	@Expose
    public Float q;// quantity

}
