/*
 * Handles the sign-up button. It logs the click, loads the default user from the database, opens
 * MyProfileActivity with that user under the "existuser" extra, and then dismisses the dialog.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.view.View;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;

class MainActivitySignUpClickListener implements View.OnClickListener {

    final MainActivity.SignupDialog dialog;

    MainActivitySignUpClickListener(MainActivity.SignupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AnalyticsHelper.sendGA("Promotion", "Sign Up dialog", "Sign Up clicked");
        User existUser = DatabaseManager.getInstance().getDefaultUser();
        Intent regIntent = new Intent(dialog.getActivity(), MyProfileActivity.class);
        // This putExtra overload only compiles because User is Serializable or Parcelable, which
        // lets the object travel inside the intent.
        regIntent.putExtra("existuser", existUser);
        // The intent is built from getActivity and started before dismiss is called, while the
        // dialog still has its host activity.
        dialog.startActivity(regIntent);
        dialog.dismiss();
    }
}
