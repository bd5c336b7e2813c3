/*
 * Handles a click on the promotional banner. It stores that the banner was shown, removes the
 * banner from its parent layout, and opens the campaign website through an ACTION_VIEW intent.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;

class MainActivityAidsDayClickListener implements View.OnClickListener {

    final MainActivity activity;
    final RelativeLayout root;

    MainActivityAidsDayClickListener(MainActivity activity, RelativeLayout root) {
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void onClick(View view) {
        try {
            // remove banner
            Config.saveAidsDayShownPref(true, view.getContext());
            // root must be the banner's parent, because the clicked view itself is the one
            // removed.
            root.removeView(view);
            AnalyticsHelper.sendGA("Promotion", "AIDS day promotion", "click");
            Uri uri = android.net.Uri.parse("http://www.worldaidsday.org");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        catch (Exception e){}
    }
}
