/*
 * Web service response holding the HAjsonObject entries returned by a medication import, starting
 * as an empty list until the setter replaces it.
 */
package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.dataobjects.HAjsonObject;

import java.util.ArrayList;

public class ImportMedsResponse extends Response {
	
	private ArrayList<HAjsonObject> haJsonObjectList = new ArrayList<HAjsonObject>();

	public ImportMedsResponse() {}

	public ArrayList<HAjsonObject> getHaJsonObjectList() {
		return haJsonObjectList;
	}

	public void setHaJsonObjectList(ArrayList<HAjsonObject> haJsonObjectList) {
		this.haJsonObjectList = haJsonObjectList;
	}
}
