package com.zallavia.android.base.activities;

import android.support.v4.app.r;
import android.support.v4.app.w;

import com.zallavia.android.base.client.fragments.PillBoxFragment;

/**
 * Pager adapter with a fixed number of pill pages, each built from its position.
 */
class MainActivity$PillFragmentsAdapter extends w {
    public static final int COUNT = 71; // the number of available pages
    /**
     * With 71 pages the center is 35, leaving 35 pages on each side.
     */
    public static final int CENTER_POSITION = COUNT / 2;

    final MainActivity activity;

    public MainActivity$PillFragmentsAdapter(MainActivity activity, r mgr) {
        super(mgr);

        this.activity = activity;
    }

    @Override
    public PillBoxFragment getItem(int pos) {
        return PillBoxFragment.newInstance(pos);
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
