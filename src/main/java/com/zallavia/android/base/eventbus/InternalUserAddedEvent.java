/*
 * The constructor sets only the success flag; user stays null until it is assigned directly.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

public class InternalUserAddedEvent 
{
	public boolean successs;
	public User user;
	
	public InternalUserAddedEvent(boolean success) 
	{
		successs = success;
	}

}
