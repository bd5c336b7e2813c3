package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

/**
 * Float amount, so fractional strengths are kept.
 */
public class HAjsonObject$Details$Strength implements Serializable{
	
	public float number;
	public String unit;

}
