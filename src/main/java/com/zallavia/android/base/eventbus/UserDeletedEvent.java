/*
 * Carries a success flag from the constructor and a noConnection flag that is set separately.
 */
package com.zallavia.android.base.eventbus;

public class UserDeletedEvent {

	public boolean successs;
    public boolean noConnection;
	
	public UserDeletedEvent(boolean success) {
		successs = success;
	}
}
