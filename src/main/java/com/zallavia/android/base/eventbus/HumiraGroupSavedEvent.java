/*
 * Carries an ok flag and a ScheduleGroup, both assigned directly as fields.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.ScheduleGroup;

public class HumiraGroupSavedEvent {
	public boolean isOk;
	public ScheduleGroup group;	
}
