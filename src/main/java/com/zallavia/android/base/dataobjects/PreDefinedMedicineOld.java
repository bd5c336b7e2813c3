/*
 * Keeps a static table of preset medication records, keyed by lowercased name and filled once in
 * the class's static initializer, where each entry carries a shape, color, cycle lengths, daily
 * count and string resource ids for its description and configure prompt. interceptMedName turns a
 * typed name into a record: it lowercases and trims the text, returns the matching preset if there
 * is one, and otherwise builds a bare record that carries only the name. isConfigAvailable then
 * reports whether a record holds any preset detail worth applying, gated for isHumira entries by a
 * stored preference. Presets handed out are the very objects kept in the table, so every caller
 * shares them.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;
import android.text.TextUtils;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every field is public and mutable, so callers can change a record in place, including a shared
 * preset taken from TEMP_MEDS.
 */
@Deprecated
public class PreDefinedMedicineOld implements Serializable {

	public int serverMedId;
	/**
	 * Defaults to true, but the constructor always overwrites it with its argument, and every
	 * preset here passes true.
	 */
	public boolean isScheduled = true;
	public String shape;
	public String color;
	/**
	 * Numeric fields at -1 mean unset; isConfigAvailable counts them only when above zero, so 0
	 * also reads as unset for dose, food instruction and daily count. No preset here sets
	 * doseValue, doseType or foodInstrType, so they matter only when a caller sets them.
	 */
	public float doseValue = -1;
	public int doseType = -1;
	public int foodInstrType = -1;
	/**
	 * cyclePillDays is the active phase and cycleBreakDays the break that follows; 21 and 7 give a
	 * 28-day cycle. Only cyclePillDays feeds isConfigAvailable, so a preset with a break of 0 and
	 * 28 active days still counts.
	 */
	public int cyclePillDays= -1;
	public int cycleBreakDays= -1;
	public boolean cycleShowPlacebo;
	public String name;
	/**
	 * -1 means no short description; the Humira and Puregon presets set it to -1 explicitly.
	 */
	public int shortDescriptionResId = -1;
	public int timesAday = -1;
	public boolean isNuvaRing = false;
	public boolean isHumira = false;
	/**
	 * Presets that don't assign this (the Humira and Puregon entries) and records built for
	 * unknown names keep this generic configure prompt.
	 */
	public int autoConfigureTextResId = R.string.tap_to_configure_med;
	/**
	 * Set to true only by the Puregon presets.
	 */
	public boolean isSilentAutoConfigure = false;
	
	/**
	 * Shared by the four ring presets: 21 active days plus a 7-day break gives 28 days per cycle.
	 */
	public static final int NUVARING_CYCLE_PILL_DAYS = 21;
	public static final int NUVARING_CYCLE_BREAK_DAYS = 7;


	/**
	 * One string whose segments are joined by single spaces; only the first is written as plain
	 * text, the rest as escapes, and the last segment holds spaces of its own, so splitting on
	 * spaces yields more pieces than segments.
	 */
	public static final String NUVARING_MED_NAMES = "nuvaring " + "\u05e0\u05d5\u05d1\u05e8\u05d9\u05e0\u05d2" + " " + "\u041d\u043e\u0432\u0430\u0420\u0438\u043d\u0433" + " " + "\u0646\u0648\u0641\u0627 \u0631\u064a\u0646 \u062c";
	/**
	 * Filled only during class initialization; keys are names lowercased with Locale.US, and a
	 * later put with an equal key would replace the earlier record. Values are the live objects
	 * that interceptMedName returns.
	 */
	public static final Map<String, PreDefinedMedicineOld> TEMP_MEDS = new HashMap<String, PreDefinedMedicineOld>();
	static{
		//pills
		//EN
		PreDefinedMedicineOld temp = new PreDefinedMedicineOld("Allese", true);
		// Each entry follows the same steps: construct it with its name and scheduled flag, set
		// its fields, then put it under its lowercased name.
		temp.shape = "circle";
		temp.color = "purple1";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		// Example: "Allese" is stored as "allese", so the input " ALLESE " reaches it once
		// interceptMedName lowercases and trims it.
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Aviane Enpresse", true);
		temp.shape = "circle";
		temp.color = "red1";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Arnelle", true);
		temp.shape = "circle";
		temp.color = "brown1";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("April", true);
		temp.shape = "circle";
		temp.color = "red2";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Yaz", true);
		temp.shape = "circle";
		temp.color = "salmon1";
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		// 24 active plus 4 break days, still a 28-day cycle.
		temp.cyclePillDays = 24;
		temp.cycleBreakDays = 4;
		temp.cycleShowPlacebo = true;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Mercilon", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		// Unlike most pill presets, no placebo days are shown during the break.
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);

        //HE
        temp = new PreDefinedMedicineOld("מרסילון", true);
        temp.shape = "circle";
        temp.color = "white";
        temp.cyclePillDays = 21;
        temp.cycleBreakDays = 7;
        temp.cycleShowPlacebo = false;
        temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
        temp.timesAday = 1;
        temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
        // Hebrew letters have no case, so storing the raw name gives the same key lowercasing
        // would, and the lowercased lookup still finds it.
        TEMP_MEDS.put(temp.name, temp);
		
		//RU
		temp = new PreDefinedMedicineOld("Мерсилон", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		// Cyrillic does lowercase under Locale.US, so the key is "мерсилон" and capitalized input
		// still matches it.
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);

        //AR
        temp = new PreDefinedMedicineOld("ميرسيلون", true);
        temp.shape = "circle";
        temp.color = "white";
        temp.cyclePillDays = 21;
        temp.cycleBreakDays = 7;
        temp.cycleShowPlacebo = false;
        temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
        temp.timesAday = 1;
        temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
        TEMP_MEDS.put(temp.name, temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Lessina", true);
		temp.shape = "circle";
		temp.color = "red3";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Jolessa", true);
		temp.shape = "circle";
		temp.color = "red2";
		// Extended cycle: 84 active plus 7 break days makes 91 days.
		temp.cyclePillDays = 84;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Estrostep", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Yasmin", true);
		temp.shape = "circle";
		temp.color = "purple1";
		temp.cyclePillDays = 24;
		temp.cycleBreakDays = 4;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Seasonique", true);
		temp.shape = "circle";
		temp.color = "green1";
		temp.cyclePillDays = 84;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Seasonale", true);
		temp.shape = "circle";
		temp.color = "red1";
		temp.cyclePillDays = 84;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Quasense", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 84;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Ortho-Novum", true);
		temp.shape = "circle";
		temp.color = "green2";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Ortho Tri-Cyclen", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Nordette", true);
		temp.shape = "circle";
		temp.color = "yellow1";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Natazia", true);
		temp.shape = "circle";
		temp.color = "yellow1";
		// 26 active plus 2 break days, a 28-day cycle.
		temp.cyclePillDays = 26;
		temp.cycleBreakDays = 2;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Lybrel", true);
		temp.shape = "circle";
		temp.color = "yellow1";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//nuvaring
		//EN
		temp = new PreDefinedMedicineOld("NuvaRing", true);
		// Ring presets differ from pills by shape "nuvaring", isNuvaRing true, the ring
		// description and prompt, and no placebo display; their cycle lengths come from the shared
		// constants.
		temp.shape = "nuvaring";
		temp.color = "white";
		temp.cyclePillDays = NUVARING_CYCLE_PILL_DAYS;
		temp.cycleBreakDays = NUVARING_CYCLE_BREAK_DAYS;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive_ring;
		temp.timesAday = 1;
		temp.isNuvaRing = true;
		temp.autoConfigureTextResId = R.string.tap_to_configure_nuvaring;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);

		//HEB
		temp = new PreDefinedMedicineOld("נוברינג", true);
		temp.shape = "nuvaring";
		temp.color = "white";
		temp.cyclePillDays = NUVARING_CYCLE_PILL_DAYS;
		temp.cycleBreakDays = NUVARING_CYCLE_BREAK_DAYS;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive_ring;
		temp.timesAday = 1;
		temp.isNuvaRing = true;
		temp.autoConfigureTextResId = R.string.tap_to_configure_nuvaring;
		TEMP_MEDS.put(temp.name, temp);
		
		//RU
		temp = new PreDefinedMedicineOld("НоваРинг", true);
		temp.shape = "nuvaring";
		temp.color = "white";
		temp.cyclePillDays = NUVARING_CYCLE_PILL_DAYS;
		temp.cycleBreakDays = NUVARING_CYCLE_BREAK_DAYS;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive_ring;
		temp.timesAday = 1;
		temp.isNuvaRing = true;
		temp.autoConfigureTextResId = R.string.tap_to_configure_nuvaring;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//AR
		temp = new PreDefinedMedicineOld("نوفا رينج", true);
		temp.shape = "nuvaring";
		temp.color = "white";
		temp.cyclePillDays = NUVARING_CYCLE_PILL_DAYS;
		temp.cycleBreakDays = NUVARING_CYCLE_BREAK_DAYS;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive_ring;
		temp.timesAday = 1;
		temp.isNuvaRing = true;
		temp.autoConfigureTextResId = R.string.tap_to_configure_nuvaring;
		TEMP_MEDS.put(temp.name, temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Loestrin", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 21;
		temp.cycleBreakDays = 7;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Zoely", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 24;
		temp.cycleBreakDays = 4;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//HEB
		temp = new PreDefinedMedicineOld("זואלי", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 24;
		temp.cycleBreakDays = 4;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name, temp);
		
		//RU
		temp = new PreDefinedMedicineOld("Зоэли", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 24;
		temp.cycleBreakDays = 4;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//AR
		temp = new PreDefinedMedicineOld("زويلي", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 24;
		temp.cycleBreakDays = 4;
		temp.cycleShowPlacebo = true;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name, temp);
		
		//EN
		temp = new PreDefinedMedicineOld("Cerazette", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 28;
		// A break of 0 makes the 28 active days run back to back; cyclePillDays of 28 alone still
		// makes isConfigAvailable true.
		temp.cycleBreakDays = 0;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//HEB
		temp = new PreDefinedMedicineOld("סרזט", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 28;
		temp.cycleBreakDays = 0;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name, temp);
		
		//RU
		temp = new PreDefinedMedicineOld("Серазет", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 28;
		temp.cycleBreakDays = 0;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//AR
		temp = new PreDefinedMedicineOld("سيرزت", true);
		temp.shape = "circle";
		temp.color = "white";
		temp.cyclePillDays = 28;
		temp.cycleBreakDays = 0;
		temp.cycleShowPlacebo = false;
		temp.shortDescriptionResId = R.string.pill_autocomplete_details_contraceptive;
		temp.timesAday = 1;
		temp.autoConfigureTextResId = R.string.tap_to_configure_birth_control;
		TEMP_MEDS.put(temp.name, temp);

		//HUMIRA
		//EN
		temp = new PreDefinedMedicineOld("Humira", true);
		// No cycle or daily count is set, so shape and color are what make this entry pass
		// isConfigAvailable, and isHumira then ties that result to the stored preference.
		temp.shape = "pen_injection";
		temp.color = "white";
		temp.isHumira = true;
		temp.shortDescriptionResId = -1;
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		
		//HEB
		temp = new PreDefinedMedicineOld("יומירה", true);
		temp.shape = "pen_injection";
		temp.color = "white";
		temp.isHumira = true;
		temp.shortDescriptionResId = -1;
		// Lowercasing leaves Hebrew text unchanged, so this key equals the raw name.
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);

		//EN
		temp = new PreDefinedMedicineOld("Puregon", true);
		// The put comes before the field assignments, yet the map holds this same object, so
		// lookups see the values assigned afterwards.
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		temp.shape = "puregon";
		temp.color = "white";
		temp.shortDescriptionResId = -1;
		temp.timesAday = 1;
		temp.isSilentAutoConfigure = true;
		
		//HEB
		temp = new PreDefinedMedicineOld("פיוריגון", true);
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		temp.shape = "puregon";
		temp.color = "white";
		temp.shortDescriptionResId = -1;
		temp.timesAday = 1;
		temp.isSilentAutoConfigure = true;
		
		//RU
		temp = new PreDefinedMedicineOld("Пурегон", true);
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		temp.shape = "puregon";
		temp.color = "white";
		temp.shortDescriptionResId = -1;
		temp.timesAday = 1;
		temp.isSilentAutoConfigure = true;
		
		//AR
		temp = new PreDefinedMedicineOld("بيوريجون", true);
		TEMP_MEDS.put(temp.name.toLowerCase(Locale.US), temp);
		temp.shape = "puregon";
		temp.color = "white";
		temp.shortDescriptionResId = -1;
		temp.timesAday = 1;
		temp.isSilentAutoConfigure = true;
	}

    /**
     * Sets only name and isScheduled; every other field keeps its declared default (-1, null,
     * false or the generic prompt).
     */
    public PreDefinedMedicineOld(String name, boolean isScheduled) {
		this.name = name;
		this.isScheduled = isScheduled;
	}

	/**
	 * Returns true when the record holds at least one usable preset detail and, for isHumira
	 * records, the stored preference is also true.
	 */
	public boolean isConfigAvailable(Context context){
		boolean isAvailable = false;

		//check whether it's a humira and if the user has already marked that answer
		boolean isHumiraCheck = true;
		// For non-Humira records isHumiraCheck stays true, so the final AND leaves the detail
		// check's result unchanged.
		if (isHumira){
			//if it's a humira, it's only available if the user's humira flag is set
			isHumiraCheck = Config.loadBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", context);
		}

		// Any one clause suffices. Cerazette passes on cyclePillDays 28 and Humira on its shape
		// and color; a record built for an unknown name has null shape and color and every number
		// at -1, so all clauses fail and it returns false. Dose needs both parts above zero: a
		// value of 2.5 with type -1 does not count.
		isAvailable = (!TextUtils.isEmpty(shape) && !TextUtils.isEmpty(color)) ||
		(doseValue > 0 && doseType > 0) ||
		(cyclePillDays > 0) ||
		(foodInstrType > 0) ||
		(timesAday > 0);

		// Even a Humira record with shape and color returns false while the preference reads
		// false.
		isAvailable = isAvailable && isHumiraCheck;

		return isAvailable;
	}

	public String getName() {
        return name;
    }

    /**
     * Returns null for null or empty input, the shared preset for a known name, or a new scheduled
     * record otherwise. Because the preset is shared, a caller that edits it changes what later
     * lookups return.
     */
    public static PreDefinedMedicineOld interceptMedName(String sourcePillName){
		PreDefinedMedicineOld temp = null;
		//check for pills that need to be intercepted
		if (!TextUtils.isEmpty(sourcePillName)){
			// Lookup lowercases with Locale.US, as the keys were stored, and then trims.
			// Surrounding whitespace is ignored, but inner spacing must match exactly.
			temp = TEMP_MEDS.get(sourcePillName.toLowerCase(Locale.US).trim());

			//if we didn't find a matching med - just create a med with the user-entered name
			if (temp == null){
				// Keeps the name exactly as given, untrimmed and in its original case, so "  Foo "
				// stays "  Foo "; with only defaults set, isConfigAvailable returns false for it.
				temp = new PreDefinedMedicineOld(sourcePillName, true);
			}
		}
		return temp;
	}
}
