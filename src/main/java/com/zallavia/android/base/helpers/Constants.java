/*
 * Maps color names to color resource ids and exposes a fixed array of 28 names, each of which has
 * a key in the map; unknown names fall back to white.
 */
package com.zallavia.android.base.helpers;

import com.zallavia.android.pain.R;

import java.util.HashMap;

public class Constants {

	/**
	 * The order here is the order getColorsArr returns; a name without a key in colors resolves to
	 * white.
	 */
	private static String[] colorsArr = {
		"blue1", "blue2",
		"blue3", "green1",
		"green2", "green3",
		"orange1", "orange2",
		"orange3", "white", 
		"brown1", "brown2",
		"brown3", "red1",
		"red2", "red3",
		"salmon1", "salmon2",
		"salmon3", "salmon4",
		"purple1", "purple2",
		"purple3", "grey1",
		"grey2", "grey3",
		"grey4", "black"};
	
    /**
     * Holds more keys than colorsArr, such as yellow or gold, and getColorResource still resolves
     * them. A key put twice keeps the later value, so "purple" resolves to R.color.Purple.
     */
    private static final HashMap<String, Integer> colors = new HashMap<String, Integer>();
	static
	{
		colors.put("white", R.color.white);
		colors.put("yellow", R.color.yellow);
		colors.put("silver", R.color.silver);
		colors.put("gray", R.color.gray);
		colors.put("purple", R.color.purple);
		colors.put("gold", R.color.gold);
		colors.put("maroon", R.color.maroon);
		colors.put("green", R.color.green);
		colors.put("blue", R.color.blue);
        colors.put("orange", R.color.orange);
        colors.put("pink", R.color.Pink);
        colors.put("purple", R.color.Purple);
        colors.put("blue1", R.color.blue1);
		colors.put("blue2", R.color.blue2);
		colors.put("blue3", R.color.blue3);
        colors.put("green1", R.color.green1);
		colors.put("green2", R.color.green2);
		colors.put("green3", R.color.green3);
		colors.put("orange1", R.color.orange1);
		colors.put("orange2", R.color.orange2);
		colors.put("orange3", R.color.orange3);
		colors.put("brown1", R.color.brown1);
		colors.put("brown2", R.color.brown2);
		colors.put("brown3", R.color.brown3);
		colors.put("red1", R.color.red1);
		colors.put("red2", R.color.red2);
		colors.put("red3", R.color.red3);
		colors.put("salmon1", R.color.salmon1);
		colors.put("salmon2", R.color.salmon2);
		colors.put("salmon3", R.color.salmon3);
		colors.put("salmon4", R.color.salmon4);
		colors.put("purple1", R.color.purple1);
		colors.put("purple2", R.color.purple2);
		colors.put("purple3", R.color.purple3);
		colors.put("grey1", R.color.grey1);
		colors.put("grey2", R.color.grey2);
		colors.put("grey3", R.color.grey3);
		colors.put("grey4", R.color.grey4);
		colors.put("white", R.color.white);
		colors.put("black", R.color.black);
		
		
		
	}
		
	public static int getColorResource(String color){

		// A null or unknown name misses the map, logs a warning and returns the white id; for
		// example, "teal" gives R.color.white.
		Integer retVal = colors.get(color);
		if (retVal == null) {
			Mlog.w("constants", "no value for color [" + color + "], replacing with default= 'white'");
			retVal = colors.get("white");
		}
		
		return retVal;
	}

	public static String[] getColorsArr() {
		// Returns the shared array itself, so a caller that writes into it changes what later
		// callers get.
		return colorsArr;
	}
	
}
