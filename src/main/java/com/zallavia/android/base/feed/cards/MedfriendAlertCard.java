/*
 * Local feed card telling the user that a medfriend missed a scheduled dose, with buttons to call,
 * text or email that person. addMedfriendCard stores an unread card and removeMedfriendCard
 * deletes one; both build a card from the same user, group and schedule item. toDbItem saves only
 * the three ids as JSON, and createFromJson reloads the objects from the database by those ids.
 * Each button logs an analytics event, opens the matching intent and then dismisses and deletes
 * the card.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class MedfriendAlertCard extends LocalFeedCard {

    /**
     * Read by the click listeners at tap time for the phone number and email address.
     */
    User user;
    private ScheduleGroup group;
    private ScheduleItem item;
    private String uniqueId;
    private boolean isUnread;
    private int sortIndex;

    /**
     * Every argument is dereferenced, both for the unique id and for the log line, so none may be
     * null.
     */
    public static void addMedfriendCard(User user, ScheduleGroup group, ScheduleItem item) {
        MedfriendAlertCard card = new MedfriendAlertCard(user, group, item);
        card.setUnread(true);
        FeedDbItem feedDbItem = card.toDbItem();
        DatabaseManager.getInstance().replaceFeedDbItem(feedDbItem);
        Mlog.d("feed.refill", "added MedFriend Alert card for: " + user.getName() + ", " +
                group.getMedicine().getName() + ", " + item.getOriginalDateTime().toString());
    }
    
    /**
     * Builds a throwaway card only to derive the same unique id and data as addMedfriendCard, then
     * returns the database manager's result for the delete.
     */
    public static boolean removeMedfriendCard(User user, ScheduleGroup group, ScheduleItem item) {
        MedfriendAlertCard card = new MedfriendAlertCard(user, group, item);
        return DatabaseManager.getInstance().deleteFeedDbItem(card.toDbItem());
    }

    @Override
    public View createLayout(final Context context, ViewGroup feedList, ImageLoader imageLoader) {
        ViewGroup currentCardView = null;
        try {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View remoteCard = mInflater.inflate(R.layout.feed_medfirend_alert, feedList, false);
            currentCardView = (ViewGroup)remoteCard;
            
            ((ImageView) currentCardView.findViewById(R.id.feed_medfr_alert_avatar))
                        .setImageDrawable(UIHelper.getAvatar(user, context));

            ((TextView) currentCardView.findViewById(R.id.feed_medfr_alert_content))
                    .setText(context.getString(R.string.medfriend_forgot_message,
                            StringHelper.getUserNameOrDefault(user, context)));

            String strPill = StringHelper.getPillNameWithDosage(group.getMedicine(), group, context);
            // Shows the schedule item's original date and time after the pill name and dosage,
            // joined by a comma and a space.
            String strTime = UIHelper.createTimeFormat(context, null).format(this.item.getOriginalDateTime());
            ((TextView) currentCardView.findViewById(R.id.feed_medfr_alert_pillinfo))
                        .setText(strPill + ", " + strTime);

            // One subject string is shared by the sms and email buttons.
            final String action_email_subject = context.getString(R.string.crossalarm_action_email_subject);
            
            Button callBtn = (Button) currentCardView.findViewById(R.id.feed_medfr_alert_btn_call);
            callBtn.setText(R.string.button_call);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "call btn (feed)");
                    GeneralHelper.openDialerIntent(user.getPhone(), v.getContext());
                    dismissAndDelete();
                }
            });

            Button smsBtn = (Button) currentCardView.findViewById(R.id.feed_medfr_alert_btn_sms);
            smsBtn.setText(R.string.button_sms);
            smsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "sms btn (feed)");
                    GeneralHelper.openSmsIntent(user.getPhone(), action_email_subject, true, v.getContext());
                    dismissAndDelete();
                }
            });

            Button emailBtn = (Button) currentCardView.findViewById(R.id.feed_medfr_alert_btn_email);
            emailBtn.setText(R.string.button_email);
            // Three newlines come before the footer line, which embeds the share download link
            // text.
            final String textBody = "\n\n\n" +
                    context.getString(R.string.email_footer_line, context.getString(R.string.download_link_settings_share));

            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "email btn (feed)");
                    GeneralHelper.openEmailIntent(user.getEmail(), action_email_subject,
                            textBody, true, v.getContext());
                    dismissAndDelete();
                }
            });            
        } catch (Exception e) {
            Mlog.e("feed.mfalert.card" , "error creating layout", e);
        }
        return  currentCardView;
    }

    /**
     * Posts the removal event first, then deletes using an item rebuilt from the current user,
     * group and schedule item, so those fields must still be set.
     */
    final void dismissAndDelete() {
        dismissCard();
        DatabaseManager.getInstance().deleteFeedDbItem(toDbItem());
    }
    
    /**
     * The unique id combines user id and schedule item id, e.g. user 7 and item 42 give "medfriend
     * card: 7_42"; the group is not part of it, so two cards differing only in group share an id.
     */
    public MedfriendAlertCard(User user, ScheduleGroup group, ScheduleItem item) {
        this.user = user;
        this.group = group;
        this.item = item;
        uniqueId = "medfriend card: " + user.getId() + "_" + item.getId();
        sortIndex = FeedCardType.SORT_ORDER_MEDFRIEND_ALERT;
    }
    
    /**
     * Leaves user, group and item null, so toDbItem on such an instance throws internally and
     * returns null; createFromJson does not read these fields.
     */
    public MedfriendAlertCard() { 
        sortIndex = FeedCardType.SORT_ORDER_MEDFRIEND_ALERT; 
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
        this.sortIndex = lastOrdering;
    }

    @Override
    public FeedCardType getType() {
        return FeedCardType.LOCAL_MEDFRIEND_ALERT;
    }

    @Override
    public FeedDbItem toDbItem() {
        // The local name item shadows the schedule item field, which is why the field is read as
        // this.item below.
        FeedDbItem item = null;
        try {
            JSONObject jsonData = new JSONObject();
            // These three keys must match the ones createFromJson reads back with getInt.
            jsonData.put("userId", user.getId());
            jsonData.put("groupId", group.getId());
            jsonData.put("itemId", this.item.getId());

            item = new FeedDbItem(getUniqueId(), getType(), isUnread());
            item.setSortOrder(getSortIndex());
            item.setJsonData(jsonData.toString());
        } catch (Exception e) {
            Mlog.e("feed.local.medfriend", "toDbItem", e);
        }
        return item;
    }

    @Override
    public FeedCard createFromJson(String json) {
        try {
            JSONObject jsonData = new JSONObject(json);
            int groupId = jsonData.getInt("groupId");
            int userId = jsonData.getInt("userId");
            int itemId = jsonData.getInt("itemId");

            User user = DatabaseManager.getInstance().getUserById(userId);
            ScheduleGroup group = DatabaseManager.getInstance().getScheduleGroupById(groupId);
            ScheduleItem item = DatabaseManager.getInstance().getScheduleDataById(itemId);

            if (user != null && group != null && item != null) {
                // Called on the group before the card is built; createLayout later reads the
                // group's medicine for the pill text.
                DatabaseManager.getInstance().getGroupData(group);
                // The rebuilt card keeps the default unread flag of false and the medfriend sort
                // index.
                return new MedfriendAlertCard(user, group, item);
            }

            Mlog.e("feed.local.medfriend", "one of User/Group/Item is null");
        } catch (Exception e) {
            Mlog.e("feed.local.medfriend", "createFromJson", e);
        }
        return null;
    }


}
