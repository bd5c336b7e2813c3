/*
 * Base FragmentActivity that ties analytics and the event bus to the lifecycle. Analytics starts
 * and stops with onStart and onStop. The bus is registered in onResume and unregistered in
 * onPause, so subscribers get events only while in the foreground. onCreate sets both flags to
 * true, so subclasses must call the disable methods after super.onCreate and before onStart. It
 * also keeps at most one blocking progress dialog and re-shows it after recreation.
 */
package com.zallavia.android.base.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

public class DefaultFragmentActivity extends FragmentActivity {

    private ProgressDialog progressDialog;
    private boolean useBusProvider;
    private boolean useGoogleAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBusProvider = true;
        useGoogleAnalytics = true;
        // The key is written by onSaveInstanceState and is true only if a dialog was showing. The
        // dialog comes back with the default text, because custom text is not saved.
        boolean restoreProgressDialog = (savedInstanceState != null && savedInstanceState.getBoolean("restoreProgress", false));
        if (restoreProgressDialog) {
            showProgress();
        }
    }

    /**
     * Has effect only when called after super.onCreate, which resets the flag to true.
     */
    protected void disableBusProvider() {
        useBusProvider = false;
    }

    protected void disableGoogeleAnalytics() {
        useGoogleAnalytics = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (useGoogleAnalytics) {
            AnalyticsHelper.getInstance().startActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (useBusProvider) {
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (useBusProvider) {
            BusProvider.getInstance().unregister(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (useGoogleAnalytics) {
            AnalyticsHelper.getInstance().stopActivity(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // hideProgress dismisses the dialog before the state is saved and reports whether one was
        // showing, which onCreate uses to show it again.
        outState.putBoolean("restoreProgress", hideProgress());
        super.onSaveInstanceState(outState);
    }

    protected void showProgress() {
        showProgress(null);
    }

    protected void showProgress(String text) {
        // Null or empty text falls back to message_pleasewait.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.message_pleasewait);
        }
        // Any earlier dialog is dismissed first, so only one is ever referenced.
        hideProgress();
        // Indeterminate and not cancelable, so only hideProgress can close it.
        progressDialog = ProgressDialog.show(this, null, text, true, false);
    }

    /**
     * Returns true only when a showing dialog was dismissed. Calling it with no dialog is a no-op
     * that returns false.
     */
    protected boolean hideProgress() {
        boolean ret = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
            ret = true;
        }
        return ret;
    }

    @Override
    public MyApplication getApplicationContext() {
        // The cast holds only when the application class is MyApplication; any other class throws
        // ClassCastException.
        return (MyApplication) super.getApplicationContext();
    }

}
