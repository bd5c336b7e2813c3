package com.zallavia.android.base.dataobjects;

import com.google.gson.a.a_2;

import java.util.List;

/**
 * The top-level report payload.
 */
public class ReportObject {
	
	@a_2
	public int format;
	@a_2
	public String timeZone;
	@a_2
	public String userName;
	@a_2
	public int userId;
	@a_2
	public long reportStartDate;
	@a_2
	public long reportEndDate;
	
	@a_2
	public List<ReportVital> measurements;
	@a_2
	public List<ReportGroup> medications;
	
	public List<ScheduleGroup> groups;
}
