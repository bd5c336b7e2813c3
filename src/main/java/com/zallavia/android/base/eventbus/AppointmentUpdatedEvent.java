package com.zallavia.android.base.eventbus;

/**
 * Carries only whether the appointment change succeeded.
 */
public class AppointmentUpdatedEvent {
	public boolean successs;

	public AppointmentUpdatedEvent(boolean success) {
		this.successs = success;
	}
}
