package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.dataobjects.User;

/**
 * Response of the register, login and user update calls, with the user the server sent back.
 */
public class LoginResponse extends Response {

	private User user;

	public LoginResponse() {}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
