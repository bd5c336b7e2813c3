/*
 * Serializable holder that ties a ScheduleGroup to an index, an hours string and two boolean
 * flags. It has no logic.
 */
package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

public class ScheduleGroupLine implements Serializable {

	public ScheduleGroup scheduleGroup;
	public int index;
	public String hours;
	public boolean changeTextColor;
	
	public boolean showError;
}
