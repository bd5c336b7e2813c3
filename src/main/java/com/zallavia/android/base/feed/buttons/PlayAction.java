package com.zallavia.android.base.feed.buttons;

import android.content.Context;
import android.text.TextUtils;

import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.feed.cards.VideoRemoteFeedCard;

/**
 * Plays the card's video: the YouTube video by its id, else the video link, else the card's link.
 */
public class PlayAction extends FeedButtonAction {

	@Override
	public void performAction(RemoteFeedCard card, Context context) {
		String url = card.contentUrl;
		if (card instanceof VideoRemoteFeedCard) {
			VideoRemoteFeedCard video = (VideoRemoteFeedCard) card;
			if (!TextUtils.isEmpty(video.youTubeVideoId)) {
				url = "vnd.youtube:" + video.youTubeVideoId;
			} else if (!TextUtils.isEmpty(video.videoLinkUrl)) {
				url = video.videoLinkUrl;
			}
		}
		ReadAction.openUrl(url, context);
	}
}
