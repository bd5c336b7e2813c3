package com.zallavia.android.base.eventbus;

/**
 * Asks the main screen to show a message about adding a dose.
 */
public class AddDoseEvent {
	public String message;

	public AddDoseEvent(String message) {
		this.message = message;
	}
}
