package com.zallavia.android.base.eventbus;

/**
 * Carries the WeldeNor (Human API) data status: 2 means imported medications are ready.
 */
public class WeldeNorEvent {
	public int weldeNorDataAvailable;

	public WeldeNorEvent(int weldeNorDataAvailable) {
		this.weldeNorDataAvailable = weldeNorDataAvailable;
	}
}
