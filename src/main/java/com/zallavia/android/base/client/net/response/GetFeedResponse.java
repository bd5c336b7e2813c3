/*
 * Web service response for the feed, holding the raw JSON string, its parsed data object and the
 * list of cards built from it.
 */
package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.feed.cards.FeedCard;
import com.zallavia.android.base.feed.json.FeedJsonData;

import java.util.List;

public class GetFeedResponse extends Response {
	public String feedJsonStr;
	public FeedJsonData feedJsonData;
	public List<FeedCard> parcedCards;
}
