/*
 * Serializable record with public fields; a new instance starts checked, with shape "circle" and
 * color "white".
 */
package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

public class HAline implements Serializable{
	
	public String createdAt;
	public boolean isChecked = true;
	public String name;
	public String originalName;
	public String shape = "circle";
	public String color = "white";

}
