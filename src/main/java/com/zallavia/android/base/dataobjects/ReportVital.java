package com.zallavia.android.base.dataobjects;

import com.google.gson.a.a_2;

import java.util.List;

/**
 * One named measurement series with its units and readings.
 */
public class ReportVital {
	@a_2
	public String name;
	@a_2
	public List<String> units;
	@a_2
	public List<ReportVitalItem> items;
}
