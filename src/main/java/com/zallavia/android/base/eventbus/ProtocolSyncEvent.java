/*
 * Carries a list of ProtocolUserActon entries and a success flag that starts false.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.jsonobjects.ProtocolUserActon;

import java.util.List;

public class ProtocolSyncEvent {
	public List<ProtocolUserActon> actions;
	public boolean success = false;
}
