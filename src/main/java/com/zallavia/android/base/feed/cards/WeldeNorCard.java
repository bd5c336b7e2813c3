/*
 * Local feed card offering to import medications through WeldeNorImportMedsActivity.
 * addWeldeNorCard stores an unread instance under one fixed id, createFromJson rebuilds it without
 * reading any data, and createLayout draws it with a cancel button and an import button. Both
 * buttons end by dismissing the card and deleting its stored item. Drawing the card also turns off
 * the Config flag for showing it.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.activities.WeldeNorImportMedsActivity;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class WeldeNorCard extends LocalFeedCard {

    /**
     * Every instance shares this id and the SORT_ORDER_HUMAN_API index, which goes with the
     * LOCAL_HUMAN_API type returned by getType.
     */
    private String uniqueId = "local_human_api";
    private boolean isUnread;
    private int sortIndex = FeedCardType.SORT_ORDER_HUMAN_API;

    /**
     * Sets unread before conversion because toDbItem copies that flag into the stored item.
     */
    public static void addWeldeNorCard() {
        WeldeNorCard card = new WeldeNorCard();
        card.setUnread(true);
        FeedDbItem item = card.toDbItem();
        DatabaseManager.getInstance().replaceFeedDbItem(item);
    }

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
    public void setSortIndex(int lastOrdering) {
        sortIndex = lastOrdering;
    }

    @Override
    public FeedCardType getType() {
        return FeedCardType.LOCAL_HUMAN_API;
    }

    @Override
    public FeedDbItem toDbItem() {
        FeedDbItem item = null;
        try {
            JSONObject jsonData = new JSONObject();
            item = new FeedDbItem(getUniqueId(), getType(), isUnread());
            item.setSortOrder(getSortIndex());
            item.setJsonData(jsonData.toString());
        } catch (Exception e) {
            Mlog.e("feed.local.weldeNor", "toDbItem", e);
        }
        return item;
    }

    @Override
    public FeedCard createFromJson(String json) {
        return new WeldeNorCard();
    }

    @Override
    public View createLayout(final Context context, ViewGroup parent,
                             ImageLoader imageLoader) {
        ViewGroup card = null;

        try {
            // Cleared at the start, before inflation, so the flag is off once the card has been
            // drawn even if a later step throws.
            Config.setShowWeldeNorFeedCard(context, false);
            LayoutInflater mInflater = LayoutInflater.from(context);
            card = (ViewGroup) mInflater.inflate(R.layout.human_api, parent, false);

            TextView subTitle = (TextView)card.findViewById(R.id.textView_human_api_subtitle);
            // The subtitle resource is a format string that takes the in-app name as its argument.
            String subTitleText = String.format(context.getString(R.string.human_api_subtitle),context.getString(R.string.app_inapp_name));
            subTitle.setText(subTitleText);
            ImageButton cancelBtn = (ImageButton)card.findViewById(R.id.human_api_cancel_button);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAndDelete();
                }
            });
            Button importMedsBtn = (Button)card.findViewById(R.id.import_meds_btn);
            importMedsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AloomaWrapper aloomaWrapper = new AloomaWrapper();
                    aloomaWrapper.addProperty("source","feed screen");
                    aloomaWrapper.trackEvent("human api request connection");
                    Intent importIntent = new Intent(context,WeldeNorImportMedsActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP, set with setFlags so no other flags remain, closes
                    // any activities above an existing import screen in the task before it is
                    // shown.
                    importIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(importIntent);
                    AnalyticsHelper.sendGA("App usage","human api import meds","feed card");
                    // Dismissal comes last, after the activity start and analytics, so the stored
                    // item is deleted once the user has chosen to import.
                    dismissAndDelete();
                }
            });
        } catch (Exception e) {
            Mlog.e("feed.weldeNor.card" , "error creating layout", e);
        }

        // Null only if inflation failed; a later exception still returns the partly set up view.
        return card;
    }

    final void dismissAndDelete() {
        dismissCard();
        DatabaseManager.getInstance().deleteFeedDbItem(toDbItem());
    }
}
