package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for a medication entry; fields without annotations map by their exact names.
 */
public class HAjsonObject implements Serializable{
	
	
	@SerializedName("details")
	public HAjsonObject$Details details;
	@SerializedName("elsevierInfo")
	public HAjsonObject$ElsevierInfo elsevierInfo;
	@SerializedName("organization")
	public HAjsonObject$Organization organization;
	@SerializedName("patient")
	public HAjsonObject$Patient patient;
	
	public String commonBrandName;
	public String color;
	public String createdAt;
	public String dosageInfo;
	public String genericProductIndicator;
	public String id;
	public String instructions;
	public String name;
	public String ndcCode;
	public String productName;
	public String provider;
	public String providerID;
	public String shape;
	public String source;
	public String updatedAt;
	
	

}
