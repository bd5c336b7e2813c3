/*
 * Fallback for names with no predefined entry: it carries only the name, offers no configuration
 * and does nothing when asked to configure.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;

import com.zallavia.android.base.activities.MedsActivity;

public class PreDefinedMedGeneric extends PreDefinedMedBase {

	public boolean isConfigAvailable (Context context) {
		// this module should never handle configuration!!!
		return false;
	}
	
	public PreDefinedMedGeneric(String nameSrc) {
		this.name = nameSrc;
		this.autoConfigureTextResId = -1;
		this.shortDescriptionResId = -1;
	}
	
	public void handleConfiguration(MedsActivity act, ScheduleGroup grp) {
		
	}


}
