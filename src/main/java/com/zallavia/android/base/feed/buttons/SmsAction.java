/*
 * Passes the card's contentPhone to GeneralHelper.openSmsIntent with null and true for the other
 * arguments.
 */
package com.zallavia.android.base.feed.buttons;

import android.content.Context;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.GeneralHelper;

/**
 * Opens an SMS to the card's phone number.
 */
public class SmsAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		GeneralHelper.openSmsIntent(card.contentPhone, null, true, context);
	}
}
