/*
 * Adds a pill cycle to a predefined medicine. The constructor stores pill days, break days and a
 * placebo flag along with shape, color and two string resources. setGroupDefaults attaches these
 * to the group as cycle data after the base defaults are copied. Configuration is offered only
 * when pill days are positive and the base check also passes, and it opens the birth control
 * screen.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;

import com.zallavia.android.base.activities.MedsActivity;
import com.zallavia.android.pain.R;

public class PreDefinedMedBirthControl extends PreDefinedMedBase {
	private int cyclePillDays;
	private int cycleBreakDays;
	private boolean cycleShowPlacebo;
	
	public PreDefinedMedBirthControl (String nameSrc, String shapeSrc, String colorSrc, int cyclePillDaysSrc, int cycleBreakDaysSrc, 
			boolean cycleShowPlaceboSrc) {
		super();
		this.name = nameSrc;
		this.shape = shapeSrc;
		this.color = colorSrc;
		this.cyclePillDays = cyclePillDaysSrc;
		this.cycleBreakDays = cycleBreakDaysSrc;
		this.cycleShowPlacebo = cycleShowPlaceboSrc;
		this.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		this.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
	}
	 
	public boolean isConfigAvailable (Context context) {
		boolean isCycleMeds = cyclePillDays > 0;
		boolean ret = isCycleMeds && super.isConfigAvailable(context);
		return  ret;
	}
	
	@Override
	public void handleConfiguration(MedsActivity activity, ScheduleGroup group) {
			activity.launchBirthControlConfig();
	}
	
	@Override
	public ScheduleGroup setGroupDefaults(ScheduleGroup groupSrc) {
		ScheduleGroup ret = super.setGroupDefaults(groupSrc);
		// The cycle is anchored to whatever start date the group holds when this runs.
		ret.setCycleDataResetSchedule(new ScheduleGroup.CycleData(ret.getStartDate(), this.cyclePillDays, this.cycleBreakDays, this.cycleShowPlacebo));
		return ret;
	}

}
