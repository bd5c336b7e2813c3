package com.zallavia.android.base.feed.buttons;

import android.content.Context;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;

/**
 * What a remote card's button does; made by FeedParser.getButtonActionByType through the no-arg
 * constructor.
 */
public abstract class FeedButtonAction {

	public FeedButtonAction() {
	}

	public abstract void performAction(RemoteFeedCard card, Context context);
}
