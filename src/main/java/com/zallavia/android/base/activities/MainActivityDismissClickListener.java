/*
 * Dismisses the sign-up dialog it was built for, with no analytics and no navigation.
 */
package com.zallavia.android.base.activities;

import android.view.View;

class MainActivityDismissClickListener implements View.OnClickListener {

    final MainActivity.SignupDialog dialog;

    MainActivityDismissClickListener(MainActivity.SignupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
