/*
 * Requests three floating tips on the main screen through the activity's tips manager: one below
 * the toolbar, one to the left of the floating menu's main button, and one above the pill box hour
 * icons. Each tip is placed in the mainscreen_root layout and keyed by a FloatingTipsIds value.
 * MainActivityPagerChangeListener uses that same key to dismiss the swipe tip.
 */
package com.zallavia.android.base.activities;

import android.view.ViewGroup;

import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

class MainActivityShowFloatingTipsRunnable implements Runnable {

    final MainActivity activity;

    MainActivityShowFloatingTipsRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Offsets are converted from dp to pixels with UIHelper.getDP. This menu tip gets 8 dp
            // and -4 dp, while the other two tips get zero offsets.
            activity.floatingTipsManager.show(activity, activity.toolbar,
                    activity.getString(R.string.floating_tip_main_activity_menu), FloatingTips.POS.BELOW, FloatingTips.TYPE.LEFT, FloatingTips.ALIGN.LEFT,
                    false, UIHelper.getDP(activity, 8), UIHelper.getDP(activity, -4),
                    (ViewGroup) activity.findViewById(R.id.mainscreen_root), false, FloatingTipsIds.DISCOVER_MORE);
            activity.floatingTipsManager.show(activity, activity.superFab.findViewById(R.id.superfab_main_button),
                    activity.getString(R.string.floating_tip_main_activity_fab), FloatingTips.POS.LEFT_TO,
                    false, UIHelper.getDP(activity, 0), UIHelper.getDP(activity, 0),
                    (ViewGroup) activity.findViewById(R.id.mainscreen_root), false, FloatingTipsIds.FAB);
            // Only this call passes true as the last boolean before the id. This is the swipe tip
            // that is dismissed once the user changes page.
            activity.floatingTipsManager.show(activity, activity.findViewById(R.id.pillbox_hour_icons_wrapper),
                    activity.getString(R.string.floating_tip_main_activity_swipe_pillbox), FloatingTips.POS.ABOVE,
                    false, UIHelper.getDP(activity, 0), UIHelper.getDP(activity, 0),
                    (ViewGroup) activity.findViewById(R.id.mainscreen_root), true, FloatingTipsIds.SWIPE_PILLBOX);
        }
        catch (Exception e){}
    }
}
