/*
 * One medication entry of a report: display attributes plus lists of adherence and reminder items.
 * Every field carries @Expose, so a Gson that requires @Expose writes all of them.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ReportGroup {
	
	@Expose
	public String name;
	@Expose
	public String color;
	@Expose
	public String color2;	
	@Expose
	public String dosage;
	@Expose
	public String shape;
	@Expose
	public boolean doctor;
	
	@Expose
	public String mt;
	
	@Expose
	public List<ReportMedItem> adherence;
	
	@Expose
    public List<ReportReminderItem> reminders;

}
