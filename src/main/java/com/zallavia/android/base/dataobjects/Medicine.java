/*
 * Holds one medicine record that ORMLite stores in the medicine table and Gson can fill from JSON,
 * with a plain getter and setter for most columns. Three methods also map the stored color string
 * to display values. Each takes the part of the color before the first underscore and looks it up
 * in the addmed_color_names array. The index found there then picks an entry from a parallel array
 * of header colors, status bar colors or themes, so those arrays must keep the same order as the
 * names array.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "medicine")
public class Medicine implements Serializable {
	/**
	 * Expected values for type; it is stored as a plain int, and nothing here rejects other
	 * numbers.
	 */
	public static final int TYPE_PILL = 0;
	public static final int TYPE_LIQUID = 1;
	public static final int TYPE_INJECTION = 2;
	public static final int TYPE_DROPS  = 3;
	
	/**
	 * Expected values for food, which setFood stores unchanged.
	 */
	public static final int BEFORE_FOOD = 0;
	public static final int WITH_FOOD = 1;
	public static final int AFTER_FOOD = 2;
	public static final int NM_FOOD = 3;
	
	/**
	 * These match the Java field names below, which ORMLite uses as column names when no
	 * columnName is given, so renaming one of those fields breaks queries built from these
	 * constants.
	 */
	public static final String FIELD_SERVER_ID = "serverId";
	public static final String FIELD_MIDICINE_NAME = "name";
	public static final String FIELD_MIDICINE_BARCODE = "barcode";

	@DatabaseField
	String extId;
	@DatabaseField
	String ndcCode;
	
	// don't remove the json annotation
	@SerializedName("commercialName")  
	@DatabaseField
	String name;
	/**
	 * Zero means unset, so ORMLite generates the id on insert; allowGeneratedIdInsert also lets a
	 * record whose id was set through setId keep that id.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	int id;
	
	/**
	 * Set when the object is built; rows read back by ORMLite carry the stored value instead, and
	 * there is no setter.
	 */
	@DatabaseField
	Date created = new Date();
	
	@DatabaseField
	String barcode;
	
	@DatabaseField
	int serverId;
	
	@DatabaseField
	int food;
	
	@DatabaseField
	int type;
	
	@DatabaseField
	float dose;
	
	@DatabaseField
	String imagePath;
	
	@DatabaseField
	boolean scheduled;
	
	@DatabaseField
	String shape;
	
	@DatabaseField
	String color;
	
	@DatabaseField
	String imageResourseName;
	
	@DatabaseField
	String info;
	
	@DatabaseField
	String imageUrl;
	
	@DatabaseField
	String infoUrl;
	
	
	
	@DatabaseField
	int defaultDaysToTake;
	
	@DatabaseField
	int defaultAdultMaxDay;
	
	@DatabaseField
	int defaultAdultMinDay;
	
	
	@DatabaseField
	boolean approved;
	
	
	
	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public String getNdcCode() {
		return ndcCode;
	}

	public void setNdcCode(String ndcCode) {
		this.ndcCode = ndcCode;
	}


	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getId() {
		return id;
	}

	public Date getCreated() {
		return created;
	}

	public int getFood() {
		return food;
	}

	public void setFood(int food) {
		this.food = food;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	
	public int getDefaultDaysToTake() {
		return defaultDaysToTake;
	}

	public void setDefaultDaysToTake(int defaultDaysToTake) {
		this.defaultDaysToTake = defaultDaysToTake;
	}

	public int getDefaultAdultMaxDay() {
		return defaultAdultMaxDay;
	}

	public void setDefaultAdultMaxDay(int defaultAdultMaxDay) {
		this.defaultAdultMaxDay = defaultAdultMaxDay;
	}

	public int getDefaultAdultMinDay() {
		return defaultAdultMinDay;
	}

	public void setDefaultAdultMinDay(int defaultAdultMinDay) {
		this.defaultAdultMinDay = defaultAdultMinDay;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public String getImagePath() {
		return imagePath;
	}
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getDose() {
		return dose;
	}

	public void setDose(float dose) {
		this.dose = dose;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}

	public String getImageResourseName() {
		return imageResourseName;
	}

	public void setImageResourseName(String imageResourseName) {
		this.imageResourseName = imageResourseName;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();		
		// The result looks like "id: 5, name: Yaz, date: " followed by created in day/month/year
		// hour:minute:second.fraction form.
		buffer.append("id: ").append(id).append(", name: ").append(name);
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");
		buffer.append(", ").append("date: ").append(format.format(created));
		
		return buffer.toString();
	}
	
	/**
	 * Uses the index from getArrayIndexByColor to read addmed_header_color_values, so a color
	 * missing from the names array falls back to index 0.
	 */
	public int getColorValueForHeader(Context context){
		String[] colors = context.getResources().getStringArray(R.array.addmed_color_names);
		int index = getArrayIndexByColor(colors);
		TypedArray values = context.getResources().obtainTypedArray(R.array.addmed_header_color_values);
		// Color.WHITE is returned when the entry at that index holds no value.
		int colorNew = values.getColor(index, Color.WHITE);
		// Returns the TypedArray to the shared pool, so it must not be read after this line.
		values.recycle();
		
		return colorNew;
			
	}
	public int getColorValueForStatusBar(Context context){
		String[] colors = context.getResources().getStringArray(R.array.addmed_color_names);
		int index = 0;
		// This is the same lookup as getArrayIndexByColor, written inline; a color with no
		// underscore, such as "red", is compared whole.
		String[] splitedColorName = color.split("_");
		for(int i=0; i< colors.length; i++){
			if(colors[i].equals(splitedColorName[0])){
				index = i;
			}
		}
		
		TypedArray values = context.getResources().obtainTypedArray(R.array.addmed_status_bar_color_values);
		int colorNew = values.getColor(index, Color.WHITE);
		values.recycle();
		
		return colorNew;
			
	}

	
	public int getThemeByColor(Context context){
		
		String[] colors = context.getResources().getStringArray(R.array.addmed_color_names);
		int index = getArrayIndexByColor(colors);
		TypedArray themes = context.getResources().obtainTypedArray(R.array.medicine_colors_themes);
		// Returns -1 when the entry is not a resource reference, and callers receive that -1 as
		// the theme.
		int theme = themes.getResourceId(index, -1);
		themes.recycle();
		return theme;
	}

	/**
	 * Returns the last index whose name equals the color's part before the first underscore, or 0
	 * when nothing matches, so the first entry's values are used. Example: color "green_white"
	 * compares "green" with each name, and if "green" sits at index 4, index 4 is returned.
	 */
	private int getArrayIndexByColor(String[] colors) {
		int index = 0;
		for(int i=0; i< colors.length; i++){
			String[] splitedColorName = color.split("_");
			if(colors[i].equals(splitedColorName[0])){
				index = i;
			}
		}
		return index;
	}

}
