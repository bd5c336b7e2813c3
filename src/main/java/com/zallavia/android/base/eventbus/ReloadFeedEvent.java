/*
 * Names one of four TYPE values to reload, plus a reminder id list that the constructor leaves
 * null.
 */
package com.zallavia.android.base.eventbus;

import java.util.ArrayList;

public class ReloadFeedEvent {
	
	public TYPE reloadType;
	public ArrayList<Integer> showReminderIdsList;

	public ReloadFeedEvent(TYPE reloadType){
		this.reloadType = reloadType;
	}
	
	public static enum TYPE {
		DB, CALCULATED, REMOTE ,ALL
	}
}
