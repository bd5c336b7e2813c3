/*
 * Predefined entry whose configuration depends on the stored boolean preference
 * PREF_KEY_HUMIRA_USER_FLAG. isConfigAvailable and handleConfiguration both read it, and the
 * Humira wizard opens only when it is true. setGroupDefaults adds nothing to the base behavior.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;

import com.zallavia.android.base.activities.MedsActivity;
import com.zallavia.android.base.helpers.Config;

public class PreDefinedMedHumira extends PreDefinedMedBase {
	public PreDefinedMedHumira(String nameSrc, String shapeSrc, String colorSrc) {
		this.name = nameSrc;
		this.shape = shapeSrc;
		this.color = colorSrc;
		shortDescriptionResId = -1;
		
	
	}

	public boolean isConfigAvailable (Context context) {
		boolean isHumira = Config.loadBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", context);
		boolean ret = isHumira && super.isConfigAvailable(context);
		return  ret;
	}
	
	@Override
	public void handleConfiguration(MedsActivity activity, ScheduleGroup group) {
		// Checked again here, so the wizard stays closed when the flag is false, even if this is
		// called without isConfigAvailable.
		if (Config.loadBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", activity))
			activity.launchHumiraWizard();

	}

	public ScheduleGroup setGroupDefaults (ScheduleGroup groupSrc) {
		ScheduleGroup ret = super.setGroupDefaults(groupSrc);

		return ret;
	}



}
