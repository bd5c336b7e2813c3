/*
 * Gson target for one JSON object, made of four nested objects plus flat string fields, all held
 * in public Serializable holders with no behavior.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HAjsonObject implements Serializable{
	
	
	@SerializedName("details")
	public Details details;
	@SerializedName("elsevierInfo")
	public ElsevierInfo elsevierInfo;
	@SerializedName("organization")
	public Organization organization;
	@SerializedName("patient")
	public Patient patient;
	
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

	public static class Details implements Serializable{
		
		
		/**
		 * Frequency and strength each pair a number with a unit string.
		 */
		@SerializedName("frequency")
		public Frequency frequency;
		@SerializedName("strength")
		public Strength strength;

		public static class Frequency implements Serializable{
			
			/**
			 * This count is an integer, unlike Strength.number, which is a float and can hold
			 * fractional values.
			 */
			public int number;
			public String unit;

		}

		public static class Strength implements Serializable{
			
			public float number;
			public String unit;

		}
	}

	public static class ElsevierInfo implements Serializable{
		
		public String color;
		public String name;
		public String shape;
	}

	public static class Organization implements Serializable{
		
		public String href;
		public String id;
		public String name;

	}

	public static class Patient implements Serializable{
		
		
		public String name;

	}

}
