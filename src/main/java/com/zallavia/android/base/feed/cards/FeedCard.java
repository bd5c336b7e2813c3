/*
 * The contract every feed card meets: build its view, rebuild a card from stored JSON, report its
 * type, unread state, unique id and sort index, and convert itself to a FeedDbItem row.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.dataobjects.FeedDbItem;

public interface FeedCard {

	View createLayout(Context context, ViewGroup container, ImageLoader imageLoader);
	FeedCard createFromJson(String jsonData);
	
	FeedCardType getType();
	
	boolean isUnread();
	void setUnread(boolean isUnread);
	
	void setUniqueId(String id);
	String getUniqueId();
	
	int getSortIndex();
	void setSortIndex(int index);
	
	FeedDbItem toDbItem();
}
