/*
 * Start screen that offers three ways in: start as a guest, sign up, or log in. onCreate builds a
 * consent sentence with bold, tappable "terms" and "privacy" ranges, each opening EulaActivity
 * with a different requestType extra. The guest path records analytics, saves a pref, creates a
 * default user, queues a guest registration request and schedules a notification. It then opens
 * MainActivity or AddFirstMedActivity depending on a one-shot pref, and finishes. Sign up and log
 * in share launchRegisterAndFinish and differ only in the REGISTRATION_TYPE they pass; the
 * analytics fields are set in onCreate and used by every click handler.
 */
package com.zallavia.android.base.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.activities.RegisterNew.REGISTRATION_TYPE;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.pain.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontInvokeEventsForListener;

@NormeZoDontInvokeEventsForListener
public class QuickStart extends DefaultFragmentActivityActionBar {
    /**
     * Created in onCreate and read by the span click handlers and button handlers, so those
     * handlers rely on onCreate having run.
     */
    MixpanelWrapper mixpanel;
    AloomaWrapper alooma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quickstart_screen);
        // Tint the status bar with the accent color
        setStatusBarColorCompat(getResources().getColor(R.color.sgColorAccent));

        mixpanel = new MixpanelWrapper(this);
        alooma = new AloomaWrapper();
        TextView textView = (TextView) findViewById(R.id.quickstart_terms_text);
        final String termsTitle = getString(R.string.label_terms);
        final String privacyTitle = getString(R.string.label_privacy);

        String text = getString(R.string.label_approve) + " " + termsTitle + " "
                + getString(R.string.label_approve2) + " " + privacyTitle;
        int termsStartIndex = text.indexOf(termsTitle);
        int privacyStartIndex = text.indexOf(privacyTitle);

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            // Overriding without calling super replaces ClickableSpan's default link colour and
            // underline, so the span is only drawn bold.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }

            @Override
            public void onClick(View widget) {
                mixpanel.trackEvent("Read Terms");
                alooma.trackEvent("read terms");
                showTerms(widget);
            }
        }, termsStartIndex, termsStartIndex + termsTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }

            @Override
            public void onClick(View widget) {
                mixpanel.trackEvent("Read Privacy");
                alooma.trackEvent("read privacy");
                showPrivacy(widget);
            }
        }, privacyStartIndex, privacyStartIndex + privacyTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not dispatch touches to
        // ClickableSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // On recreation, a saved "restoreProgress" flag re-shows the progress UI. "Enter
        // QuickStart" is tracked only on a fresh start, so a rotation does not count as a second
        // entry.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("restoreProgress", false)) {
                showProgress();
            }
        } else {
            mixpanel.trackEvent("Enter QuickStart");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the pair stays balanced across each
        // visible period.
        NormeZo.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        NormeZo.unRegister(this);

        // Drops any open error dialog when the screen stops being visible.
        hideConnectionErrorDialog();
    }

    public void onStartBtnClicked(View v) {
        Apptimize.metricAchieved("Start Now Clicked");
        new UninstallIoWrapper(this).trackEvent("start now");
        alooma.trackEvent("start now");
        new LiftOffWrapper(this).recordEvent("guest");
        FacebookWrapper facebook = new FacebookWrapper(this);
        facebook.logEvent("guest");

        // Any exception here is logged and reported, and the activity stays open so the user can
        // tap again. Steps that already ran, such as the saved pref, are not undone.
        try {
            sendAnalyticsEventsOnStartNow();

            Config.saveBooleanPref("PREF_KEY_TRY_REGISTER_GUEST", true, this);

            RegisterGuest.createDefaulUser(this);
            // Navigation below follows at once; this method does not wait for or check the
            // request's outcome.
            RegisterGuest.createRegisterGuestRequest(this).enqueueAndRun(this);

            // schedule get med notification
            AlarmService.scheduleAddFirstMedicineNtf(this);

            // A one-shot flag: when true, it is deleted so the next guest start goes to
            // AddFirstMedActivity, and is_pending_med_friend is set for MainActivity.
            boolean startMainAcitivity = Config.loadBooleanPref(
                    "start_main_acitivity", this);

            Log.i("install", "startMainActivity: " + String.valueOf(startMainAcitivity));

            Intent i;
            if (startMainAcitivity) {
                Config.deletePref("start_main_acitivity", this);
                i = new Intent(getApplicationContext(), MainActivity.class);
                Config.saveBooleanPref("is_pending_med_friend", true, this);
            } else {

                i = new Intent(getApplicationContext(), AddFirstMedActivity.class);
            }

            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out_long);
            // RESULT_OK is set before finish so a caller that started this screen for a result
            // sees success.
            setResult(RESULT_OK);
            finish();

        } catch (Exception e) {
            Mlog.e("QuickStart", "Error registering Guest user", e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Has its own catch, so an analytics failure does not abort the guest registration in
     * onStartBtnClicked.
     */
    private void sendAnalyticsEventsOnStartNow() {
        try {
            AnalyticsHelper.sendGA("User", "Register", "guest");

            // The user-type property is added and registered before "Registered" is tracked.
            mixpanel.addSuperProperty("_User Type", "guest");
            mixpanel.registerSuperProperties();
            mixpanel.trackEvent("Registered");

            alooma.addSuperProperty("user type", "guest");
            alooma.registerSuperProperties();
        } catch (Exception e) {
            Mlog.e("quickStart", "Error sending analytics events", e);
        }
    }

    /**
     * Holds the dialog most recently shown by showConnectionErrorDialog; it is null once
     * hideConnectionErrorDialog clears it.
     */
    private AlertDialog errorDialog = null;

    private void showConnectionErrorDialog() {
        // make sure no other is shown right now
        hideConnectionErrorDialog();

        // Create a dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.connection_error);
        dialogBuilder.setMessage(R.string.message_pleasetryagain);
        // A null listener means OK only dismisses the dialog.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        errorDialog = dialogBuilder.create();
        errorDialog.show();
        AnalyticsHelper.sendGA("User", "Login Errors", "(guest) connection timeout");
    }

    /**
     * Hide the connection error dialog.
     */
    private void hideConnectionErrorDialog() {
        // Close the dialog if it is open
        if (errorDialog != null && errorDialog.isShowing()) {
            // If the user already dismissed the dialog, isShowing is false and the stale reference
            // is kept until the next show overwrites it.
            errorDialog.cancel();
            errorDialog = null;
        }
    }

    public void onSignupBtnClicked(View v) {
        Apptimize.metricAchieved("Sign Up clicked");
        alooma.trackEvent("sign up");
        launchRegisterAndFinish(REGISTRATION_TYPE.REGISTER);
    }

    /**
     * The enum is passed as the "registrationType" extra. Finishing removes QuickStart from the
     * back stack, so Back from RegisterNew does not return here.
     */
    private void launchRegisterAndFinish(REGISTRATION_TYPE type) {
        Intent signupIntent = new Intent(this, RegisterNew.class);
        signupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        signupIntent.putExtra("registrationType", type);
        this.startActivity(signupIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.finish();
    }

    public void onLoginBtnClicked(View v) {
        Apptimize.metricAchieved("Log In clicked");
        mixpanel.addProperty("_Source", "start screen");
        mixpanel.trackEvent("Enter Login");
        alooma.trackEvent("log in", "start screen");
        launchRegisterAndFinish(REGISTRATION_TYPE.LOGIN);
    }

    /**
     * Unlike the register paths, this does not finish, so Back from EulaActivity returns to this
     * screen.
     */
    public void showTerms(View v) {
        new UninstallIoWrapper(this).trackEvent("terms");
        Intent terms = new Intent(this, EulaActivity.class);
        terms.putExtra("requestType", "terms");
        startActivity(terms);
    }

    public void showPrivacy(View v) {
        new UninstallIoWrapper(this).trackEvent("data use policy");
        Intent terms = new Intent(this, EulaActivity.class);
        terms.putExtra("requestType", "privacy");
        startActivity(terms);
    }
}
