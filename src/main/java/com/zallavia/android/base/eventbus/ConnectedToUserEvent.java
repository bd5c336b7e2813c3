/*
 * Reports a connection result with a success flag, an inviter flag, the user, and one of four
 * error codes.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

public class ConnectedToUserEvent {
    public static final int ERROR_CONNECTION = 1;
    public static final int ERROR_CODE_NOT_FOUND = 2;
	public static final int ERROR_CODE_USED = 3;
    public static final int ERROR_CONNECT_TO_YOURSELF = 4;
	public boolean successs;
	public boolean isInviter;
	public User user;
	public int errorCode;
}
