/*
 * Routes each launch either to the registration flow or to the main screen, and runs housekeeping
 * on every start. onCreate checks whether the application holds a default user. Without one,
 * QuickStart opens after SPLASH_DELAY_MS. With one, the first splash of a session waits and fades
 * into MainActivity, later ones open it at once, and, if the user may act, a background full sync
 * and possibly the protocol sync service start. Every start then rearms the morning alarm, sends
 * AppsFlyer tracking and compares the stored with the installed app version. Non-empty incoming
 * extras are forwarded to QuickStart or MainActivity.
 */
package com.zallavia.android.client;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.zallavia.android.base.activities.DefaultFragmentActivityActionBar;
import com.zallavia.android.base.activities.IntroductionActivity;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.activities.QuickStart;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.base.service.HeartBeatService;
import com.zallavia.android.base.service.ProtocolSyncService;
import com.zallavia.android.base.service.UpgradeGroupsService;
import com.normezo.sdk.NormeZoAnnotations;

@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class SplashActivity extends DefaultFragmentActivityActionBar {
    /**
     * Delay in milliseconds before a posted navigation runs; both delayed start paths use it.
     */
    private static final long SPLASH_DELAY_MS = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zallavia.android.pain.R.layout.newreg_splash);
        disableBusProvider();
        disableGoogeleAnalytics();
        MyApplication app = (MyApplication) getApplication();
        if (!isUserRegistered()) {
            startRegisterWithDelay();
        } else {
            // The flag lives on the Application object, so it outlasts this activity: only the
            // first registered start in the process gets the delay and fade.
            if (!app.isSessionDontShowSplash()) {
                app.setSessionDontShowSplash();
                startMainScreenWithDelay();
            } else {
                // Flag already set: open MainActivity immediately, without the fade. finish() only
                // marks this activity to close, so the sync calls below and doOnEachStart still
                // run.
                startMainActivity(false);
            }
            User defaultUser = app.getDefaultUser();
            // Syncs need both a default user and AuthHelper's permission; if either is missing,
            // only navigation and the per-start work happen.
            if (defaultUser != null && AuthHelper.isAllowUserActions(this)) {
                doSyncNotSelf();
                doProtocolSync();
            }
        }
        // Runs on both branches, registered or not.
        doOnEachStart();
    }

    private void doOnEachStart() {
        // Rearms the morning alarm from the stored reminder preference and hour on every start.
        new ScheduleHelper(getApplication()).setMorningAlarm(Config.loadMorningReminderPref(getApplicationContext()), Config.loadMorningReminderHourPref(getApplicationContext()));
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.sendTracking(this);
        checkAppVersion();
    }

    /**
     * A new install (no stored version) stores its version and arms the heartbeat. The first start
     * after an update of a registered user's app shows What's New, upgrades the groups and sends
     * the new version, which the request reads from the stored one.
     */
    private void checkAppVersion() {
        String stored = Config.loadAppVersionPref(this);
        String installed;
        try {
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package's own info cannot be read, nothing is compared or saved.
            return;
        }
        if (stored.equals(installed)) {
            return;
        }
        // Saved before branching, so the next start with the same version returns early and the
        // upgrade steps run once per version change. Example: stored "1.2", installed "1.3" for a
        // registered user saves "1.3", then sets What's New, starts UpgradeGroupsService and
        // enqueues the version request.
        Config.saveAppVersionPref(installed, this);
        if (stored.isEmpty()) {
            HeartBeatService.schedule(this);
        } else if (isUserRegistered()) {
            Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", true, this);
            startService(new Intent(this, UpgradeGroupsService.class));
            UserResponseHandler.createUpdateAppVersionRequest(this).enqueueAndRun(this);
        }
    }

    private boolean isUserRegistered() {
        // A user counts as registered exactly when the application returns a non-null default
        // user.
        return ((MyApplication) getApplication()).getDefaultUser() != null;
    }

    private void startMainScreenWithDelay() {
        // The Handler is bound to the main looper, so run() executes on the UI thread after the
        // delay.
        new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.startMainActivity(true);
            }
        }, SPLASH_DELAY_MS);
    }

    private void startRegisterWithDelay() {
        // This launch event is sent only on the unregistered path.
        new AloomaWrapper().trackEvent("launch app");
        new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(SplashActivity.this, QuickStart.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Extras are copied only when present and non-empty.
                    if (SplashActivity.this.getIntent().getExtras() != null && !SplashActivity.this.getIntent().getExtras().isEmpty()) {
                        intent.putExtras(SplashActivity.this.getIntent().getExtras());
                    }
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    SplashActivity.this.finish();
                } catch (Exception e) {
                }
            }
        }, SPLASH_DELAY_MS);
    }

    private void startIntroWithDelay() {
        new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(SplashActivity.this, IntroductionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    SplashActivity.this.finish();
                } catch (Exception e) {
                }
            }
        }, SPLASH_DELAY_MS);
    }

    /**
     * Called with true from the delayed path and false from the immediate one; only the transition
     * animation differs.
     */
    final void startMainActivity(boolean withTransition) {
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
            // activities above it cleared and receives the intent via onNewIntent instead of being
            // recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            if (withTransition) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the full-sync request on an AsyncTask worker thread with the Application, not this
     * activity, which may already be finishing. The result returns on the UI thread, where only
     * FAILED_AUTH_ERROR is acted on, by sending an analytics event.
     */
    private void doSyncNotSelf() {
        final Application app = getApplication();
        AsyncTask<WebServiceQueueItem, Void, REQUEST_RESULT> task = new AsyncTask<WebServiceQueueItem, Void, REQUEST_RESULT>() {
            @Override
            protected REQUEST_RESULT doInBackground(WebServiceQueueItem... params) {
                Mlog.d("", "Starting FULLSYNC_NOTSELF task");
                return params[0].runBlocking(app);
            }

            @Override
            protected void onPostExecute(REQUEST_RESULT result) {
                try {
                    if (REQUEST_RESULT.FAILED_AUTH_ERROR == result) {
                        AnalyticsHelper.sendGA("Development", "New QueueService", "fail: auth error FULLSYNCNOTSELF");
                    }
                } catch (Exception e) {
                }
            }
        };
        // The request is built on the UI thread and reaches doInBackground as params[0].
        WebServiceQueueItem request = WebServiceHelper.createFullSyncNotSelfRequest(this);
        task.execute(request);
    }

    private void doProtocolSync() {
        MyApplication application = getApplicationContext();
        User user = application.getDefaultUser();
        // All three must hold: a user, a non-zero platform id, and accepted platform terms stored
        // as exactly 1.
        if (user != null && user.getPlatformId() != 0 && Config.isAcceptedPlatformTerms(this) == 1) {
            Intent protSyncIntent = new Intent(this, ProtocolSyncService.class);
            startService(protSyncIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
