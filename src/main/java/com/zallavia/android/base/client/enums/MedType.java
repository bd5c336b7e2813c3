/*
 * Holds the settings of one dose unit: its label, minimum, maximum, interval, a rounding flag, a
 * default value, a show flag and whether the unit is countable. The seven-argument constructor
 * sets isCountable to false. Every field is fixed at construction except isCountable, which is
 * public and can be changed.
 */
package com.zallavia.android.base.client.enums;

public class MedType {
	private String type;
	private float min;
	private float max;
	private float interval;
	private boolean round;
	private float defaultVal;
	private boolean show;
	public boolean isCountable;
	
	public MedType(String type,float min,float max,float interval,boolean round,float defaultVal, boolean show){
		this(type, min, max, interval, round, defaultVal, show, false);
	}

	public MedType(String type,float min,float max,float interval,boolean round,float defaultVal, boolean show, boolean isCountable){
		this.type = type;
		this.min = min;
		this.max = max;
		this.interval = interval;
		this.round = round;
		this.defaultVal = defaultVal;
		this.show = show;
		this.isCountable = isCountable;
	}

	public String getType() {
		return type;
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	public float getInterval() {
		return interval;
	}

	public boolean isRound() {
		return round;
	}

	public float getDefaultVal() {
		return defaultVal;
	}

	public boolean isShow() {
		return show;
	}
	

}
