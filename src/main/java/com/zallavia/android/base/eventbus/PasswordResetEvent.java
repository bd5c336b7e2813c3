package com.zallavia.android.base.eventbus;

/**
 * Result of a password reset request, with the server's message on failure.
 */
public class PasswordResetEvent {
	public boolean success;
	public String errorMessage;

	public PasswordResetEvent(boolean success, String errorMessage) {
		this.success = success;
		this.errorMessage = errorMessage;
	}
}
