/*
 * Passes the card's contentUrl and the localized btn_share text to
 * GeneralHelper.openShareZallaViaPickerIntent, leaving the two other arguments null.
 */
package com.zallavia.android.base.feed.buttons;

import android.content.Context;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.pain.R;

/**
 * Shares the card's link through the share picker.
 */
public class ShareAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		GeneralHelper.openShareZallaViaPickerIntent(card.contentUrl, context.getString(R.string.btn_share), null, null, context);
	}
}
