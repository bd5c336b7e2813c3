package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

/**
 * A subclass of RegistrationResultEvent whose one constructor forwards success, user and message
 * unchanged.
 */
public class FacebookUserNotFoundEvent extends RegistrationResultEvent{

	public FacebookUserNotFoundEvent(boolean success, User user,
			String message) {
		super(success, user, message);
	}

	
}
