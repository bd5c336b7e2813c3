/*
 * Opens the card's contentUrl with an ACTION_VIEW intent; openUrl is package-level so PlayAction
 * reuses it for the link it picks.
 */
package com.zallavia.android.base.feed.buttons;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.Mlog;

/**
 * Opens the card's link.
 */
public class ReadAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		openUrl(card.contentUrl, context);
	}

	static void openUrl(String url, Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A new task is needed when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Mlog.e("feed.action", "error opening " + url, e);
		}
	}
}
