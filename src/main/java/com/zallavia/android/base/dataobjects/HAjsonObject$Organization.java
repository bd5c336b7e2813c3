package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

/**
 * Organization reference as given in the JSON.
 */
public class HAjsonObject$Organization implements Serializable{
	
	public String href;
	public String id;
	public String name;

}
