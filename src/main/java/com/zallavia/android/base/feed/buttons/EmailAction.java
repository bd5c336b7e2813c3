/*
 * Passes only the card's contentEmail to GeneralHelper.openEmailIntent; the two nulls leave the
 * other arguments unset.
 */
package com.zallavia.android.base.feed.buttons;

import android.content.Context;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.GeneralHelper;

/**
 * Opens an email to the card's address.
 */
public class EmailAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		GeneralHelper.openEmailIntent(card.contentEmail, null, null, true, context);
	}
}
