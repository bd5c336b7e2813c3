package com.zallavia.android.base.feed.buttons;

import android.content.Context;
import android.text.TextUtils;

import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.RemoveFeedListCard;
import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.WebServiceHelper;

/**
 * Dismisses the card: deletes its stored row, takes it off the feed list and tells the server
 * through the card's delete link.
 */
public class LaterAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		DatabaseManager.getInstance().deleteFeedDbItem(card.toDbItem());
		BusProvider.getInstance().post(new RemoveFeedListCard(card));
		if (!TextUtils.isEmpty(card.deleteActionUrl)) {
			WebServiceQueueItem item = new WebServiceQueueItem(WebRequestType.FEED_SEND_ACTION, "", 0);
			item.setSkipAddingAuthParams();
			item.setUrl(card.deleteActionUrl);
			item.enqueueAndRun(context);
		}
	}
}
