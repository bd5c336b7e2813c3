/*
 * Local feed card that promotes coupon search. addGoodRxCard stores an unread instance through the
 * database manager, createFromJson rebuilds it, and createLayout draws it. The cancel button
 * dismisses the card and deletes its stored item, while the find coupons button opens
 * GetCouponsActivity and leaves the card in place. The card holds no data of its own, so its
 * stored JSON is an empty object and every instance shares one fixed unique id.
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
import com.zallavia.android.base.activities.GetCouponsActivity;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class GoodRxPromoFeedCard extends LocalFeedCard {

    /**
     * Fixed id shared by every instance, so each call to addGoodRxCard passes the database manager
     * the same key rather than a new one.
     */
    private String uniqueId = "local_good_rx";
    private boolean isUnread;
    private int sortIndex = FeedCardType.SORT_ORDER_GOOD_RX_PROMOTION;

    /**
     * Marks the new card unread before converting it, because toDbItem copies the unread flag into
     * the stored item.
     */
    public static void addGoodRxCard() {
        GoodRxPromoFeedCard card = new GoodRxPromoFeedCard();
        card.setUnread(true);
        FeedDbItem item = card.toDbItem();
        DatabaseManager.getInstance().replaceFeedDbItem(item);
        Mlog.d("GoodRxPromoFeedCard", "add goodRx feed card");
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
        return FeedCardType.LOCAL_GOOD_RX_PROMOTION;
    }

    /**
     * Returns null if building the item throws; the exception is only logged.
     */
    @Override
    public FeedDbItem toDbItem() {
        FeedDbItem item = null;
        try {
            JSONObject jsonData = new JSONObject();
            item = new FeedDbItem(getUniqueId(), getType(), isUnread());
            item.setSortOrder(getSortIndex());
            item.setJsonData(jsonData.toString());
        } catch (Exception e) {
            Mlog.e("feed.local.goodRx", "toDbItem", e);
        }
        return item;
    }

    @Override
    public FeedCard createFromJson(String json) {
        return new GoodRxPromoFeedCard();
    }

    @Override
    public View createLayout(final Context context, ViewGroup parent, ImageLoader requestQueue) {
        ViewGroup currentCardView = null;
        try {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View remoteCard = mInflater.inflate(R.layout.good_rx_feed_card_layout, parent, false);
            currentCardView = (ViewGroup)remoteCard;
            ImageButton cancelBtn = (ImageButton)remoteCard.findViewById(R.id.ImageButtonCancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAndDelete();
                }
            });
            
            Button findCouponsBtn = (Button)remoteCard.findViewById(R.id.buttonFindCoupons);
            findCouponsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent couponsIntent = new Intent(context,GetCouponsActivity.class);
                    context.startActivity(couponsIntent);
                }
            });
        } catch (Exception e) {
            Mlog.e("feed.goodRx.card" , "error creating layout", e);
        }
        return currentCardView;
    }

    /**
     * Posts the removal event first, then passes the database manager an item rebuilt from this
     * card's current id, type and sort index for deletion.
     */
    final void dismissAndDelete() {
        dismissCard();
        DatabaseManager.getInstance().deleteFeedDbItem(toDbItem());
    }
}
