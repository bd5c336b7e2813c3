package com.zallavia.android.base.eventbus;

/**
 * Result of inviting a med friend, with the invite code the server gave.
 */
public class UserInvitedEvent {
	public boolean successs;
	public String inviteCode;

	public UserInvitedEvent(boolean success, String inviteCode) {
		this.successs = success;
		this.inviteCode = inviteCode;
	}
}
