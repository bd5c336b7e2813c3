package com.zallavia.android.base.dataobjects;

import com.google.gson.a.a_2;

import java.util.List;

/**
 * Report entry for one medication, holding its adherence records and reminder times.
 */
public class ReportGroup {
	
	@a_2
	public String name;
	@a_2
	public String color;
	@a_2
	public String color2;	
	@a_2
	public String dosage;
	@a_2
	public String shape;
	/**
	 * True or false as given, with no other meaning shown here.
	 */
	@a_2
	public boolean doctor;
	
	@a_2
	public String mt;
	
	@a_2
	public List<ReportMedItem> adherence;
	
	@a_2
    public List<ReportReminderItem> reminders;

}
