/*
 * Reports a suspend or resume result. operationType is SUSPEND (1) or RESUME (2), or stays -1 when
 * the one-argument constructor is used.
 */
package com.zallavia.android.base.eventbus;

public class SuspendResumeGroupEvent {
	
	public static final int SUSPEND = 1;
	public static final int RESUME = 2;

	public int operationType = -1;
	public boolean succes;

	public SuspendResumeGroupEvent(int operationType, boolean succes){
		this.operationType = operationType;
		this.succes = succes;
	}
	
	public SuspendResumeGroupEvent(boolean succes){
		this.succes = succes;
	}
	
}
