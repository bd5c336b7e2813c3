package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

/**
 * Color, name and shape from the elsevierInfo block.
 */
public class HAjsonObject$ElsevierInfo implements Serializable{
	
	public String color;
	public String name;
	public String shape;
}
