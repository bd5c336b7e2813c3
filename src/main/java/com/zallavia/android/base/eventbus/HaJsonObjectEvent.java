/*
 * Wraps a list of HAjsonObject; the constructor stores the caller's own list in place of the empty
 * default, so passing null leaves it null.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.HAjsonObject;

import java.util.ArrayList;

public class HaJsonObjectEvent {
	public ArrayList<HAjsonObject> haJsonObjectList = new ArrayList<HAjsonObject>();
	
	public HaJsonObjectEvent(ArrayList<HAjsonObject> haJsonObjectList) {
		this.haJsonObjectList = haJsonObjectList;
	}
}
