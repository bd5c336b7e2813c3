/*
 * Stand-in for Play services' sign-in resolution screen (the activity behind a SIGN_IN_REQUIRED
 * ConnectionResult's resolution). It opens the system's account chooser for Google accounts; the
 * account picked becomes the app's default account (see GoogleApiClient), so the app's next
 * connect succeeds. Its result is the chooser's.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GoogleApiClient.GOOGLE_ACCOUNT_TYPE}, null, null, null, null), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            GoogleApiClient.setDefaultAccount(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
        setResult(resultCode);
        finish();
    }
}
