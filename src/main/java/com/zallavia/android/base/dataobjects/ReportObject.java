/*
 * The top-level report payload: user, time zone, the report range, and lists of vitals and
 * medications. Only groups lacks @Expose, so a Gson that honors @Expose leaves it out.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ReportObject {
	
	@Expose
	public int format;
	@Expose
	public String timeZone;
	@Expose
	public String userName;
	@Expose
	public int userId;
	@Expose
	public long reportStartDate;
	@Expose
	public long reportEndDate;
	
	@Expose
	public List<ReportVital> measurements;
	@Expose
	public List<ReportGroup> medications;
	
	public List<ScheduleGroup> groups;
}
