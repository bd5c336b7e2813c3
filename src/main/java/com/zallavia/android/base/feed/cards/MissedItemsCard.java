/*
 * Builds an in-memory feed card that lists missed schedule items, one inflated line per item,
 * under a fixed unique ID. The two-argument constructor supplies the list. createLayout walks that
 * list and hands each row to createMedLineView, and all rows share one inflater and one time
 * format. The persistence methods return null, so the card is never built from or written to a
 * database item.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class MissedItemsCard extends LocalFeedCard {

	private boolean isUnread;
	private User user;
	private List<ScheduleItem> items;
	/**
	 * The list constructor sets this to "local_missed_doses", so every card built that way has the
	 * same ID. The no-argument constructor leaves it null until setUniqueId is called.
	 */
	private String uniqueId;
	private int sortIndex = FeedCardType.SORT_ORDER_MISSED_ITEMS;
	
	@Override
	public boolean isUnread() {
		return isUnread;
	}

	@Override
	public void setUnread(boolean unread) {
		isUnread = unread;
		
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

	@Override
	public FeedCardType getType() {
		return FeedCardType.LOCAL_MEDFRIEND_ALERT;
	}

	@Override
	@Deprecated
	public FeedDbItem toDbItem() {
		return null;
	}

	@Override
	@Deprecated
	public FeedCard createFromJson(String jsonString) {
		return null;
	}
	
	@Override
	public View createLayout(Context ctx, ViewGroup container, ImageLoader mImageLoader) {
		// Stays null if inflation fails, so callers can receive null. If items is null or a row
		// throws, the exception is logged and the root is returned holding only the rows added so
		// far.
		ViewGroup root = null;
		try {
			root = (ViewGroup)LayoutInflater.from(ctx).inflate(R.layout.feed_missed_items, container, false);
			ViewGroup content = (ViewGroup)root.findViewById(R.id.feed_missed_items_content);
			LayoutInflater inflater = LayoutInflater.from(ctx);
			// Created once and reused for every row rather than once per item.
			SimpleDateFormat timeFormat = UIHelper.createTimeFormat(ctx, "");
			for(ScheduleItem item : this.items) {
				content.addView(createMedLineView(ctx, inflater, timeFormat, item));
			}
		}
		catch(Exception e) {
			Mlog.e("feed.misseditems.card", "error creating layout", e);
		}
		return root;
	}
	
	private ViewGroup createMedLineView(Context ctx, LayoutInflater inflater, SimpleDateFormat timeFormat, ScheduleItem item) {
		// Inflated with a null parent, so the row's own root layout parameters are not applied
		// until content.addView attaches it.
		ViewGroup medline = (ViewGroup)inflater.inflate(R.layout.feed_missed_item_line, null);
		TextView tv = (TextView)medline.findViewById(R.id.feed_missed_item_line_pillname);
		tv.setText(StringHelper.getPillNameWithDosage(item.getGroup().getMedicine(), item.getGroup(), ctx));
		
		StringBuilder sb = new StringBuilder();
		tv = (TextView)medline.findViewById(R.id.feed_missed_item_line_details);
		// Uses the original scheduled time, not the actual one. The details string is appended
		// directly after the time with no separator, so any spacing has to come from the details
		// string itself.
		sb.append(timeFormat.format(item.getOriginalDateTime()));
		String details = StringHelper.getPillBasicDetails(item, item.getGroup(), ctx);
		if(!TextUtils.isEmpty(details)) {
			sb.append(details);
		}
		tv.setText(sb.toString());
		
		ImageView imageView = (ImageView)medline.findViewById(R.id.feed_missed_item_line_image);
		// The bitmap is drawn from the medicine's shape and colour.
		imageView.setImageBitmap(UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(), item.getGroup().getMedicine().getColor(), ctx));
		
		return medline;
	}
	
	// instance
	public MissedItemsCard(User user, List<ScheduleItem> items) {
		super();
		this.user = user;
		this.items = items;
		this.uniqueId = "local_missed_doses";
		this.sortIndex = FeedCardType.SORT_ORDER_MISSED_ITEMS;
	}

	public MissedItemsCard() {
		super();
		this.sortIndex = FeedCardType.SORT_ORDER_MISSED_ITEMS;
	}
}
