package com.zallavia.android.base.dataobjects;

import com.google.gson.a.a_2;

import java.util.List;

/**
 * One reading. v holds a list of Float values, so a single reading can carry more than one number.
 */
public class ReportVitalItem {
	@a_2
	public long dt;
	@a_2
	public String note;
	@a_2
	public List<Float> v;
}
