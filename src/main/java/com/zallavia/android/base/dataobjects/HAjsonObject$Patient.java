package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

/**
 * Only the patient's name is read.
 */
public class HAjsonObject$Patient implements Serializable{
	
	
	public String name;

}
