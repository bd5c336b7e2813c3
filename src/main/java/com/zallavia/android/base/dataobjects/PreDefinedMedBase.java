/*
 * Describes known medicines whose matched name brings preset defaults: shape and color, dose,
 * times a day, a food instruction and, in subclasses, a dedicated configuration step.
 * interceptMedName normalizes a name and looks it up in the table that getPreDefinedMeds builds.
 * When the name is not found, it falls back to a generic entry that carries only the name. An
 * entry reports through isConfigAvailable whether it has anything to apply and copies its presets
 * into a ScheduleGroup with setGroupDefaults. handleConfiguration is where each subclass opens its
 * own screen or does nothing. Fields are public or protected, and subclass constructors set them
 * directly.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;
import android.text.TextUtils;

import com.zallavia.android.base.activities.MedsActivity;
import com.zallavia.android.base.helpers.GeneralHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PreDefinedMedBase implements Serializable {
	public String name;
	
	public String ndcCode;
	protected int foodInstrType;
	/**
	 * -1 means no description string; subclasses put a string resource id here.
	 */
	public int shortDescriptionResId = -1;
	public String shape;
	public String color;
	/**
	 * -1 means no prompt string; birth control and ring entries set one.
	 */
	public int autoConfigureTextResId = -1;
	/**
	 * Defaults to 1, so unless a subclass lowers it, setGroupDefaults passes it on and
	 * isConfigAvailable has at least one true term.
	 */
	protected int timesAday = 1;
	public String desc;
	public String extId;
	protected int doseType;
	public static final String NUVARING_MED_NAMES = "nuvaring \u05e0\u05d5\u05d1\u05e8\u05d9\u05e0\u05d2 \u041d\u043e\u0432\u0430\u0420\u0438\u043d\u0433 \u0646\u0648\u0641\u0627 \u0631\u064a\u0646 \u062c";
	/**
	 * Cycle lengths passed to every NuvaRing entry in getPreDefinedMeds: 21 pill days and 7 break
	 * days.
	 */
	public static final int NUVARING_CYCLE_PILL_DAYS = 21;
	public static final int NUVARING_CYCLE_BREAK_DAYS = 7;
	protected float doseVal; 
	
	
	
	public float getDoseVal() {
		return doseVal;
	}

	public int getDoseType() {
		return doseType;
	}

	// config is available if any of the defaults is set
	public boolean isConfigAvailable (Context context) {
		// Each term mirrors a condition in setGroupDefaults, so a true result means at least one
		// preset would be copied.
		boolean hasShapeColor =	 !TextUtils.isEmpty(shape) && !TextUtils.isEmpty(color);
		// Both value and type must be positive; Medicine.TYPE_PILL is 0, so a dose with the pill
		// type does not count here.
		boolean hasDose = doseVal > 0 && doseType > 0;
		boolean hasFood = foodInstrType > 0;
		boolean hasXperDay = timesAday > 0;
		return hasShapeColor || hasDose || hasFood || hasXperDay;
	}

	/**
	 * PreDefinedMedPuregon overrides this to return true.
	 */
	public boolean isSilentAutoConfigure () {
		return false;
	}
	
	/**
	 * Writes into groupSrc itself and returns that same object, so the caller's group changes even
	 * if the return value is ignored. Each preset is copied only when set: the name if not empty,
	 * shape and color only as a pair, dose value and type only as a pair.
	 */
	public ScheduleGroup setGroupDefaults (ScheduleGroup groupSrc) {
		ScheduleGroup ret = groupSrc;
		if (!TextUtils.isEmpty(name)) {
			ret.getMedicine().setName(name);
		}
		if (!TextUtils.isEmpty(shape) && !TextUtils.isEmpty(color)) {
			ret.getMedicine().setShape(shape);
			ret.getMedicine().setColor(color);
		}
		if (doseVal > 0 && doseType > 0) {
			ret.setDose(doseVal);
			ret.setType(doseType);
		}
		if (timesAday > 0) {
			// Called with the count and the group itself; with the default of 1 this runs for
			// every entry unless a subclass changes timesAday.
			GeneralHelper.generateTimeQuantString(timesAday, ret);
		}
		// foodInstrType starts at 0, so this branch runs only when a subclass sets a type.
		if (foodInstrType > 0) {
			ret.setFoodInstructions(foodInstrType);
		}
			
		return ret;
	}

	public String getName() {
		return name;
	}
	
	public abstract void handleConfiguration(MedsActivity activity, ScheduleGroup group);
	
	/**
	 * Returns null for null or empty input; otherwise an unknown name yields a new
	 * PreDefinedMedGeneric holding the name exactly as passed in. Example: " Yaz " is lower-cased
	 * to " yaz ", trimmed to "yaz", and finds the birth control entry with 24 pill days and 4
	 * break days.
	 */
	public static PreDefinedMedBase interceptMedName(String medName) {
		PreDefinedMedBase ret;
		if (TextUtils.isEmpty(medName)) ret = null;
		else {
			// The whole table is rebuilt for this lookup, so every call returns a newly built
			// object.
			ret = PreDefinedMedBase.getPreDefinedMeds().get(medName.toLowerCase(Locale.US).trim());
			if(ret == null) ret = new PreDefinedMedGeneric(medName);
		}
		return ret;
	}

	
	
	/**
	 * A new map is built on every call. A later put with the same key replaces the earlier one.
	 * Latin and Cyrillic names are keyed in Locale.US lowercase, and other scripts are keyed
	 * exactly as written.
	 */
	public static Map<String, PreDefinedMedBase> getPreDefinedMeds() {
		Map<String, PreDefinedMedBase> ret = new HashMap<String, PreDefinedMedBase>();
		
		// Arguments are name, shape, color, pill days, break days and the placebo flag; 21 and 7
		// is the most common pair.
		PreDefinedMedBase medTmpAllese = new PreDefinedMedBirthControl("Allese", "circle", "purple1", 21, 7, true);
		ret.put(medTmpAllese.name.toLowerCase(Locale.US), medTmpAllese);
		
		PreDefinedMedBase medTmpAvianeEnpresse = new PreDefinedMedBirthControl("Aviane Enpresse", "circle", "red1", 21, 7, true);
		ret.put(medTmpAvianeEnpresse.name.toLowerCase(Locale.US), medTmpAvianeEnpresse);
		
		PreDefinedMedBase medTmpArnelle = new PreDefinedMedBirthControl("Arnelle", "circle", "brown1", 21, 7, true);
		ret.put(medTmpArnelle.name.toLowerCase(Locale.US), medTmpArnelle);
		
		PreDefinedMedBase medTmpApril = new PreDefinedMedBirthControl("April", "circle", "red2", 21, 7, true);
		ret.put(medTmpApril.name.toLowerCase(Locale.US), medTmpApril);
		
		PreDefinedMedBase medTmpYaz = new PreDefinedMedBirthControl("Yaz", "circle", "salmon1", 24, 4, true);
		ret.put(medTmpYaz.name.toLowerCase(Locale.US), medTmpYaz);
		
		PreDefinedMedBase medTmpMercilon = new PreDefinedMedBirthControl("Mercilon", "circle", "white", 21, 7, true);
		ret.put(medTmpMercilon.name.toLowerCase(Locale.US), medTmpMercilon);
		// hebrew
		PreDefinedMedBase medTmpMerzylon = new PreDefinedMedBirthControl("\u05de\u05e8\u05e1\u05d9\u05dc\u05d5\u05df", "circle", "white", 21, 7, true);
		// Keyed as written, so a lookup matches only when Locale.US lower-casing leaves the
		// input's characters unchanged.
		ret.put(medTmpMerzylon.name, medTmpMerzylon);
		// russian
		PreDefinedMedBase medTmpMersylon = new PreDefinedMedBirthControl("\u041c\u0435\u0440\u0441\u0438\u043b\u043e\u043d", "circle", "white", 21, 7, true);
		ret.put(medTmpMersylon.name.toLowerCase(Locale.US), medTmpMersylon);
		// arabic
		PreDefinedMedBase medTmpMersylowan = new PreDefinedMedBirthControl("\u0645\u064a\u0631\u0633\u064a\u0644\u0648\u0646", "circle", "white", 21, 7, true);
		ret.put(medTmpMersylowan.name, medTmpMersylowan);
		
		PreDefinedMedBase medTmpLessina = new PreDefinedMedBirthControl("Lessina", "circle", "red3", 21, 7, true);
		ret.put(medTmpLessina.name.toLowerCase(Locale.US), medTmpLessina);
		
		// 84 pill days plus 7 break days gives a 91-day cycle, against 28 days for the 21 and 7
		// entries.
		PreDefinedMedBase medTmpJolessa = new PreDefinedMedBirthControl("Jolessa", "circle",  "red2", 84, 7, true);
		ret.put(medTmpJolessa.name.toLowerCase(Locale.US), medTmpJolessa);
		
		
		PreDefinedMedBase medTmpEstrostep = new PreDefinedMedBirthControl("Estrostep", "circle", "white", 21, 7, true);
		ret.put(medTmpEstrostep.name.toLowerCase(Locale.US), medTmpEstrostep);
		
		PreDefinedMedBase medTmpYasmin = new PreDefinedMedBirthControl("Yasmin", "circle", "purple1", 24, 4, true);
		ret.put(medTmpYasmin.name.toLowerCase(Locale.US), medTmpYasmin);
		
		PreDefinedMedBase medTmpSeasonique = new PreDefinedMedBirthControl("Seasonique", "circle", "green1", 24, 4, true);
		ret.put(medTmpSeasonique.name.toLowerCase(Locale.US), medTmpSeasonique);
		
		PreDefinedMedBase medTmpSeasonale = new PreDefinedMedBirthControl("Seasonale", "circle", "red1", 84, 7, true);
		ret.put(medTmpSeasonale.name.toLowerCase(Locale.US), medTmpSeasonale);
		
		PreDefinedMedBase medTmpQuasensee = new PreDefinedMedBirthControl("Quasense", "circle", "white", 84, 7, true);
		ret.put(medTmpQuasensee.name.toLowerCase(Locale.US), medTmpQuasensee);
		
		PreDefinedMedBase medTmpOrthNovum = new PreDefinedMedBirthControl("Ortho-Novum", "circle", "green2", 21, 7, true);
		ret.put(medTmpOrthNovum.name.toLowerCase(Locale.US), medTmpOrthNovum);
		
		PreDefinedMedBase medTmpOrthoTriCyclan = new PreDefinedMedBirthControl("Ortho Tri-Cyclen", "circle", "white", 21, 7, true);
		ret.put(medTmpOrthoTriCyclan.name.toLowerCase(Locale.US), medTmpOrthoTriCyclan);
		
		PreDefinedMedBase medTmpNordette = new PreDefinedMedBirthControl("Nordette", "circle", "yellow1", 21, 7, true);
		ret.put(medTmpNordette.name.toLowerCase(Locale.US), medTmpNordette);
		
		PreDefinedMedBase medTmpNatazia = new PreDefinedMedBirthControl("Natazia", "circle", "yellow1", 26, 2, true);
		ret.put(medTmpNatazia.name.toLowerCase(Locale.US), medTmpNatazia);
		
		PreDefinedMedBase medTmpLybrel = new PreDefinedMedBirthControl("Lybrel", "circle", "yellow1", 21, 7, true);
		ret.put(medTmpLybrel.name.toLowerCase(Locale.US), medTmpLybrel);
		
		PreDefinedMedBase medTmpLoestrin = new PreDefinedMedBirthControl("Loestrin", "circle", "white", 21, 7, true);
		ret.put(medTmpLoestrin.name.toLowerCase(Locale.US), medTmpLoestrin);
		
		PreDefinedMedBase medTmpZoely = new PreDefinedMedBirthControl("Zoely", "circle", "white", 24, 4, true);
		ret.put(medTmpZoely.name.toLowerCase(Locale.US), medTmpZoely);
		// hebrew
		PreDefinedMedBase medTmpZoely2 = new PreDefinedMedBirthControl("\u05d6\u05d5\u05d0\u05dc\u05d9", "circle", "white", 24, 4, true);
		ret.put(medTmpZoely2.name, medTmpZoely2);
		// russian
		PreDefinedMedBase medTmpZoely3 = new PreDefinedMedBirthControl("\u0417\u043e\u044d\u043b\u0438", "circle", "white", 24, 4, true);
		ret.put(medTmpZoely3.name.toLowerCase(Locale.US), medTmpZoely3);
		// arabic
		PreDefinedMedBase medTmpZoely4 = new PreDefinedMedBirthControl("\u0632\u0648\u064a\u0644\u064a", "circle", "white", 24, 4, true);
		ret.put(medTmpZoely4.name, medTmpZoely4);
		
		
		// Zero break days gives a 28-day cycle with no gap; isConfigAvailable still holds, because
		// only pill days must be positive.
		PreDefinedMedBase medTmpcerazette = new PreDefinedMedBirthControl("Cerazette", "circle", "white", 28, 0, true);
		ret.put(medTmpcerazette.name.toLowerCase(Locale.US), medTmpcerazette);
		// hebrew
		PreDefinedMedBase medTmpcerazette2 = new PreDefinedMedBirthControl("\u05e1\u05e8\u05d6\u05d8", "circle", "white", 28, 0, true);
		ret.put(medTmpcerazette2.name, medTmpcerazette2);
		// russian
		PreDefinedMedBase medTmpcerazette3 = new PreDefinedMedBirthControl("\u0421\u0435\u0440\u0430\u0437\u0435\u0442", "circle", "white", 28, 0, true);
		ret.put(medTmpcerazette3.name.toLowerCase(Locale.US), medTmpcerazette3);
		// arabic
		PreDefinedMedBase medTmpcerazette4 = new PreDefinedMedBirthControl("\u0633\u064a\u0631\u0632\u062a", "circle", "white", 28, 0, true);
		ret.put(medTmpcerazette4.name, medTmpcerazette4);
		
		// No cycle data here; whether configuration is offered depends on a stored preference
		// checked in PreDefinedMedHumira.
		PreDefinedMedBase medHumira = new PreDefinedMedHumira("Humira", "pen_injection", "white");
		ret.put(medHumira.name.toLowerCase(Locale.US), medHumira);
		PreDefinedMedBase medHumira2 = new PreDefinedMedHumira("\u05d9\u05d5\u05de\u05d9\u05e8\u05d4", "pen_injection", "white");
		ret.put(medHumira2.name, medHumira2);
		
		// cycleShowPlacebo is false for the ring entries, while every pill entry above passes
		// true.
		PreDefinedMedNuvaring medNuvaringEng = new PreDefinedMedNuvaring("NuvaRing", "nuvaring", "white", NUVARING_CYCLE_PILL_DAYS, NUVARING_CYCLE_BREAK_DAYS, false);
		ret.put(medNuvaringEng.name.toLowerCase(Locale.US), medNuvaringEng);
		PreDefinedMedNuvaring medNuvaringHeb = new PreDefinedMedNuvaring("\u05e0\u05d5\u05d1\u05e8\u05d9\u05e0\u05d2", "nuvaring", "white", NUVARING_CYCLE_PILL_DAYS, NUVARING_CYCLE_BREAK_DAYS, false);
		ret.put(medNuvaringHeb.name, medNuvaringHeb);
		PreDefinedMedNuvaring medNuvaringRu = new PreDefinedMedNuvaring("\u041d\u043e\u0432\u0430\u0420\u0438\u043d\u0433", "nuvaring", "white", NUVARING_CYCLE_PILL_DAYS, NUVARING_CYCLE_BREAK_DAYS, false);
		ret.put(medNuvaringRu.name.toLowerCase(Locale.US), medNuvaringRu);
		PreDefinedMedNuvaring medNuvaringAr = new PreDefinedMedNuvaring("\u0646\u0648\u0641\u0627 \u0631\u064a\u0646\u062c", "nuvaring", "white", NUVARING_CYCLE_PILL_DAYS, NUVARING_CYCLE_BREAK_DAYS, false);
		ret.put(medNuvaringAr.name, medNuvaringAr);
		
		// Takes only a name; its constructor fixes the shape and color.
		PreDefinedMedPuregon medPuregon = new PreDefinedMedPuregon("Puregon");
		ret.put(medPuregon.name.toLowerCase(Locale.US), medPuregon);
		PreDefinedMedPuregon medPuregon2 = new PreDefinedMedPuregon("\u05e4\u05d9\u05d5\u05e8\u05d9\u05d2\u05d5\u05df");
		ret.put(medPuregon2.name, medPuregon2);
		PreDefinedMedPuregon medPuregon3 = new PreDefinedMedPuregon("\u041f\u0443\u0440\u0435\u0433\u043e\u043d");
		ret.put(medPuregon3.name.toLowerCase(Locale.US), medPuregon3);
		// arabic
		PreDefinedMedPuregon medPuregon4 = new PreDefinedMedPuregon("\u0628\u064a\u0648\u0631\u064a\u062c\u0648\u0646");
		ret.put(medPuregon4.name, medPuregon4);

		
		return ret;
	}

	/**
	 * The shape checked is this entry's own, not one tied to colorName; a null or empty colorName
	 * skips the split and is returned as is.
	 */
	public String getFirstColor(String colorName){
		// a combined color is reduced to its first one, except for two-colored capsules
		if (!TextUtils.isEmpty(colorName) ){
			String []colorsArr = colorName.split("_");
			// Example: "red_white" stays whole when shape is "capsule" but becomes "red" for
			// "circle", and "red_white_blue" becomes "red" even for a capsule.
			if ( colorsArr != null && colorsArr.length == 2 && !TextUtils.isEmpty(shape) && shape.equals("capsule")){
				return colorName;
			} else {
				return colorsArr[0];
			}
		}
		
		return colorName;
		
	}
	
}
