/*
 * Gson target for the whole feed response: the raw "buttons" objects, the "data" card list (typed
 * per card when read with FeedParser's Gson) and the "count" unread number.
 */
package com.zallavia.android.base.feed.json;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.zallavia.android.base.feed.cards.RemoteFeedCard;

import java.util.List;

public class FeedJsonData {

    public FeedJsonData() {
    }

    @SerializedName("buttons")
    public List<JsonObject> buttons;

    @SerializedName("data")
    public List<RemoteFeedCard> feedCards;

    @SerializedName("count")
    public int unreadCount;
}
