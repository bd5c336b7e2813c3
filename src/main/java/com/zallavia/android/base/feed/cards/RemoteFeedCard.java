/*
 * Base for server-provided feed cards whose fields map to JSON keys through Gson annotations.
 * toDbItem serialises the whole object with the shared feed Gson and stores it alongside the
 * card's ID, type, unread flag and sort order. createFromJson turns stored JSON back into an
 * object of the receiver's runtime class.
 */
package com.zallavia.android.base.feed.cards;

import com.google.gson.annotations.SerializedName;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.feed.buttons.FeedCardButton;
import com.zallavia.android.base.feed.json.FeedParser;
import com.zallavia.android.base.helpers.Mlog;

import java.io.Serializable;
import java.util.List;

public abstract class RemoteFeedCard implements FeedCard, Serializable {

	private boolean isUnread;
	private int sortIndex;
	
	/**
	 * The JSON key "cardid" fills the unique ID, so the database item is keyed by the server's
	 * card ID.
	 */
	@SerializedName("cardid") private String uniqueId;
	@SerializedName("url") public String contentUrl;
	@SerializedName("phone") public String contentPhone;
	@SerializedName("email") public String contentEmail;
	@SerializedName("provider") public String attributionName;
	@SerializedName("providericon") public String attributionIconUrl;
	@SerializedName("deleteurl") public String deleteActionUrl;
	@SerializedName("template") public String templateName;
	@SerializedName("buttons") public List<FeedCardButton> actionButtons;
	
	@Override
	public boolean isUnread() {
		return isUnread;
	}

	@Override
	public void setUnread(boolean isUnread) {
		this.isUnread = isUnread;
	}

	@Override
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public int getSortIndex() {
		return sortIndex;
	}

	@Override
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/**
	 * default implementation for remote cards (creates json from all properties using FeedParser.getFeedGson())
	 */
	@Override
	public FeedDbItem toDbItem() {
		FeedDbItem dbItem = null;
		try {
			// Gson serialises the runtime subclass of this object, so subclass fields are included
			// too.
			String jsonStr = FeedParser.getFeedGson().toJson(this);
			dbItem = new FeedDbItem(getUniqueId(), getType(), isUnread());
			dbItem.setSortOrder(getSortIndex());
			dbItem.setJsonData(jsonStr);
		} catch (Exception e) {
			// On failure the error is logged under a tag containing the subclass name, and null is
			// returned.
			Mlog.e("feed.remote." + this.getClass().getSimpleName(), "toDbItem", e);
		}
		return dbItem;
	}

	@Override
	public FeedCard createFromJson(String jsonString) {
		FeedCard card = null;
		try {
			// Uses this object's runtime class as the target, so calling it on a subclass instance
			// returns that subclass. The receiver's own fields are left unchanged, and a parse
			// failure returns null.
			card = FeedParser.getFeedGson().fromJson(jsonString, this.getClass());
		} catch (Exception e) {
			Mlog.e("feed.remote." + this.getClass().getSimpleName(), "createFromJson", e);
		}
		return card;
	}
}
