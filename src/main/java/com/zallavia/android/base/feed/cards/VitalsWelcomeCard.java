/*
 * Feed card that asks the user to choose which vitals to track. Its layout shows a subtitle filled
 * with the app's in-app name, and a button that opens VitalsChooseScreen. The card has no stored
 * form: toDbItem and createFromJson both return null. Its id and sort order are fixed.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.activities.VitalsChooseScreen;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

public class VitalsWelcomeCard extends LocalFeedCard
{
	private boolean isUnread;

	public VitalsWelcomeCard()
	{

	}

	@Override
	public View createLayout(final Context context, ViewGroup parent, ImageLoader imageLoader)
	{
		ViewGroup root = null;

		try
		{
			root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.feed_vitals_welcome_card,
					parent,
					false);

			Button chooseBtn = (Button)root.findViewById(R.id.feed_vitals_choose_card_btn);
			chooseBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Uses the clicked view's context, not the one captured in createLayout.
					onChooseBtnClick(v.getContext());
				}
			});
			
			((TextView)root.findViewById(R.id.measurement_subtitle))
				.setText(context.getString(R.string.track_measurements_subtitle, context.getString(R.string.app_inapp_name)));

		}
		catch(Exception e)
		{
			Mlog.e("feed.vitals.card", "error creating layout", e);
		}

		return root;
	}

	final void onChooseBtnClick(Context context)
	{
		Intent intent = new Intent(context, VitalsChooseScreen.class);
		// With FLAG_ACTIVITY_SINGLE_TOP, the existing instance is reused when VitalsChooseScreen
		// is already on top of the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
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

	}

	/**
	 * The id is a constant string, and setUniqueId above ignores any value passed in.
	 */
	@Override
	public String getUniqueId()
	{
		return "vitals choose";
	}

	@Override
	public FeedCardType getType()
	{
		return FeedCardType.LOCAL_VITALS_CHOOSE;
	}

	/**
	 * Null means no database row exists for this card.
	 */
	@Override
	public FeedDbItem toDbItem()
	{
		return null;
	}

	@Override
	public FeedCard createFromJson(String jsonData)
	{
		return null;
	}

	@Override
	public int getSortIndex()
	{
		return FeedCardType.SORT_ORDER_VITALS_CHOOSE;
	}

	@Override
	public void setSortIndex(int index)
	{

	}

}
