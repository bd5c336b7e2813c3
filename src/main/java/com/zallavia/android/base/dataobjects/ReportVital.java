/*
 * One measurement type in a report: its name, its unit labels and its list of readings.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ReportVital {
	@Expose
	public String name;
	@Expose
	public List<String> units;
	@Expose
	public List<ReportVitalItem> items;
}
