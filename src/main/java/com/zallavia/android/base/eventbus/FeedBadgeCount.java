package com.zallavia.android.base.eventbus;

/**
 * Carries a count, which is zero unless passed to the constructor.
 */
public class FeedBadgeCount {

	public int count = 0;
	
	public FeedBadgeCount(){
		
	}
	public FeedBadgeCount(int count) {
		this.count = count;
	}
}
