package com.zallavia.android.base.activities;

import android.support.v4.view.ViewPager;

/**
 * Keeps the date widget, current-hour highlight and swipe tip in step with the selected pill page.
 */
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
            activity.floatingTipsManager.dismiss(MainActivity$FloatingTipsIds.SWIPE_PILLBOX.getId());

        // update date widget:
        activity.updateDateWidget(position);
        activity.highlightCurrentHour(position);

    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
