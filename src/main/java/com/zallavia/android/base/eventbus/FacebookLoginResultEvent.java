package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

/**
 * Adds no state to RegistrationResultEvent; both constructors forward unchanged, giving
 * subscribers a separate class to tell apart.
 */
public class FacebookLoginResultEvent extends RegistrationResultEvent{


	public FacebookLoginResultEvent(boolean success, User user,
			String message) {
		super(success, user, message);
	}

	public FacebookLoginResultEvent(boolean success, User user) {
		super(success, user);
	}

}
