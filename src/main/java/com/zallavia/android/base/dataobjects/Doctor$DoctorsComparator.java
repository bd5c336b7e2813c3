package com.zallavia.android.base.dataobjects;

import java.util.Comparator;

/**
 * Orders by name ignoring case; a doctor with a null name throws.
 */
public class Doctor$DoctorsComparator implements Comparator<Doctor> {

	@Override
	public int compare(Doctor o1, Doctor o2) {
		return o1.getName().compareToIgnoreCase(o2.getName());
	}

}
