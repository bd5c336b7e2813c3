/*
 * Carries one FeedCard, which the constructor sets.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.feed.cards.FeedCard;

public class RemoveFeedListCard {
	public FeedCard card;
	
	public RemoveFeedListCard(FeedCard card) {
		this.card = card;
	}
}
