/*
 * Renders a remote card whose title, summary and summary icon URL are filled by Gson, with an
 * optional attribution logo, a summary image and a row of action buttons. getType chooses the two-
 * or three-button card type from the inherited templateName. createLayout fills the text and keeps
 * each image only when its URL matches Patterns.WEB_URL. It then builds the buttons through the
 * static inflateButtons and routes taps on the title, content and image to the first "read"
 * button's action when one exists.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.annotations.SerializedName;
import com.zallavia.android.base.feed.buttons.FeedCardButton;
import com.zallavia.android.base.feed.json.FeedParser;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

public class ButtonsTemplateRemoteFeedCard extends RemoteFeedCard {

    /**
     * Gson fills these fields from the JSON keys named in SerializedName.
     */
    @SerializedName("title")
    public String title;

    @SerializedName("summary")
    public String summary;

    @SerializedName("summaryicon")
    public String summaryIconUrl;



    /**
     * Returns REMOTE_TEXT_2_BTN only when templateName equals that type's remote template name.
     * Every other value, including null, yields REMOTE_TEXT_3_BTN.
     */
    @Override
    public FeedCardType getType() {
        FeedCardType res;

        if (FeedCardType.REMOTE_TEXT_3_BTN.getRemoteTemplateName().equals(templateName)) {
            res = FeedCardType.REMOTE_TEXT_3_BTN;
        }
        else if (FeedCardType.REMOTE_TEXT_2_BTN.getRemoteTemplateName().equals(templateName)) {
            res = FeedCardType.REMOTE_TEXT_2_BTN;
        }
        else {
            res = FeedCardType.REMOTE_TEXT_3_BTN;
        }

        return res;
    }

    @Override
    public View createLayout(final Context context, ViewGroup container, ImageLoader imageLoader) {
        ViewGroup layoutView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            layoutView = (ViewGroup)inflater.inflate(R.layout.feed_template_buttons, container, false);

            // Title
            TextView titleTv = (TextView)layoutView.findViewById(R.id.feed_templ_title);
            titleTv.setText(title);

            NetworkImageView attributionIcon = (NetworkImageView)layoutView.findViewById(R.id.feed_templ_title_logo);
            // A null URL, or one that fails the WEB_URL pattern, removes the logo view instead of
            // loading an image.
            boolean supportedAttributionIconUrl = attributionIconUrl != null && Patterns.WEB_URL.matcher(attributionIconUrl).matches();
            if (supportedAttributionIconUrl){
                attributionIcon.setImageUrl(attributionIconUrl, imageLoader);
                // img_loading is the default image NetworkImageView shows until the URL's bitmap
                // arrives.
                attributionIcon.setDefaultImageResId(R.drawable.img_loading);
            }
            else {
                layoutView.removeView(attributionIcon);
            }

            // Content
            TextView contentTv = (TextView)layoutView.findViewById(R.id.feed_templ_content);
            contentTv.setText(summary);

            NetworkImageView icon = (NetworkImageView)layoutView.findViewById(R.id.feed_templ_content_image);
            // The same check is applied to the summary image, reusing the boolean.
            supportedAttributionIconUrl = summaryIconUrl != null && Patterns.WEB_URL.matcher(summaryIconUrl).matches();
            if (supportedAttributionIconUrl) {
                icon.setImageUrl(summaryIconUrl, imageLoader);
                icon.setDefaultImageResId(R.drawable.img_loading);
            }
            else {
                layoutView.removeView(icon);
            }

            // Buttons
            ViewGroup btnWrap = (ViewGroup)layoutView.findViewById(R.id.feed_templ_btn_wrap);
            inflateButtons(context, layoutView, btnWrap, this);

            // Tapping the title, content or image acts like the read button
            final View.OnClickListener readListener = getReadActionClickListener(context);
            if (readListener != null) {
                contentTv.setOnClickListener(readListener);
                titleTv.setOnClickListener(readListener);
                icon.setOnClickListener(readListener);
            }
        }

        catch (Exception e) {
            // Errors are logged under a fixed tag, and the possibly partial view, or null, is
            // returned.
            Mlog.e("feed.textcard", "error creating layout", e);
        }

        return layoutView;
    }

    /**
     * Scans actionButtons in order and takes the first whose buttonType equals "read", ignoring
     * case. With no such button it returns null, and createLayout then attaches no tap listeners.
     */
    private View.OnClickListener getReadActionClickListener(final Context context) {
        FeedCardButton readBt = null;

        if (actionButtons != null && !actionButtons.isEmpty()) {
            for (FeedCardButton btn : actionButtons) {
                if ("read".equalsIgnoreCase(btn.buttonType)) {
                    readBt = btn;
                    break;
                }
            }
        }

        // Copied into a final local so the anonymous listener can capture it.
        final FeedCardButton readButton = readBt;
        return readButton != null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readButton.performAction(ButtonsTemplateRemoteFeedCard.this, context);
            }
        } : null;
    }



    /**
     * Static and given the card as a parameter, so it depends only on card.actionButtons and
     * FeedParser.BUTTON_NAMES. Each shown button gets weight 1, so shown buttons split the row's
     * width equally.
     */
    public static void inflateButtons(final Context context, ViewGroup layoutView, ViewGroup btnContainer, final RemoteFeedCard card) {
        // Converts the 8 dp divider margins to pixels; with density 2.0 each margin is 16 px.
        float density = context.getResources().getDisplayMetrics().density;

        LayoutInflater btnInflater = LayoutInflater.from(context);
        LinearLayout.LayoutParams params;

        if (card.actionButtons != null && !card.actionButtons.isEmpty()) {
            // Counts the dividers still to add, one fewer than the shown buttons, so no divider follows
            // the last shown button.
            int cntr = -1;
            // Example: types A, B, C where only B lacks a text resource leave cntr at 1. A then
            // gets a divider and cntr drops to 0, and C gets none.
            for (FeedCardButton shown : card.actionButtons) {
                Integer shownResId = FeedParser.BUTTON_NAMES.get(shown.buttonType);
                if (shownResId != null && shownResId > 0) {
                    cntr++;
                }
            }
            for (final FeedCardButton button : card.actionButtons) {
                // Inflated with layoutView as the parent for layout params but not attached. Only
                // buttons with a text resource are added to btnContainer.
                Button b = (Button)btnInflater.inflate(R.layout.feed_action_btn, layoutView, false);
                Integer resId = FeedParser.BUTTON_NAMES.get(button.buttonType);
                if (resId != null && resId > 0) { // buttons without a text resource are not shown
                    b.setText(context.getString(resId));
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            button.performAction(card, context);
                        }
                    });

                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    params.weight = 1;


                    btnContainer.addView(b, params);

                    // Add divider between buttons
                    if (cntr > 0) {
                        View div = btnInflater.inflate(R.layout.feed_action_btn_separator, layoutView, false);
                        // Each divider is 1 pixel wide with weight 0, so it takes no share of the
                        // extra width.
                        params = new LinearLayout.LayoutParams(
                                1,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        params.weight = 0;
                        params.topMargin = (int)(8 * density);
                        params.bottomMargin = (int)(8 * density);

                        btnContainer.addView(div, params);

                        cntr--;
                    }
                }

            }
        }
        else {
            // With no action buttons, the empty container is removed from layoutView.
            layoutView.removeView(btnContainer);
        }
    }
}
