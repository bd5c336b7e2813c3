/*
 * Web service response holding the predefined medication entries returned for an autocomplete
 * query.
 */
package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.dataobjects.PreDefinedMedBase;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteResponse extends Response {
	
	/**
	 * Starts as an empty list, so the getter returns a non-null list until a setter replaces it.
	 */
	private List<PreDefinedMedBase> medicationList = new ArrayList<PreDefinedMedBase>();

	public AutoCompleteResponse() {}

	public List<PreDefinedMedBase> getMedicationList() {
		return medicationList;
	}

	public void setMedicationList(List<PreDefinedMedBase> medicationList) {
		this.medicationList = medicationList;
	}
}
