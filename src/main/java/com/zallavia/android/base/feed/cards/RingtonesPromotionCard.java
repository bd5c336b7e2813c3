/*
 * Shows a dismissible promotion card in the feed and keeps one stored feed row for it.
 * addRingtonesPromotionCard writes that row as unread and records an Apptimize event. createLayout
 * wires two buttons, and each one records its own event, saves a boolean preference and then calls
 * dismissAndDelete. The check button also opens SoundActivity with a "sound_theme" extra. The
 * card's title, message and button texts are filled in by RingtonesPromotionDialog.changeTexts
 * from the keys it is given.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.toolbox.ImageLoader;
import com.apptimize.Apptimize;
import com.zallavia.android.base.activities.SoundActivity;
import com.zallavia.android.base.client.fragments.RingtonesPromotionDialog;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class RingtonesPromotionCard extends LocalFeedCard
{
	private boolean isUnread;
	/**
	 * Both the stored row and its later deletion are built from this id, so they refer to the same
	 * item unless setUniqueId changes it.
	 */
	private String uniqueId = "local_ringtones_promotion";
	private int sortIndex = FeedCardType.SORT_ORDER_RINGTONES_PROMOTIONS;

	/**
	 * Builds a new card with the default id and sort index, turns it into a row and hands it to
	 * replaceFeedDbItem.
	 */
	public static void addRingtonesPromotionCard()
	{
		RingtonesPromotionCard card = new RingtonesPromotionCard();
		// This has to run before toDbItem, because toDbItem copies the unread flag into the row at
		// that moment.
		card.setUnread(true);
		FeedDbItem dbItem = card.toDbItem();
		DatabaseManager.getInstance().replaceFeedDbItem(dbItem);

		Apptimize.track("med tones feed card loaded");
	}

	@Override
	public View createLayout(final Context context, ViewGroup parent, ImageLoader imageLoader)
	{
		// If inflation throws, this stays null and null is returned. A failure after inflation
		// returns a view that is only partly wired.
		ViewGroup root = null;

		try
		{
			root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.ringtones_promotion,
				parent,
				false);

			ImageButton cancelBtn = (ImageButton)root.findViewById(R.id.ringtones_promotion_cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Apptimize.track("med tones feed dismiss button clicked");

					// The dismiss path sets a different preference key from the one the check
					// button sets.
					Config.saveBooleanPref("show_ringtones_promotion_feed_card", true, context);
					dismissAndDelete();
				}
			});
			
			Button checkBtn = (Button)root.findViewById(R.id.checkout_btn);
			checkBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Apptimize.track("med tones feed check button clicked");

					Config.saveBooleanPref("show_ringtones_promotion", true, context);
					Intent intent = new Intent(context, SoundActivity.class);
					intent.putExtra("sound_theme", true);
					context.startActivity(intent);
					dismissAndDelete();
				}
			});			

			// checkBtn is passed in along with the root so that its label can be set from the
			// button-text key.
			RingtonesPromotionDialog.changeTexts("medtonesFeedCardTitle",
					"medtonesFeedCardMessage",
					"medtonesFeedCardButtonText",
					"medtonesEmailSubject",
					"medtonesEmailMessage",
					root,
					checkBtn,
					context);
		}
		catch (Exception e)
		{
			Mlog.e("feed.ringtonesPromotion.card", "error creating layout", e);
		}

		return root;

	}

	/* package */ final void dismissAndDelete()
	{
		dismissCard();
		FeedDbItem dbItem = toDbItem();
		DatabaseManager.getInstance().deleteFeedDbItem(dbItem);
	}

	@Override
	public boolean isUnread()
	{
		return this.isUnread;
	}

	@Override
	public void setUnread(boolean isUnread)
	{
		this.isUnread = isUnread;
	}

	@Override
	public void setUniqueId(String id)
	{
		this.uniqueId = id;
	}

	@Override
	public String getUniqueId()
	{
		return this.uniqueId;
	}

	@Override
	public FeedCardType getType()
	{
		return FeedCardType.LOCAL_RINGTONES_PROMOTION;
	}

	@Override
	public FeedDbItem toDbItem()
	{
		// Returns null if building the row throws. The callers in this class pass that result
		// straight to DatabaseManager.
		FeedDbItem dbItem = null;

		try
		{
			// The card has no payload of its own, so the stored JSON is always an empty object.
			JSONObject jsonObj = new JSONObject();

			dbItem = new FeedDbItem(getUniqueId(), getType(), isUnread());
			dbItem.setSortOrder(getSortIndex());
			dbItem.setJsonData(jsonObj.toString());
		}
		catch (Exception e)
		{
			Mlog.e("feed.local.ringtonesPromotion", "toDbItem", e);
		}

		return dbItem;
	}

	@Override
	public FeedCard createFromJson(String jsonData)
	{
		// jsonData is ignored. The restored card has the default id and sort index, and it is not
		// marked unread.
		return new RingtonesPromotionCard();
	}

	@Override
	public int getSortIndex()
	{
		return this.sortIndex;
	}

	@Override
	public void setSortIndex(int index)
	{
		this.sortIndex = index;
	}
}
