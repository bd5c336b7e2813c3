package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

/**
 * A count paired with its unit string.
 */
public class HAjsonObject$Details$Frequency implements Serializable{
	
	public int number;
	public String unit;

}
