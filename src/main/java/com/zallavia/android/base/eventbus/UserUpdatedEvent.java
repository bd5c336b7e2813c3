/*
 * Carries one success flag, which the constructor sets.
 */
package com.zallavia.android.base.eventbus;

public class UserUpdatedEvent {
	public boolean successs;
	
	public UserUpdatedEvent(boolean success) {
		this.successs = success;
	}
}
