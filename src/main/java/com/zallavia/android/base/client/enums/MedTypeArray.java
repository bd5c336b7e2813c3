/*
 * Keeps one process-wide list of dose units, with labels resolved from string resources, and looks
 * units up by position or by label. List order sets each unit's index: pill is 0, cc 1, ml 2 and
 * so on up to meq at 14, so inserting or moving a row shifts every index after it. getInstance
 * builds the list on first use and ignores the Context on later calls, so the labels stay in the
 * language of that first call.
 */
package com.zallavia.android.base.client.enums;

import android.content.Context;

import com.zallavia.android.pain.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class MedTypeArray {
	private ArrayList<MedType> medArr = new ArrayList<MedType>();
	
	private MedTypeArray(Context context){
		// Arguments are label, min, max, interval, round, default, show and, where given,
		// isCountable. For example, the pill row allows 0.5 to 10 with interval 0.5 and default 1,
		// has show false and is countable.
		medArr.add(new MedType(context.getString(R.string.label_dose_pill), 0.5f, 10f, 0.5f, false, 1f, false, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_cc), 0.25f, 1000f, 0.25f, false, 100f, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_ml), 0.25f, 1000f, 0.25f, false, 100f, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_gr), 0.001f, 1000f, 1f, true, 100f, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_mg), 0.001f, 1000f, 1f, false, 100f, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_drop), 1f, 100f, 1f, true, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_piece), 0.001f, 100f, 1f, false, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_puff), 1f, 10f, 1f, true, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_units), 0.001f, 1000f, 0.25f, false, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_teaspoon), 0.001f, 1000f, 0.25f, false, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_tablespoon), 0.001f, 1000f, 0.25f, false, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_patch), 0.001f, 1000f, 0.25f, false, 1f, true, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_mcg), 0.001f, 1000f, 0.25f, false, 100f, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_iu), 0.001f, 1000f, 0.25f, false, 100f, true));
		medArr.add(new MedType(context.getString(R.string.label_dose_meq), 0.001f, 1000f, 0.25f, false, 100f, true));
	}

	public ArrayList<MedType> getMedArr() {
		return medArr;
	}


	//#############################
	//			Singleton
	//#############################
	private static MedTypeArray instance;  
    public static MedTypeArray getInstance(Context c) {  
        if(instance == null ) {  
             instance = new MedTypeArray(c);  
        }  
        return instance;  
    } 
    
    /**
     * True when index is below the list size; with 15 units, index 14 passes and 15 fails.
     */
    public static boolean hasDoseType(int index, Context c){
    	MedTypeArray arr = getInstance(c);
    	int dosageTypeCount = arr.getMedArr().size();
    	
    	return index<dosageTypeCount;
    }
	
    /**
     * Matches by exact equality against the localized labels, so type must be in the same language
     * as the list. Returns the first matching position, or -1 when no label matches.
     */
    public static int getDoseTypeIndex(String type, Context c){
    	MedTypeArray arr = getInstance(c);
    	int idx = 0;
    	for (MedType medType : arr.getMedArr()) {
    		if(medType.getType().equals(type))
    			return idx;
    		idx++;
    	}
    	return -1;
    }

}
