/*
 * Base ActionBarActivity for screens with a toolbar. It follows the same lifecycle pattern as
 * DefaultFragmentActivity: analytics on start and stop, the event bus on resume and pause, and a
 * progress dialog restored after recreation. It also activates FacebookWrapper while resumed and
 * hides the soft keyboard on pause. Lollipop window transitions and status bar colour are set
 * through version-guarded helpers that do nothing on older releases. The snackbar helpers all end
 * in prepareSnackBar, which can move a given view up while a snackbar shows and back down when it
 * hides.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.view.View;

import com.github.mrengineer13.snackbar.SnackBar;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.normezo.sdk.NormeZo;

public class DefaultFragmentActivityActionBar extends android.support.v7.app.ActionBarActivity {

    private ProgressDialog progressDialog;
    private boolean useBusProvider;
    private boolean useGoogleAnalytics;
    private boolean useNormeZo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBusProvider = true;
        useGoogleAnalytics = true;
        // Off unless the activity calls enableNormeZo after super.onCreate.
        useNormeZo = false;
        // True only when onSaveInstanceState dismissed a showing dialog. It is re-shown with the
        // default text.
        boolean restoreProgressDialog = (savedInstanceState != null && savedInstanceState.getBoolean("restoreProgress", false));
        if (restoreProgressDialog) {
            showProgress();
        }
    }

    /**
     * Must be called after super.onCreate, which resets the flag to true.
     */
    protected void disableBusProvider() {
        useBusProvider = false;
    }

    protected void disableGoogeleAnalytics() {
        useGoogleAnalytics = false;
    }

    protected void enableNormeZo() {
        useNormeZo = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (useGoogleAnalytics) {
            AnalyticsHelper.getInstance().startActivity(this);
        }
        if (useNormeZo) {
            NormeZo.register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (useBusProvider) {
            BusProvider.getInstance().register(this);
        }
        // Paired with deActivateApp in onPause, so FacebookWrapper sees one activate per resume.
        FacebookWrapper.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (useBusProvider) {
            BusProvider.getInstance().unregister(this);
        }

        // Hides the keyboard each time the screen leaves the foreground.
        UIHelper.hideKeyboard(this);

        FacebookWrapper.deActivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (useGoogleAnalytics) {
            AnalyticsHelper.getInstance().stopActivity(this);
        }
        if (useNormeZo) {
            NormeZo.unRegister(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dismissing here keeps the dialog from outliving the window being torn down. The returned
        // flag tells onCreate whether to show it again.
        outState.putBoolean("restoreProgress", hideProgress());
        super.onSaveInstanceState(outState);
    }

    protected void showProgress() {
        showProgress(null);
    }

    protected void showProgress(String text) {
        // Null or empty text falls back to message_pleasewait, and any earlier dialog is dismissed
        // so only one stays referenced.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.message_pleasewait);
        }
        hideProgress();
        // Indeterminate and not cancelable, so only hideProgress closes it.
        progressDialog = ProgressDialog.show(this, null, text, true, false);
    }

    /**
     * Returns true only if a showing dialog was dismissed; otherwise it does nothing and returns
     * false.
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
        // The cast holds only when the application class is MyApplication.
        return (MyApplication) super.getApplicationContext();
    }


    //
    //material design api
    //

    @SuppressLint("NewApi")
    protected void setMaterialTransitions(int slideEdge) {
        // The entering screen slides in from slideEdge, and a fade is used when returning to it.
        // Below Lollipop the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(slideEdge);
            getWindow().setEnterTransition(slide);
            getWindow().setReenterTransition(new Fade());
        }
    }

    @SuppressLint("NewApi")
    protected void setMaterialTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(new Fade());
            getWindow().setReenterTransition(new Fade());
        }
    }

    public void startActivityWithTransitions(Intent i) {
        ActivityCompat.startActivity(this, i, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    void setStatusBarColorCompat(int color) {
        // color is a packed ARGB value, not a resource id. Below Lollipop the status bar is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * The int overloads resolve a string resource with getString. Every overload passes no action
     * label and no listeners, and a null container means no view is moved.
     */
    public SnackBar showSnackBar(int msg) {
        return showSnackBar(msg, null);
    }

    public SnackBar showSnackBar(String msg) {
        return showSnackBar(msg, null);
    }

    public SnackBar showSnackBar(int msg, View mSnackBarContainer) {
        return showSnackBar(getString(msg), mSnackBarContainer);
    }

    public SnackBar showSnackBar(String msg, View mSnackBarContainer) {
        return prepareSnackBar(msg, null, null, null, mSnackBarContainer).show();
    }

    protected SnackBar.Builder prepareSnackBar(String msg, String label, SnackBar.OnMessageClickListener listener, SnackBar.OnVisibilityChangeListener showHideListener, View mSnackBarContainer) {
        SnackBar.Builder builder = new SnackBar.Builder(this);
        builder.withMessage(msg);

        // The label and primary colour are applied only when label is non-empty, so a null label
        // gives a message-only snackbar.
        if (!TextUtils.isEmpty(label)) {
            builder.withActionMessage(label);
            builder.withTextColorId(R.color.sgColorPrimary);
        }
        builder.withOnClickListener(listener);

        // On two-pane layouts the container is never moved, but the caller's show and hide
        // callbacks are still forwarded.
        final boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

        // Wraps the caller's show and hide listener. With a height of 48 px, for example, onShow
        // moves the view by -48 and onHide by +48, so it ends where it started.
        if (mSnackBarContainer != null) {
            // The dimension is cut to an int once and the same value is used in both directions,
            // so the up and down moves always cancel.
            final int snackBarHeight = (int) getResources().getDimension(R.dimen.single_line_snack_bar_height);
            final View fabToMove = mSnackBarContainer;
            final SnackBar.OnVisibilityChangeListener visibilityListener = showHideListener;
            builder.withVisibilityChangeListener(new SnackBar.OnVisibilityChangeListener() {
                @Override
                public void onShow(int i) {
                    if (!hasTwoPanes) {
                        fabToMove.animate().translationYBy(-snackBarHeight);
                    }
                    if (visibilityListener != null) {
                        visibilityListener.onShow(i);
                    }
                }

                @Override
                public void onHide(int i) {
                    if (!hasTwoPanes) {
                        fabToMove.animate().translationYBy(snackBarHeight);
                    }
                    if (visibilityListener != null) {
                        visibilityListener.onHide(i);
                    }
                }
            });
        } else {
            // Without a container the caller's listener, possibly null, is passed on unwrapped.
            builder.withVisibilityChangeListener(showHideListener);
        }
        return builder;
    }
}
