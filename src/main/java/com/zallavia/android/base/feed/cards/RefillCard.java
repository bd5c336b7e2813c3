/*
 * Represents a refill reminder for one schedule group as a feed card that is stored in the
 * database and rebuilt from it. addRefillCard and removeRefillCard each build a throwaway card
 * whose unique ID comes from the group ID, so adding replaces and removing deletes the same row.
 * createFromJson reloads the group by that ID. createLayout fills the pill image, name,
 * remaining-refill text and buttons. When coupons are enabled it also starts a GoodRx lookup, and
 * the onGoodRxDataFetched callback later edits the header through the root and ctx fields stored
 * here.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.activities.GetCouponsActivity;
import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.RX_TYPE;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.GoodRxHelper;
import com.zallavia.android.base.helpers.GoodRxTask.GetCouponLine;
import com.zallavia.android.base.helpers.GoodRxTask.GoodRxListener;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class RefillCard extends LocalFeedCard implements GoodRxListener {
    private static final String TAG = RefillCard.class.getSimpleName();
    private static final String US = "US";

    /**
     * Set in createLayout only when coupons are enabled, then read by onGoodRxDataFetched to
     * format the header string.
     */
    private Context ctx;
    private boolean isUnread;
    private ScheduleGroup group;
    private int sortIndex = FeedCardType.SORT_ORDER_REFILL;

    /**
     * Kept as a field so the coupon callback can still find the header view after createLayout has
     * returned. It is reset to null at the start of each createLayout.
     */
    private ViewGroup root;

    public static void addRefillCard(ScheduleGroup group) {
        // Groups whose refill type is NONE get no card.
        if (group.getRefillType() != RX_TYPE.NONE) {
            RefillCard card = new RefillCard(group);
            card.setUnread(true);
            card.getUniqueId();
            // toDbItem logs and returns null if building the JSON or the item throws.
            FeedDbItem dbItem = card.toDbItem();
            DatabaseManager.getInstance().replaceFeedDbItem(dbItem);
        } else {
            Mlog.d("feed.refill", "no need to add refill card for group " + group.getId());
        }
    }

    /**
     * @return true if removed
     */
    public static boolean removeRefillCard(ScheduleGroup group) {
        // Only the group ID matters here. The card is created to reproduce the same unique ID and
        // database item that addRefillCard wrote.
        RefillCard card = new RefillCard(group);
        return DatabaseManager.getInstance().deleteFeedDbItem(card.toDbItem());
    }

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
        // not used
    }

    @Override
    public String getUniqueId() {
        // For group 12 this gives "refill group: 12", one ID per group. That is why the replace
        // and delete calls in the static helpers address the same row.
        return "refill group: " + group.getId();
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
        return FeedCardType.LOCAL_REFILL;
    }

    @Override
    public FeedDbItem toDbItem() {
        FeedDbItem dbItem = null;
        try {
            JSONObject json = new JSONObject();
            // Only the group ID is persisted, e.g. {"groupId":12}. The rest of the group is read
            // back from the database in createFromJson.
            json.put("groupId", group.getId());
            dbItem = new FeedDbItem(getUniqueId(), getType(), isUnread());
            dbItem.setSortOrder(getSortIndex());
            dbItem.setJsonData(json.toString());
        } catch (Exception e) {
            Mlog.e("feed.local.refill", "toDbItem", e);
        }
        return dbItem;
    }

    @Override
    public FeedCard createFromJson(String jsonString) {
        // Acts as a factory: the result is a new card built from the stored group ID, and this
        // card's own group is not used.
        FeedCard card = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            int groupId = json.getInt("groupId");

            // If the group no longer exists, no card is built; the method logs and returns null.
            ScheduleGroup group = DatabaseManager.getInstance().getScheduleGroupById(groupId);
            if (group != null) {
                // Called on the loaded group before the card is built, so the card receives the
                // group after this extra database read.
                DatabaseManager.getInstance().getGroupData(group);
                card = new RefillCard(group);
            } else {
                Mlog.e("feed.local.refill", "Didn't find group: " + groupId);
            }
        } catch (Exception e) {
            Mlog.e("feed.local.refill", "createFromJson", e);
        }
        return card;
    }

    // instance
    public RefillCard(ScheduleGroup group) {
        super();
        this.group = group;
        this.sortIndex = FeedCardType.SORT_ORDER_REFILL;
    }

    public RefillCard() {
        super();
        this.sortIndex = FeedCardType.SORT_ORDER_REFILL;
    }

    @Override
    public View createLayout(Context ctx, ViewGroup container, ImageLoader mImageLoader) {
        root = null;
        try {
            root = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.feed_refill, container, false);

            ImageView imageView = (ImageView) root.findViewById(R.id.feed_refill_pillimage);

            imageView.setImageBitmap(UIHelper.createPillBitmap(group.getMedicine().getShape(), group.getMedicine().getColor(), ctx));
            imageView.setScaleType(ScaleType.FIT_CENTER);

            TextView tv = (TextView) root.findViewById(R.id.feed_refill_medname);
            String name = StringHelper.getPillNameWithDosage(group.getMedicine(), group, ctx);
            tv.setText(name);

            tv = (TextView) root.findViewById(R.id.feed_refill_pillinfo);
            String infoStr = StringHelper.getRefillLeftText(group, ctx);
            tv.setText(infoStr);

            Button btnRefill = (Button) root.findViewById(R.id.feed_refill_btn_refill);
            btnRefill.setText(R.string.prerefill_dialog_refill_btn);
            btnRefill.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefillClicked(v.getContext());
                }
            });

            Button btnDismiss = (Button) root.findViewById(R.id.feed_refill_btn_dismiss);
            btnDismiss.setText(R.string.button_dismiss_card);
            btnDismiss.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCard();
                }
            });

            // load coupons
            final View couponLayout = root.findViewById(R.id.good_rx_layout);
            final Button btnCoupon = (Button) root.findViewById(R.id.feed_refill_btn_coupon);
            final View couponSeparator = root.findViewById(R.id.feed_refill_btn_coupon_separator);
            // When coupons are disabled, the coupon layout, button and separator are hidden
            // together.
            if (GoodRxHelper.isCouponsEnabled(ctx)) {
                couponLayout.setVisibility(View.VISIBLE);
                btnCoupon.setVisibility(View.VISIBLE);
                couponSeparator.setVisibility(View.VISIBLE);
                btnCoupon.setText(R.string.good_rx_get_coupon);
                btnCoupon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the ctx passed to createLayout, which the anonymous listener
                        // captures.
                        Intent launch = new Intent(ctx, GetCouponsActivity.class);
                        ctx.startActivity(launch);
                    }
                });

                // The card itself is passed as the listener, so the result arrives in
                // onGoodRxDataFetched.
                GoodRxHelper task = new GoodRxHelper(ctx, this);
                task.getRxCoupons(group);

                // Stored after the request is started; the callback reads this field.
                this.ctx = ctx;
            }
            else {
                couponLayout.setVisibility(View.GONE);
                btnCoupon.setVisibility(View.GONE);
                couponSeparator.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Mlog.e("feed.refill.card", "error creating layout", e);
        }
        return root;
    }

    final void onRefillClicked(Context ctx) {
        try {
            // Deleted groups are ignored: no activity starts and the card is not dismissed.
            if (!group.isDeleted()) {
                Intent launch = new Intent(ctx, MedDetailsActivity.class);
                // With CLEAR_TOP, if MedDetailsActivity is already in the task, the activities
                // above it are closed and it receives this intent.
                launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launch.putExtra("showRefillDialog", true);
                launch.putExtra("group", group);
                ctx.startActivity(launch);
                // Dismissal runs only after startActivity returns; if anything throws first, the
                // exception is logged and the card stays.
                dismissCard();
            }
        } catch (Exception e) {
            Mlog.e("feed.refill", "Error launching MedInfo", e);
        }
    }

    @Override
    public void onGoodRxDataFetched(GetCouponLine result) {

        String price = result.price;
        String name = result.medName;
        // Normalises the medicine name, e.g. " Ibuprofen " becomes "ibuprofen". The fetched name
        // is compared as is, so it only matches if it is already trimmed and lowercase.
        String drugName = group.getMedicine().getName().trim().toLowerCase();
        // The header changes only when a price is present and the names match exactly; otherwise
        // it keeps the layout's text.
        if (!TextUtils.isEmpty(price)) {
            if (name.equals(drugName)) {
                TextView header = (TextView) root.findViewById(R.id.good_rx_header);
                header.setText(ctx.getString(R.string.med_details_good_rx_starting_from, price));
            }
        }
    }

}
