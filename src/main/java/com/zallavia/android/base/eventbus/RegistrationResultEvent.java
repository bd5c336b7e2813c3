package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

/**
 * Result of a login or registration: whether it succeeded, the user, and the server's message.
 * registrationOrigin tells how the user signed in (0 email, 1 Google+).
 */
public class RegistrationResultEvent {
	public boolean success;
	public User user;
	public String errorMessage;
	public int registrationOrigin;

	public RegistrationResultEvent(boolean success, User user, String message) {
		this.success = success;
		this.user = user;
		this.errorMessage = message;
	}

	public RegistrationResultEvent(boolean success, User user) {
		this(success, user, null);
	}

	public int getRegistrationOrigin() {
		return registrationOrigin;
	}
}
