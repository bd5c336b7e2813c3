/*
 * One reading inside ReportVital.items: a time, a note and a list of float values.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ReportVitalItem {
	@Expose
	public long dt;
	@Expose
	public String note;
	@Expose
	public List<Float> v;
}
