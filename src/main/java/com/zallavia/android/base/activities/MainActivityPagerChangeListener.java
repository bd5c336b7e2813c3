/*
 * Reacts to pill box page changes. On each selection it dismisses the swipe tip, makes sure the
 * selected PillBoxFragment has restored its state, and then refreshes the date widget and the hour
 * highlight for that position. The scroll callbacks do nothing.
 */
package com.zallavia.android.base.activities;

import android.support.v4.view.ViewPager;

import com.zallavia.android.base.client.fragments.PillBoxFragment;

class MainActivityPagerChangeListener implements ViewPager.OnPageChangeListener {

    final MainActivity activity;

    MainActivityPagerChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // hide the swipe floating tip if the user actually swiped once
        if (activity.floatingTipsManager != null)
            activity.floatingTipsManager.dismiss(FloatingTipsIds.SWIPE_PILLBOX.getId());

        // The cast requires the adapter to produce a PillBoxFragment at every position.
        PillBoxFragment f = (PillBoxFragment) activity.pagerAdapter.instantiateItem(activity.pager, position);
        // State is restored only when it is not yet restored, so selecting the same page again
        // does not restore it twice.
        if (!f.isRestored()) {
            f.restoreInstanceState(true);
        }
        // update date widget:
        activity.updateDateWidget(position);
        activity.highlightCurrentHour(position);

    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
