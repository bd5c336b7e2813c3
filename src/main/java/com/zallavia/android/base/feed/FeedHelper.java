package com.zallavia.android.base.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zallavia.android.base.activities.FeedsActivity;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.FeedBadgeCount;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

/**
 * Keeps the toolbar feed icon: its unread badge, which follows the unread feed items stored in the
 * database, and opening the feed, which marks every item read.
 */
public class FeedHelper {

    private final Activity activity;

    public FeedHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Feed requests need a default user the server knows, i.e. one with a server id.
     */
    public static boolean isAllowGetFeedRequests(Context context) {
        User user = DatabaseManager.getInstance().getDefaultUser();
        return user != null && user.getServerId() > 0;
    }

    /**
     * Wires the feed menu item's icon to open the feed and returns its badge.
     */
    public TextView setupFeedIcon(Menu menu) {
        View feedIcon = MenuItemCompat.getActionView(menu.findItem(R.id.main_menu_feed));
        feedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedIconClicked(true);
            }
        });
        return (TextView) feedIcon.findViewById(R.id.feed_badge_count);
    }

    /**
     * Posts the number of unread feed items, which the screen showing the badge subscribes to.
     */
    public void updateFeedCounter() {
        BusProvider.getInstance().post(new FeedBadgeCount(DatabaseManager.getInstance().getFeedUnreadCount()));
    }

    /**
     * Marks the feed read (the badge goes to 0) and, when openFeed is set, opens the feed screen.
     */
    public void onFeedIconClicked(boolean openFeed) {
        Config.saveBooleanPref("is_feed_opened_once", true, activity);
        DatabaseManager.getInstance().markAllFeedItemsRead();
        BusProvider.getInstance().post(new FeedBadgeCount(0));
        if (openFeed) {
            activity.startActivity(new Intent(activity, FeedsActivity.class));
        }
    }
}
