/*
 * A local card that promotes a contest sign-up, with a close button and a read-more button that
 * opens ContestInfoActivity. The static helpers add or delete its database row. The row key and
 * sort order come from field defaults, so a freshly built card maps to the same row each time.
 * Either button records an Apptimize event, saves false through Config.saveViralSharePromoDialog,
 * dismisses the card and deletes its row.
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
import com.zallavia.android.base.activities.ContestInfoActivity;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class ContestCard extends LocalFeedCard {

    private boolean isUnread;
    /**
     * The default key that toDbItem writes as the row's unique id.
     */
    private String uniqueId = "546318";
    private int sortIndex = FeedCardType.SORT_ORDER_CONTEST_SIGNUP;

    /**
     * Stores an unread card's row through replaceFeedDbItem, then records the Apptimize load
     * event.
     */
    public static void addContestCard(){
        ContestCard contestCard = new ContestCard();
        contestCard.setUnread(true);
        FeedDbItem dbItem = contestCard.toDbItem();
        DatabaseManager.getInstance().replaceFeedDbItem(dbItem);
        Apptimize.track("vsp feed card loaded");
    }

    /**
     * A new instance carries the default unique id, so its row matches the one addContestCard
     * stored. Returns deleteFeedDbItem's boolean result.
     */
    public static  boolean removeContestCard() {
        ContestCard  contestCard = new ContestCard();
        return DatabaseManager.getInstance().deleteFeedDbItem(contestCard.toDbItem());

    }


    public ContestCard() {
    }

    /**
     * The stored JSON is ignored. The new card has the default id and sort index, and isUnread is
     * false.
     */
    @Override
    public FeedCard createFromJson(String jsonData) {

        //just create a new instance of the card this card has no data
        return new ContestCard();
    }

    @Override
    public View createLayout(final Context context, ViewGroup container, ImageLoader imageLoader) {
        ViewGroup layoutView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            layoutView = (ViewGroup) inflater.inflate(R.layout.contest_info_signup, container, false);
            ImageButton closeBtn = (ImageButton) layoutView.findViewById(R.id.ImageButtonCancel);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Apptimize.track("vsp dismiss button clicked");
                    Config.saveViralSharePromoDialog(context,false);
                    dismissAndDelete();
                }
            });

            Button readMore = (Button) layoutView.findViewById(R.id.buttonReadMore);
            readMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Apptimize.track("vsp read more button clicked");
                    Config.saveViralSharePromoDialog(context, false);
                    // The info screen is started before the card is dismissed and its row deleted.
                    Intent intent = new Intent(context, ContestInfoActivity.class);
                    context.startActivity(intent);
                    dismissAndDelete();
                }
            });
        } catch (Exception e) {
            Mlog.e("feed.contest.card", "error creating layout", e);
        }
        return layoutView;
    }


    /**
     * Calls dismissCard, then deletes the row keyed by the current uniqueId.
     */
    final void dismissAndDelete() {
        dismissCard();
        FeedDbItem dbItem = toDbItem();
        DatabaseManager.getInstance().deleteFeedDbItem(dbItem);
    }

    public FeedCardType getType() {
        return FeedCardType.LOCAL_CONTEST_SIGN_UP;
    }

    public FeedDbItem toDbItem() {
        FeedDbItem res = null;

        try {
            // No fields are added, so the stored JSON is "{}".
            JSONObject json = new JSONObject();

            res = new FeedDbItem(getUniqueId(), getType(), isUnread());
            res.setSortOrder(getSortIndex());
            res.setJsonData(json.toString());
        } catch (Exception e) {
            // On any exception the error is logged and null is returned.
            Mlog.e("feed.local.contest", "toDbItem", e);
        }

        return res;
    }

    public boolean isUnread() {
        return this.isUnread;
    }

    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uuid) {
        this.uniqueId =uuid;
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    public void setSortIndex(int index) {
        this.sortIndex =index;
    }

}
