/*
 * Pairs a success flag with a ScheduleGroup; both are public fields set by the constructor.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.ScheduleGroup;

public class GroupSavedEvent {
	public boolean successs;
	public ScheduleGroup group;
	
	public GroupSavedEvent(boolean success, ScheduleGroup group) {
		successs = success;
		this.group = group;
	}
	
}
