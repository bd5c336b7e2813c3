/*
 * Feed card from remote data whose public fields are filled from JSON by their @SerializedName
 * keys. createLayout inflates the video template and sets the title and the thumbnail image.
 * Tapping the thumbnail runs the card's "play" action button. All other buttons are added through
 * ButtonsTemplateRemoteFeedCard.inflateButtons into the button wrapper.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.annotations.SerializedName;
import com.zallavia.android.base.feed.buttons.FeedCardButton;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

public class VideoRemoteFeedCard extends RemoteFeedCard
{
	@SerializedName("title")
	public String title;

	@SerializedName("thumbnail")
	public String thumbnailImageUrl;

	@SerializedName("videourl")
	public String videoLinkUrl;

	@SerializedName("videoid")
	public String youTubeVideoId;

	@Override
	public View createLayout(final Context context, ViewGroup parent, ImageLoader imageLoader)
	{
		ViewGroup root = null;

		try
		{
			root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.feed_template_video,
					parent,
					false);

			((TextView)root.findViewById(R.id.feed_templ_title)).setText(this.title);

			NetworkImageView videoImage = (NetworkImageView)root.findViewById(R.id.feed_templ_content_video);
			// The image URL and loading placeholder are set only for a non-empty URL. Otherwise
			// the view keeps whatever the layout gives it.
			if (!TextUtils.isEmpty(thumbnailImageUrl))
			{
				videoImage.setImageUrl(thumbnailImageUrl, imageLoader);
				videoImage.setDefaultImageResId(R.drawable.img_loading);
			}

			// The play button is looked up once, when the layout is built, and captured for the
			// listener. If there is none, tapping the thumbnail does nothing.
			final FeedCardButton playButton = findPlayActionButton();

			videoImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (playButton != null)
					{
						playButton.performAction(VideoRemoteFeedCard.this, context);
					}
				}
			});

			// Buttons are inflated after the thumbnail listener is set. Any exception here is
			// caught below, and the view is still returned.
			ButtonsTemplateRemoteFeedCard.inflateButtons(context, root,
					(ViewGroup)root.findViewById(R.id.feed_templ_btn_wrap),
					this);

		}
		catch(Exception e)
		{
			Mlog.e("feed.videocard", "error creating layout", e);
		}

		return root;
	}

	/**
	 * Scans actionButtons in order and returns the first whose buttonType equals "play", ignoring
	 * case. For [open, PLAY, play] it returns the second button. It returns null when the list is
	 * null, empty or has no match.
	 */
	private FeedCardButton findPlayActionButton()
	{
		if (this.actionButtons != null && !this.actionButtons.isEmpty())
		{
			for (FeedCardButton button : this.actionButtons)
			{
				if ("play".equalsIgnoreCase(button.buttonType))
				{
					return button;
				}
			}
		}

		return null;
	}

	@Override
	public FeedCardType getType()
	{
		return FeedCardType.REMOTE_VIDEO;
	}

}
