/*
 * Predefined entry with a fixed puregon shape and white color; it reports silent
 * auto-configuration and does nothing when asked to configure.
 */
package com.zallavia.android.base.dataobjects;

import com.zallavia.android.base.activities.MedsActivity;

public class PreDefinedMedPuregon extends PreDefinedMedBase {
	public PreDefinedMedPuregon(String nameSrc) {
		
		this.name = nameSrc;
		this.shape = "puregon";
		this.color = "white";
	}

	@Override
	public boolean isSilentAutoConfigure() {
		return true;
	}

	@Override
	public void handleConfiguration(MedsActivity act, ScheduleGroup grp) {
		
	}
	
}
