package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Frequency and strength sections of the medication details.
 */
public class HAjsonObject$Details implements Serializable{
	
	
	@SerializedName("frequency")
	public HAjsonObject$Details$Frequency frequency;
	@SerializedName("strength")
	public HAjsonObject$Details$Strength strength;

}
