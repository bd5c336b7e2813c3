/*
 * Birth control entry for the ring. It keeps the parent's cycle handling, swaps in ring-specific
 * description and prompt strings, and opens the NuvaRing configuration screen instead of the pill
 * one.
 */
package com.zallavia.android.base.dataobjects;

import com.zallavia.android.base.activities.MedsActivity;
import com.zallavia.android.pain.R;

public class PreDefinedMedNuvaring extends PreDefinedMedBirthControl {
	public PreDefinedMedNuvaring (String nameSrc, String shapeSrc, String colorSrc, int cyclePillDaysSrc, int cycleBreakDaysSrc, 
			boolean cycleShowPlaceboSrc) {
		super(nameSrc, shapeSrc, colorSrc, cyclePillDaysSrc, cycleBreakDaysSrc, cycleShowPlaceboSrc);
		this.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive_ring;
		this.autoConfigureTextResId = R.string.tap_to_configure_nuvaring;
		// Same as the base default of 1.
		this.timesAday = 1;
		
	}

	@Override
	public void handleConfiguration(MedsActivity activity, ScheduleGroup group) {
			activity.launchNuvaRingConfig();
	}
}
