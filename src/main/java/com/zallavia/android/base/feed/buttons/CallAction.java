/*
 * Dials the card's contentPhone: the whole action is one call to GeneralHelper.openDialerIntent
 * with the given context.
 */
package com.zallavia.android.base.feed.buttons;

import android.content.Context;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.GeneralHelper;

/**
 * Opens the dialer with the card's phone number.
 */
public class CallAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		GeneralHelper.openDialerIntent(card.contentPhone, context);
	}
}
