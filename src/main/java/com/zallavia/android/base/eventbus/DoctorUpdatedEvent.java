package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.Doctor;

/**
 * Pairs a public success flag with a Doctor that only the constructor sets and getDoctor reads.
 */
public class DoctorUpdatedEvent {
	public boolean successs;
	private Doctor doctor;
	
	public DoctorUpdatedEvent(boolean success, Doctor doctor) {
		successs = success;
		this.doctor = doctor;
	}
	
	public Doctor getDoctor() {
		return doctor;
	}
}
