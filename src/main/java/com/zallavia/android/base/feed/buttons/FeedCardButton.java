package com.zallavia.android.base.feed.buttons;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.feed.json.FeedParser;

import java.io.Serializable;

/**
 * One button of a remote card, as the server sends it in the card's "buttons" list.
 */
public class FeedCardButton implements Serializable {

	@SerializedName("type") public String buttonType;

	/**
	 * Runs the action that FeedParser maps to this button's type; an unknown type does nothing.
	 */
	public void performAction(RemoteFeedCard card, Context context) {
		FeedButtonAction action = FeedParser.getButtonActionByType(this);
		if (action != null) {
			action.performAction(card, context);
		}
	}
}
