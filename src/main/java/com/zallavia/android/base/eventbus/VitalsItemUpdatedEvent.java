/*
 * Carries one success flag, which the constructor sets.
 */
package com.zallavia.android.base.eventbus;

public class VitalsItemUpdatedEvent {
	public boolean successs;
	
	public VitalsItemUpdatedEvent(boolean successs){
		this.successs = successs;
	}
}
