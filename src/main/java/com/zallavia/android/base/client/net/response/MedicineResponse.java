package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.dataobjects.Medicine;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the barcode lookup, with the medicines the server found.
 */
public class MedicineResponse extends Response {

	private List<Medicine> medicineList = new ArrayList<Medicine>();

	public MedicineResponse() {}

	public List<Medicine> getMedicineList() {
		return medicineList;
	}

	public void setMedicineList(List<Medicine> medicineList) {
		this.medicineList = medicineList;
	}
}
