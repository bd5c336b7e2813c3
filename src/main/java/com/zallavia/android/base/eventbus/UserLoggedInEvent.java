/*
 * A subclass of RegistrationResultEvent with no added state; both constructors forward to the
 * matching parent constructors.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

public class UserLoggedInEvent extends RegistrationResultEvent {


	public UserLoggedInEvent(boolean success, User user, String message) {
		super(success, user, message);
	}

	public UserLoggedInEvent(boolean success, User user) {
		super(success, user);
	}
	
	
}
