/*
 * Runs the main pillbox screen: a ViewPager of 71 day pages, each a PillBoxFragment, with a date
 * widget and four part-of-day headers that follow the selected page. onCreate builds the toolbar,
 * the expandable FAB, the pager and the feed badge; onStart connects the wearable API client and
 * registers a broadcast receiver, and onStop undoes both. onPostResume tries a fixed chain of
 * one-off prompts and shows at most one of them per resume. Bus events, AlarmService broadcasts
 * and activity results all lead back to the same refresh helpers, which reload the visible day
 * pages and the calculated feed cards. Intent extras drive many of the prompts and are removed
 * once used, so a prompt does not come back on the next resume.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.widget.Button;
import android.widget.ImageButton;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptimize.Apptimize;
import com.squareup.otto.Subscribe;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.c2dm.GcmRegisterTask;
import com.zallavia.android.base.client.fragments.AcceptPlatformTermsFragment;
import com.zallavia.android.base.client.fragments.AddDoseDialog;
import com.zallavia.android.base.client.fragments.AddMedFriendFragment;
import com.zallavia.android.base.client.fragments.ConnectUserProgressDialog;
import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;
import com.zallavia.android.base.client.fragments.WeldeNorDialog;
import com.zallavia.android.base.client.fragments.PillBoxFragment;
import com.zallavia.android.base.client.fragments.PreRefillDialogFragment;
import com.zallavia.android.base.client.fragments.ProtocolActionDialog;
import com.zallavia.android.base.client.fragments.RingtonesPromotionDialog;
import com.zallavia.android.base.client.fragments.SelectRingtonesDialog;
import com.zallavia.android.base.client.fragments.TakeDialogFragment;
import com.zallavia.android.base.client.views.PillBoxQuarter;
import com.zallavia.android.base.client.views.SuperFab;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.dialogs.ContestInfoDialog;
import com.zallavia.android.base.dialogs.GenericMessageDialog;
import com.zallavia.android.base.dialogs.PrnInformationDialog;
import com.zallavia.android.base.eventbus.AddDoseEvent;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ConnectedToUserEvent;
import com.zallavia.android.base.eventbus.FeedBadgeCount;
import com.zallavia.android.base.eventbus.GroupSavedEvent;
import com.zallavia.android.base.eventbus.WeldeNorEvent;
import com.zallavia.android.base.eventbus.ItemsCreatedEvent;
import com.zallavia.android.base.eventbus.LaunchGoogleFitConnectDialog;
import com.zallavia.android.base.eventbus.ProtocolSyncEvent;
import com.zallavia.android.base.eventbus.RefreshPillboxEvent;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.feed.FeedHelper;
import com.zallavia.android.base.feed.cards.ContestCard;
import com.zallavia.android.base.feed.cards.RingtonesPromotionCard;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.AppRater;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TimeHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.managerobjects.FloatingTipsManager;
import com.zallavia.android.base.service.NotificationSoundService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends DefaultActivitySideDrawer implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener,
        NodeApi.NodeListener,
        WeldeNorDialog.DialogListener,
        PillBoxFragment.OnFragmentInteractionListener,
        RingtonesPromotionDialog.DialogListener,
        TakeDialogFragment.OnPillNotificationAction, SuperFab.onFabClickListener, FloatingTipsManager.onTipPrefsReqListener {
    /**
     * Intent extra key. When it equals ADD_FIRST_MED_NOTIFICATION (compared ignoring case) on a
     * fresh start, onCreate sends an acquisition analytics event.
     */
    public static final String INITIATOR = "initiator";
    /**
     * Saved-state key. onSaveInstanceState stores the value hideProgress returns, and when it is
     * true onCreate calls showProgress again after the activity is recreated.
     */
    private static final String RESTORE_PROGRESS = "restoreProgress";
    private static final String IS_WAITING_FOR_DOCTOR_EMAIL = "isWaitingForDoctorEmail";
    /**
     * Request codes read by onActivityResult must not overlap. This file uses 1, 5, 7, 9, 11, 12,
     * 14, 15 and 1000, plus the REQUEST_ADD_MED and REQUEST_MED_INFO codes it inherits.
     */
    private static final int REQUEST_GOOGLE_FIT_AUTH = 9;
    public static final String tag = "main";
    Toolbar toolbar;
    private TextView toolbarUserName;
    private ImageView toolbarUserAvatar;

    FeedHelper feedHelper;
    private TextView feedIconBadge;
    /**
     * Last unread count shown on the feed badge. It is saved across recreation and replayed in
     * onCreateOptionsMenu, because the badge view exists only after the menu is inflated.
     */
    private int lastFeedUnreadCount;
    private AppRater appRater;
    private ProgressDialog progressDialog;
    /**
     * Set by showOnBoardingInstructions when an onboarding extra is present. onStart reads it
     * right after that call to hold back the promo banner and the floating tips.
     */
    private boolean onBoardingActive = false;
    private MenuItem feedBadge;

    /**
     * Flag to show the 'Thank you' dialog after a blood pressure invite
     */
    private boolean showBpThanksDialog = false;
    /**
     * Returned by doLoadData. onUserSelected sets it to false only while it re-attaches the pager
     * adapter.
     */
    private boolean allowDataLoad = true;
    /**
     * FAB bottom position recorded in onCreate. onMedFriendAdded compares the current bottom
     * against it to decide whether the FAB was pushed up and needs to slide back down.
     */
    private int fabBottom;
    private boolean showGoogleFitSuccessDialog = false;
    /**
     * Starts true and is cleared the first time the platform terms dialog is shown, so that dialog
     * appears at most once per activity instance.
     */
    private boolean showAcceptPlatformTermsDialog = true;
    /**
     * Stays true once set from the intent, until showAddMedFriendDialog runs. This lets a pending
     * request wait until no higher-priority prompt shows in onPostResume.
     */
    private boolean showAddMedFriendDialog = false;
    private boolean skipMedCabinetOpen = false;
    private boolean isWaitingForDoctorEmail = false;


    /**
     * Opening the drawer counts as the user finding the drawer, so the DISCOVER_MORE tip is
     * dismissed. The null check covers the drawer opening before onCreate creates the manager.
     */
    @Override
    public void onLeftDrawerOpened() {
        super.onLeftDrawerOpened();
        if (floatingTipsManager != null) {
            floatingTipsManager.dismiss(FloatingTipsIds.DISCOVER_MORE.getId());
        }
    }

    /**
     * Id passed to this activity's FloatingTipsManager. getTipCounterListener and
     * saveTipCounterListener use it to route counter reads and writes to the main screen counter;
     * other ids go to the superclass.
     */
    private static final int tipsManagerId = 100;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code to use when launching the resolution activity
     */
    private static final int REQUEST_RESOLVE_ERROR = 1000;
    /**
     * Bool to track whether the app is already resolving an error
     */
    private boolean mResolvingError = false;

    /**
     * onActivityResult handles REQUEST_INVITE_BLOOD_PRESSURE (7) by flagging the thanks dialog and
     * posting a DB feed reload. It handles REQUEST_ADD_MEASUREMENT (11) by showing the returned
     * snack message, but only on RESULT_OK.
     */
    final public static int REQUEST_INVITE_BLOOD_PRESSURE = 7;
    final public static int REQUEST_ADD_MEASUREMENT = 11;

    public static final String ADD_FIRST_MED_NOTIFICATION = "addFirstMedNotification";
    /**
     * Result of the med friend first-connection screen. RESULT_OK sets
     * comeFromMedFriendFirstConnection, which stops the next hooray sync dialog.
     */
    private static final int REQUEST_MED_FRIEND_FIRST_CONNECTION=12;
    private Dialog mDeltaDialog;

    Dialog mDialog;

    ViewPager pager;
    /**
     * One adapter instance lives for the whole activity. onUserSelected re-attaches it to force
     * every day page to be rebuilt for the new user.
     */
    PillFragmentsAdapter pagerAdapter;
    SuperFab superFab;
    private TextView drawerToolTip;
    private FloatingTips floatingTips;
    FloatingTipsManager floatingTipsManager;
    private boolean twoPanes;
    private TextView dateWidgetBigText;
    private TextView dateWidgetSmallText;
    private SimpleDateFormat dfBigText;

    private TextView hoursMorningTitle;
    private View hoursMorningIcon;
    private TextView hoursNoonTitle;
    private View hoursNoonIcon;
    private TextView hoursEveningTitle;
    private View hoursEveningIcon;
    private TextView hoursNightTitle;
    private View hoursNightIcon;
    /**
     * True while a med friend connection is pending. Loaded from the "is_pending_med_friend" pref
     * in onCreate and cleared, together with the pref, in onMedFriendAdded.
     */
    private boolean isPendingMedFriend;
    private ProgressBar progressBar;
    /**
     * Snack bar shown by pendingMedFriendShowProgress. It is kept so that onMedFriendAdded can
     * hide it when the connection result arrives.
     */
    private SnackBar snackBar;

    /**
     * Item picked in the medicine list screen, opened on the next resume
     */
    private ScheduleItem medListActivityItem;
    /**
     * Paired with medListActivityItem. onActivityResult only records the picked item, and
     * onPostResume opens the take dialog and then clears both fields.
     */
    private boolean startMedListActivity;

    /**
     * One-shot flag. showMedFriendSyncDialog consumes it and resets it to false instead of showing
     * the hooray dialog.
     */
    private boolean comeFromMedFriendFirstConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNormeZo();

        setContentView(R.layout.mainscreen);

        setMaterialTransitions();
        // Saved state is present only when the activity is recreated. In that case the progress
        // indicator and the doctor-email wait flag are restored, and the first-medicine
        // notification analytics is not sent a second time.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getBoolean(RESTORE_PROGRESS, false)) {
                showProgress();
            }
            isWaitingForDoctorEmail= savedInstanceState.getBoolean(IS_WAITING_FOR_DOCTOR_EMAIL,false);
        }
        else if (getIntent().hasExtra(INITIATOR) && ADD_FIRST_MED_NOTIFICATION.equalsIgnoreCase(getIntent().getStringExtra(INITIATOR))) {
            AnalyticsHelper.sendGA("Acquisition", "Notification: add 1st medicine for guest", "Open app");
        }
        // The tips manager is created before initGoogleApi and the pager setup, because the drawer
        // and FAB callbacks dismiss tips through it.
        floatingTipsManager = new FloatingTipsManager(this, tipsManagerId);
        floatingTips = new FloatingTips();
        initGoogleApi();

        appRater = new AppRater(this);
        twoPanes = getResources().getBoolean(R.bool.has_two_panes);

        toolbar = (Toolbar) findViewById(R.id.mainscreen_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarUserAvatar = (ImageView) toolbar.findViewById(R.id.avatar);
        toolbarUserName = (TextView) toolbar.findViewById(R.id.name);

        // initSuperFab must run before superFab is read here and before showMedSnackMsg and
        // pendingMedFriendShowProgress use it as the snack bar anchor further down.
        initSuperFab();
        fabBottom = superFab.getBottom();
        feedHelper = new FeedHelper(this);
        //restoring feed unread counter
        if (savedInstanceState != null) {
            lastFeedUnreadCount = savedInstanceState.getInt("lastFeedUnreadCount", 0);
        }
        // Asks AlarmService, via the "load_feeds" action, to load the feeds.
        loadFeeds();
        initNavigationDrawer(toolbar, DrawerNavigationScreen.PILLBOX);

        // wire on toolbar user info
        RelativeLayout profileRoot = (RelativeLayout) toolbar.findViewById(R.id.profile_toolbar);
        profileRoot.setOnClickListener(new MainActivityDrawerClickListener(this));

        dateWidgetBigText = (TextView) findViewById(R.id.mainscreen_date_widget_new_date);
        dateWidgetSmallText = (TextView) findViewById(R.id.mainscreen_date_widget_new_details);

        initDateWidget();

        hoursMorningTitle = (TextView) findViewById(R.id.pillbox_hours_text_morning);
        hoursMorningIcon = (ImageView) findViewById(R.id.pillbox_hours_icon_morning);
        hoursNoonTitle = (TextView) findViewById(R.id.pillbox_hours_text_noon);
        hoursNoonIcon = (ImageView) findViewById(R.id.pillbox_hours_icon_noon);
        hoursEveningTitle = (TextView) findViewById(R.id.pillbox_hours_text_evening);
        hoursEveningIcon = (ImageView) findViewById(R.id.pillbox_hours_icon_evening);
        hoursNightTitle = (TextView) findViewById(R.id.pillbox_hours_text_night);
        hoursNightIcon = (ImageView) findViewById(R.id.pillbox_hours_icon_night);

        // Must come after the toolbar avatar and name views are found, because
        // initFragmentPagerAdapter ends with onUserSelected, which writes into those views.
        initFragmentPagerAdapter();

        progressBar = (ProgressBar) findViewById(R.id.mainscreen_progress);
        // The progress bar starts hidden. onResume and the full-sync broadcasts show it again
        // while a session sync runs.
        hideActionBarProgress();

        // GCM Register
        new GcmRegisterTask().execute(getApplication());
        // if comes from notification then needs to stop the media player service
        if(getIntent().getBooleanExtra("stop_service_from_notification",false)){
            NotificationSoundService.stopPLayback(this);
        }

        isPendingMedFriend = Config.loadBooleanPref("is_pending_med_friend", this);
        Log.i("install", "isPendingMedFriend: " + isPendingMedFriend);
        // While a med friend connection is pending, a snack bar reports progress and the tip
        // condition listener returns false. Floating tips stay hidden until onMedFriendAdded
        // clears isPendingMedFriend.
        if (isPendingMedFriend) {
            pendingMedFriendShowProgress();
            floatingTipsManager.setConditionListener(new FloatingTipsManager.onTipConditionReqListener() {
                @Override
                public boolean isTimeToShow() {
                    return !isPendingMedFriend;
                }
            });
        }
        // The extra is removed before the snack bar is shown, so a later recreation that reuses
        // this intent does not show the message again.
        if (getIntent().hasExtra("showMedSnackBar")) {
            getIntent().removeExtra("showMedSnackBar");
            showMedSnackMsg((ScheduleGroup) getIntent().getSerializableExtra("group"), this, superFab);

        }
        // send feedback with a custom email subject if one was passed
        String emailSubject = getIntent().getStringExtra("emailSubject");
        // Opens the feedback email with the subject passed in the intent, then removes the extra
        // so it is sent only once for this intent.
        if (!TextUtils.isEmpty(emailSubject)) {
            GeneralHelper.doSendFeedback(this, emailSubject, true);
            getIntent().removeExtra("emailSubject");
        }

    }

    /**
     * Builds a client for the Wearable API only and registers this activity for connection and
     * failure callbacks. onStart connects it and onStop disconnects it.
     */
    private void initGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

    }


    /**
     * Called when a peer has connected.
     *
     * @param peer
     */
    @Override
    public void onPeerConnected(Node peer) {
        Log.v(tag, "watch connected!");
        //this is one time only
        if (!Config.checkPrefKeyExists("PREF_KEY_CAN_SHOW_INTRO", this)) {
            Log.v(tag, "watch connected -> set show intro");
            Config.saveBooleanPref("PREF_KEY_CAN_SHOW_INTRO", true, this);
        }
    }

    @Override
    public void onPeerDisconnected(Node peer) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // A successful connection ends any error resolution in progress, so onStart and onStop go
        // back to connecting and removing listeners.
        mResolvingError = false;
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Called whenever the API client fails to connect.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                // If we have a resolution, start the error resolution Intent.
                try {
                    // The flag is set before the resolution starts, and onStart and onStop skip
                    // connect and disconnect while it is true. If sending the resolution intent
                    // fails, the client simply tries to connect again.
                    mResolvingError = true;
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                // With no resolution available, the failure is left alone and the flag stays
                // clear, so the next onStart tries to connect again.
                mResolvingError = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With the FAB expanded, Back first closes an open drawer, then collapses the FAB on the
        // next press. Only with the FAB collapsed does Back fall through to the default behaviour.
        if (superFab.isExpanded() && isDrawerOpen()) {
            closeLeftDrawer();
        } else if (superFab.isExpanded()) {
            superFab.collapse();
            AnalyticsHelper.sendGA("App usage", "Main superFAB", "Back");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean doLoadData() {
        return allowDataLoad;
    }

    private void initFragmentPagerAdapter() {
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PillFragmentsAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Opens on the centre page, position 35 of 71, which is today. Pages to the left are past
        // days and pages to the right are future days.
        pager.setCurrentItem(PillFragmentsAdapter.CENTER_POSITION);

        ViewPager.OnPageChangeListener pageChangeListener = new MainActivityPagerChangeListener(this);
        pager.setOnPageChangeListener(pageChangeListener);

        // select the initial page manually
        pageChangeListener.onPageSelected(PillFragmentsAdapter.CENTER_POSITION);
        onUserSelected(getCurrentUser());
    }

    @Override
    protected void hideControlsByUserType(User currentUser) {
        super.hideControlsByUserType(currentUser);
        //Feed icon
        hideFeedIconByUserType(currentUser);
        //SuperFAb
        if (currentUser.hasSuperFabAccess()) {
            superFab.setVisibility(View.VISIBLE);
        } else {
            superFab.setVisibility(View.GONE);
        }
        //SuperFab collapsed amd open
        if (currentUser.hasLimitedSuperFabAccess()) {
            superFab.setExpandableModeEnable(false);
        } else {
            superFab.setExpandableModeEnable(true);
        }
    }

    /**
     * Hide feed icon for certain user
     * @param currentUser
     */
    private void hideFeedIconByUserType(User currentUser) {
        if (currentUser.hasFeedAccess()) {
            // The menu item exists only after onCreateOptionsMenu, so before that this does
            // nothing. onCreateOptionsMenu calls it again once the item is found, and a disabled
            // item is never made visible.
            if(feedBadge!=null && feedBadge.isEnabled()) {
                feedBadge.setVisible(true);
            }
        } else {
            if(feedBadge!=null && feedBadge.isEnabled()) {
                feedBadge.setVisible(false);
            }
        }
    }

    private int morningStartHour;

    @Override
    protected void onResume() {
        super.onResume();
        // The morning start hour is reloaded on every resume so that a settings change moves the
        // part-of-day highlighting and the day boundary without a restart.
        morningStartHour = Config.loadMorningStartHourPref(this);
        // The progress bar follows the application's session sync state, because sync broadcasts
        // may have fired while this activity was stopped and its receiver was unregistered.
        if (((MyApplication) getApplication()).isSessionSyncProgressRunning()) {
            showActionBarProgress();
        } else {
            hideActionBarProgress();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the analytics session as paused whenever the activity leaves the foreground.
        new UninstallIoWrapper(this).pauseSession();
    }

    private void showAidsDayPromo() {
        boolean validInterval = false;
        boolean showAidsSpecial;
        // The banner is only considered after the main instructions have been seen, and not while
        // the activity is finishing, because the runnable that calls this is posted with a delay
        // from onStart.
        if (Config.loadIsMainInstructionsShownPref(MainActivity.this) && !isFinishing()) {
            showAidsSpecial = !Config.loadAidsDayShownPref(MainActivity.this);
            if (showAidsSpecial) {
                if (new Random(System.currentTimeMillis()).nextDouble() > 2.0) {
                    Config.saveAidsDayShownPref(true, MainActivity.this);
                    showAidsSpecial = false;
                }
            }


            // Both bounds fall on the same day of the current year, at 00:00 and at 23:59. The
            // banner can show only when the current time is strictly between them and the promo
            // was never shown before.
            Calendar validStart = Calendar.getInstance();
            validStart.set(Calendar.MONTH, Calendar.DECEMBER);
            validStart.set(Calendar.DAY_OF_MONTH, 1);
            validStart.set(Calendar.HOUR_OF_DAY, 0);
            validStart.set(Calendar.MINUTE, 0);

            Calendar validEnd = Calendar.getInstance();
            validEnd.set(Calendar.MONTH, Calendar.DECEMBER);
            validEnd.set(Calendar.DAY_OF_MONTH, 1);
            validEnd.set(Calendar.HOUR_OF_DAY, 23);
            validEnd.set(Calendar.MINUTE, 59);
            Calendar now = Calendar.getInstance();
            if (showAidsSpecial && now.after(validStart) && now.before(validEnd)) {
                validInterval = true;
            }

            if (validInterval) {
                final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.mainscreen_root);


                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.special_day_promo, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Converts a 12dp top margin to pixels with the screen density; at density 2.0 the
                // margin is 24px. The banner is pinned to the top centre of the root
                // RelativeLayout.
                int dip = (int) (12 * metrics.density);
                params.topMargin = dip;
                view.setOnClickListener(new MainActivityAidsDayClickListener(this, rootLayout));
                rootLayout.addView(view, params);
                // The shown flag is saved right after the banner is added, so each install sees it
                // at most once.
                Config.saveAidsDayShownPref(true, MainActivity.this);
                AnalyticsHelper.sendGA("Promotion", "AIDS day promotion", "show");
            }
        }

    }

    /**
     * Shows the hooray flow by building a successful ConnectedToUserEvent and passing it to
     * onMedFriendAdded. It declines, returning false, while a connection is still pending or right
     * after the first-connection screen returned OK. That second case clears the flag, so it
     * blocks only one call.
     */
    private boolean showMedFriendSyncDialog(com.zallavia.android.base.dataobjects.User userOnServer, boolean isInviter) {
        boolean success = true;
        if (!isPendingMedFriend && !comeFromMedFriendFirstConnection) {
            Mlog.d(tag, "new medfriend registered: " + userOnServer.getEmail());
            ConnectedToUserEvent res = new ConnectedToUserEvent();
            res.successs = true;
            res.user = userOnServer;
            res.isInviter = isInviter;
            onMedFriendAdded(res);
        } else {
            success = false;
            comeFromMedFriendFirstConnection = false;
        }
        return success;
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (!mResolvingError) {
            mGoogleApiClient.connect();
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            Wearable.NodeApi.addListener(mGoogleApiClient, this);
        }


        // The receiver is registered only while the activity is started. Broadcasts that arrive
        // while it is stopped are missed, which is why onResume re-checks the sync state.
        registerAlarmServiceReciever();
        // Must run before the onBoardingActive check below, since it is what sets the flag. During
        // onboarding the promo banner (after 500ms) and the floating tips (after 1s) are skipped.
        showOnBoardingInstructions();
        if (!onBoardingActive) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAidsDayPromo();
                }
            }, 500);
            new Handler().postDelayed(new MainActivityShowFloatingTipsRunnable(this), 1000);
        }
    }


    /**
     * The value of the ON_BOARDING_EXPERIMENT extra picks the flow. The cards tour starts after 2s
     * with request code 14, the take-dialog tour after 2s with request code 15, and the tooltip
     * variant shows a pillbox hint after 4.5s. Any other value only marks onboarding active.
     */
    private void showOnBoardingInstructions() {
        if (getIntent().hasExtra("ON_BOARDING_EXPERIMENT")) {
            onBoardingActive = true;
            ScheduleGroup group;
            group = (ScheduleGroup) getIntent().getSerializableExtra("group");
            if (getIntent().getStringExtra("ON_BOARDING_EXPERIMENT").equals("ON_BOARDING_EXPERIMENT_1_CARDS")) {
                final Intent onBoardingExperiment1Intent = new Intent(MainActivity.this, TourWithCardsActivity.class);
                onBoardingExperiment1Intent.putExtra("group", group);
                try {
                    new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      startActivityForResult(onBoardingExperiment1Intent, 14);
                                                  }
                                              }
                            , 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (getIntent().getStringExtra("ON_BOARDING_EXPERIMENT").equals("ON_BOARDING_EXPERIMENT_2_REAL_TAKE_DIALOG")) {
                final Intent onBoardingExperiment2Intent = new Intent(MainActivity.this, OnBoradingV2Activity.class);
                onBoardingExperiment2Intent.putExtra("group", group);
                try {
                    new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      startActivityForResult(onBoardingExperiment2Intent, 15);
                                                  }
                                              }
                            , 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getIntent().getStringExtra("ON_BOARDING_EXPERIMENT").equals("ON_BOARDING_EXPERIMENT_3_TOOLTIPS")) {
                onBoardingV3();
            }
            // The extra is removed so that the flow runs once per intent, even though onStart is
            // called again on every return to this screen.
            getIntent().removeExtra("ON_BOARDING_EXPERIMENT");
        }

    }

    /**
     * Waits 4.5s, giving the current day page time to restore and lay out its pills. The hint is
     * shown only if the fragment exists, is restored and has pill views; otherwise the reason is
     * logged.
     */
    private void onBoardingV3() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PillBoxFragment f = getCurrentFragment();
                if (f != null) {
                    if (f.isRestored()) {
                        if (f.hasPillsViews()) {
                            showPillboxMedHint(f);
                        } else {
                            Mlog.d(tag, "no pill views for the hint");
                        }
                    } else {
                        Mlog.d(tag, "pillbox fragment not restored");
                    }
                }
            }

        }, 4500);
    }


    /**
     * Shows "medication saved" for the group's medicine. For a scheduled group with an upcoming
     * reminder, the reminder's date and time go on a second line. The context must be a
     * DefaultFragmentActivityActionBar, since the snack bar is built through its prepareSnackBar.
     * Nothing happens when group is null.
     */
    public static void showMedSnackMsg(ScheduleGroup group, Context context, View v) {
        if (group != null) {
            String msg = String.format(context.getString(R.string.tour_medication_saved), group.getMedicine().getName());
            if (group.isScheduled()) {
                ScheduleItem nextReminder = group.getNextReminder();
                if (nextReminder != null) {
                    String txt = "";
                    txt += context.getString(R.string.medinfo_next_reminder);
                    txt += " ";
                    Date date = nextReminder.getActualDateTime();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    txt += StringHelper.getExtendedDateFormat(context, cal, Calendar.getInstance());
                    msg += "\n" + txt;
                }
            }
            SnackBar.Builder snackBarBuilder = ((DefaultFragmentActivityActionBar) context).prepareSnackBar(msg, null, null, null, v);
            snackBarBuilder.show();

        }
    }

    /**
     * Places a floating tip above the first pill of the first quarter, shifted 16dp upward, inside
     * the main root layout. In right-to-left layouts it returns early, and with no quarters it
     * only logs an error.
     */
    final void showPillboxMedHint(PillBoxFragment pillboxFragment) {
        if (UIHelper.isRTL()) {
            return;
        }
        List<PillBoxFragment.QuarterPills> pillViews = pillboxFragment.getPillsViews();
        if (!pillViews.isEmpty()) {
            final int[] quarterLocationUnderRoot = new int[2];
            pillViews.get(0).quarter.getLocationInWindow(quarterLocationUnderRoot);
            floatingTips.show(this,
                    pillViews.get(0).pillViews.get(0),
                    getString(R.string.hint_you_can_see_med_pillbox),
                    FloatingTips.POS.ABOVE,
                    false,
                    0,
                    UIHelper.getDP(this, -16),
                    (ViewGroup) findViewById(R.id.mainscreen_root)
                    ,true
            );
        } else {
            Mlog.e(tag, "PillBoxFragment has no pill views");
        }
    }


    /**
     * Always returns true, because the dialog is only posted here, 200ms later. In onPostResume
     * this counts as shown and stops the lower-priority prompts.
     */
    private boolean showSignUpDialogDelayed() {
        new Handler().postDelayed(new MainActivityShowSignUpDialogRunnable(this), 200);
        return true;
    }

    private void runPreinstructionsExperiment() {
    }

    /**
     * Shows the refill dialog for the group carried in the "refillGroup" extra. The extra is then
     * removed and the intent stored back, so the dialog does not appear again on the next resume.
     * Any failure is logged and reported, and counts as not shown.
     */
    private boolean showRefillDialog() {
        try {
            Intent i = getIntent();
            if (i.getExtras() != null && i.getExtras().containsKey("refillGroup")) {
                ScheduleGroup group = (ScheduleGroup) i.getExtras().getSerializable("refillGroup");
                PreRefillDialogFragment refillFragment = PreRefillDialogFragment.newInstance(group);
                String tag = PreRefillDialogFragment.class.getSimpleName();
                refillFragment.show(getFragmentManager(), tag);
                i.removeExtra("refillGroup");
                setIntent(i);
                return true;
            }
        } catch (Exception e) {
            Mlog.e(tag, "error in showRefillDialog()", e);
            Crashlytics.logException(e);
        }
        return false;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // keep the new intent only when it carries one of these extras
        if (intent.getExtras() != null && (intent.getExtras().containsKey("refillGroup")
                || intent.getExtras().containsKey("showPersonalizeProfileDialog")
                || intent.getExtras().containsKey("showAddMedFriendDialog")
                || intent.getExtras().containsKey("showInviteCodeFragment"))) {
            // Intents without these extras are dropped, so getIntent keeps returning the earlier
            // intent along with the extras it still holds.
            setIntent(intent);
        }

    }

    @Override
    protected void onStop() {
        // Listener removal and disconnect are skipped while an error resolution is in progress, so
        // the client stays as it was until the resolution screen returns.
        if (!mResolvingError) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            Wearable.NodeApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
        // Pairs with the registration in onStart. The receiver field is set back to null, so the
        // next onStart registers a new receiver.
        unregisterAlarmServiceReciever();
    }

    private void initDateWidget() {
        // The big date text uses the "MMM dd" pattern. Tapping the widget asks the current day
        // page to show its month calendar.
        dfBigText = new SimpleDateFormat("MMM dd");
        findViewById(R.id.mainscreen_date_widget_new_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PillBoxFragment f = getCurrentFragment();
                f.showMonthCalendar(view);
            }
        });
    }

    @SuppressLint("DefaultLocale")
    protected void updateDateWidget(int position) {
        if (dateWidgetBigText != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, position - PillFragmentsAdapter.CENTER_POSITION);
            morningStartHour = Config.loadMorningStartHourPref(this);
            // The pillbox day runs from the morning start hour to the same hour on the next day.
            // Before that hour, the page still belongs to the previous day.
            if (c.get(Calendar.HOUR_OF_DAY) >= 0 && c.get(Calendar.HOUR_OF_DAY) < morningStartHour) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
            dateWidgetBigText.setText(dfBigText.format(c.getTime()));
            if (GeneralHelper.isSameDay(c.getTime(), Calendar.getInstance().getTime())) {
                dateWidgetSmallText.setText(R.string.label_today);
            } else {
                SimpleDateFormat df = new SimpleDateFormat("EEEE");
                dateWidgetSmallText.setText(df.format(c.getTime()));
            }

            // The night quarter covers the hours after midnight, so its header shows the next
            // day's day-of-month. For a page dated the 14th it reads "Night (15)".
            c.add(Calendar.DAY_OF_MONTH, 1);
            hoursNightTitle.setText(getString(R.string.label_night) + " (" + c.get(Calendar.DAY_OF_MONTH) + ")");
        }
    }

    /**
     * Clears all eight header views first, then highlights only on today's page, position 35. The
     * hour picks the quarter: below the morning start is night, from the morning start to 11 is
     * morning, 12 to 17 is noon, and 18 or later is evening. With a morning start of 6 and the
     * clock at 14:20, noon is highlighted.
     */
    final void highlightCurrentHour(int position) {
        hoursNightTitle.setSelected(false);
        hoursNightIcon.setSelected(false);
        hoursMorningTitle.setSelected(false);
        hoursMorningIcon.setSelected(false);
        hoursNoonTitle.setSelected(false);
        hoursNoonIcon.setSelected(false);
        hoursEveningTitle.setSelected(false);
        hoursEveningIcon.setSelected(false);
        int deltaDays = (position - PillFragmentsAdapter.CENTER_POSITION);
        if (deltaDays == 0) { //currently istance of pillbox for today
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, deltaDays);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour < morningStartHour) {
                hoursNightTitle.setSelected(true);
                hoursNightIcon.setSelected(true);
            } else if (hour >= morningStartHour && hour < 12) {
                hoursMorningTitle.setSelected(true);
                hoursMorningIcon.setSelected(true);
            } else if (hour >= 12 && hour < 18) {
                hoursNoonTitle.setSelected(true);
                hoursNoonIcon.setSelected(true);
            } else if (hour >= 18) {
                hoursEveningTitle.setSelected(true);
                hoursEveningIcon.setSelected(true);
            }
        }
    }

    @Override
    public Calendar getCurrentTime(int position) {
        Calendar dateTime = Calendar.getInstance(); // now
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime.getTime());
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.DAY_OF_MONTH, position - PillFragmentsAdapter.CENTER_POSITION); // day shift
        if (dateTime.get(Calendar.HOUR_OF_DAY) >= 0 && dateTime.get(Calendar.HOUR_OF_DAY) < morningStartHour) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainscreen_menu, menu);
        feedBadge = menu.findItem(R.id.main_menu_feed);

        //hiding menu items by user
        hideFeedIconByUserType(getCurrentUser());
        //init feed icon counter
        feedIconBadge = feedHelper.setupFeedIcon(menu);
        onFeedBadgeCountChanged(new FeedBadgeCount(lastFeedUnreadCount)); //restore badge
        feedHelper.updateFeedCounter();

        return super.onCreateOptionsMenu(menu);
    }


    @Subscribe
    public void onNewItemsCreated(ItemsCreatedEvent event) {
        // check if reload really needed
        try {
            Calendar date = getCurrentFragment().calculateStartDate();
            Calendar minusDay = Calendar.getInstance();
            minusDay.setTimeInMillis(date.getTimeInMillis());
            minusDay.add(Calendar.DATE, -1);
            Calendar plusDay = Calendar.getInstance();
            plusDay.setTimeInMillis(date.getTimeInMillis());
            plusDay.add(Calendar.DATE, 1);
            boolean needReload = false;
            // The loop runs over every item and keeps needReload true once any item is in range.
            for (ScheduleItem item : event.items) {
                // if item is in range
                needReload = (item.getOriginalDateTime().before(plusDay.getTime()) && item.getOriginalDateTime().after(minusDay.getTime())) || needReload;
            }

            if (needReload) {
                Mlog.d(tag, "reload pills and meds");
                refreshLoadedFragmentsData();
                refreshMedicationList();
                refreshCalculatedFeedCards();
            }
        } catch (Exception ex) {
            Mlog.e(tag, "onNewItemsCreated", ex);
        }
    }

    @Subscribe
    public void onRefreshPillbox(RefreshPillboxEvent e) {
        Mlog.d(tag, "reload pills and meds");
        if(!isFinishing()) {
            refreshLoadedFragmentsData();
            refreshMedicationList();
            refreshCalculatedFeedCards();
        }
    }

    /**
     * Gathers the current page and its neighbours that exist within 0 to 70; on page 0 only page 1
     * is added. Only fragments that are resumed or visible reload, which avoids loading data into
     * pages that are not attached. Any exception is logged, not thrown.
     */
    final void refreshLoadedFragmentsData() {
        try {
            List<PillBoxFragment> fragments = new ArrayList<PillBoxFragment>();
            fragments.add(getCurrentFragment());
            if (pager.getCurrentItem() - 1 >= 0) {
                fragments.add((PillBoxFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem() - 1));
            }
            if (pager.getCurrentItem() + 1 < PillFragmentsAdapter.COUNT) {
                fragments.add((PillBoxFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem() + 1));
            }

            for (PillBoxFragment frag : fragments) {
                if (frag.isResumed() || frag.isVisible()) {
                    frag.reloadData();
                } else {
                    Mlog.d(tag, "fragment not resumed, is visible:" + frag.isVisible());
                }
            }
        } catch (Exception ex) {
            Mlog.e(tag, "error in refreshLoadedFragmentData()", ex);
        }

    }

    /**
     * instantiateItem on a FragmentStatePagerAdapter returns the fragment it already holds for
     * that position, or creates one, so this gives the fragment behind the visible page.
     */
    final PillBoxFragment getCurrentFragment() {
        return (PillBoxFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
    }

    final void showSignUpDialog() {
        try {
            DialogFragment signupFragment = new SignupDialog();
            signupFragment.show(getFragmentManager(), "signupFragment");
        } catch (Exception e) {
            Mlog.e(tag, "error in showSignUpDialog()", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns true whenever no exception occurs, even when AuthHelper does not allow the dialog to
     * open. The pending flag is cleared in both cases, so the request is used up.
     */
    private boolean showAddMedFriendDialog() {
        try {
            if (AuthHelper.isAllowUserActions(this)) {
                DialogFragment addMedFriendFragment = AddMedFriendFragment.newInstance();
                addMedFriendFragment.show(getFragmentManager(), "addMedFriendFragment");
            }
            this.showAddMedFriendDialog = false;
            return true;
        } catch (Exception e) {
            Mlog.e(tag, "error in showAddMedFriendDialog()", e);
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Tracks "add first medicine" only before any medicine has been saved. It then opens the
     * wizard with CLEAR_TOP and SINGLE_TOP flags, or shows a toast when the current user may not
     * get new medicines.
     */
    public void openAddMedicineWizardScreen() {
        boolean firstMedicine = !Config.loadMedSavedOncePref(this);
        if (firstMedicine) {
            MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(this);
            mixpanelWrapper.addProperty("_Source", "main screen");
            mixpanelWrapper.trackEvent("Add Medicine");
            final UninstallIoWrapper uninstallIoWrapper = new UninstallIoWrapper(this);
            uninstallIoWrapper.addProperty("come from", "fab");
            uninstallIoWrapper.trackEvent("add first medicine");
        }
        Intent intent = new Intent(this, WizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        User currentUser = getCurrentUser();
        // The user is passed to the wizard only for the default user or an internal relation. For
        // other users no user extra is set.
        if ((currentUser.isDefaultUser() || currentUser.isInternalRelation())) {
            intent.putExtra("user", currentUser);
        }
        intent.putExtra("calling", "main");
        intent.putExtra("INITIATOR", "main superFAB");
        if (!isAllowAddMedsForCurrentUser()) {
            Toast.makeText(this, "You can not add medicine for this user", Toast.LENGTH_SHORT).show();
        } else {
            startActivityForResult(intent, REQUEST_ADD_MED);
        }
    }

    /**
     * Adding is refused for a null user, for a med friend relation and for an internal relation
     * that is not the owner's. A null user is also reported to the crash logger, since that state
     * is not expected here.
     */
    private boolean isAllowAddMedsForCurrentUser() {
        User currentUser = getCurrentUser();
        if (currentUser == null || currentUser.isMedFriendRelation() || currentUser.isInternalNotmineRelation()) {
            if (currentUser == null) {
                Crashlytics.logException(new Exception("Current user is null in MainActivity.isAllowAddMedsForCurrentUser()"));
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onPillClicked(ScheduleItem item, String origin) {
        AnalyticsHelper.sendGA("App usage", "Pill action origin", origin);
        TakeDialogFragment.newInstance(item.getId(), false, false).show(getFragmentManager(), "take_fragment");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPillSkipped(TakeDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void onPillSnoozed(TakeDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public int getSnoozeTimeMin() {
        return 0;
    }

    @Override
    public void onPillTaken(TakeDialogFragment fragment) {
        fragment.dismiss();
        AnalyticsHelper.sendGA("App usage", "Take medicine", "app");
    }

    @Override
    public void onPillDeleted(TakeDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void onPillReschduled(TakeDialogFragment fragment) {
        fragment.dismiss();
    }

    final void onLeftProfileControlClick() {
        openLeftDrawer();
    }


    /**
     * Builds and shows the PRN information dialog for an as-needed item. Its dismiss control is
     * hidden unless the item's group belongs to the default user or to an internal relation.
     */
    public void startOnDemandMenu(final ScheduleItem sItem) {

        mDialog = new PrnInformationDialog(this, sItem);

        ImageView btnPostpone, btnDismiss;
        TextView txtPostpone, txtDismiss;

        btnPostpone = (ImageView) mDialog.findViewById(R.id.btnSnooze);
        btnDismiss = (ImageView) mDialog.findViewById(R.id.btnDismiss);
        txtPostpone = (TextView) mDialog.findViewById(R.id.txtSnooze);
        txtDismiss = (TextView) mDialog.findViewById(R.id.txtDismiss);

        if (!sItem.getGroup().getUser().isInternalRelation() && !sItem.getGroup().getUser().isDefaultUser()) {
            btnDismiss.setVisibility(View.GONE);
            txtDismiss.setVisibility(View.GONE);
        }

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss is sent to AlarmService with the item's user schedule id as the handled
                // alarm id.
                doDismiss(sItem.getUserScheduleId());
            }
        });

        mDialog.show();

    }

    /**
     * Each of these helpers starts AlarmService with the alarm id in "handledAlarmId". The action
     * string ("delete", "pending", "dismiss" or "reschedule") says what the service does, and the
     * helper returns true as soon as the intent is sent.
     */
    final boolean doDelete(int alarmId) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledAlarmId", alarmId);
        intent.setAction("delete");
        startService(intent);
        return true;
    }

    private boolean doUndo(int alarmId) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledAlarmId", alarmId);
        intent.setAction("pending");
        startService(intent);
        return true;
    }

    private boolean doDismiss(int alarmId) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledAlarmId", alarmId);
        intent.setAction("dismiss");
        startService(intent);
        return true;
    }

    private boolean doReschedule(int alarmId) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledAlarmId", alarmId);
        intent.setAction("reschedule");
        startService(intent);
        return true;
    }



    /**
     * The progress bar is found after initFragmentPagerAdapter in onCreate, so calls made before
     * then find it null and do nothing.
     */
    final void showActionBarProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideActionBarProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a "connecting to med friend" snack bar above the FAB for 5000ms, a value that fits in
     * a short (up to 32767). The returned bar is kept so onMedFriendAdded can hide it early.
     */
    public void pendingMedFriendShowProgress() {
        SnackBar.Builder snackBarBuilder = prepareSnackBar(getString(R.string.try_to_connect_to_med_friend), null, null, null, superFab);
        snackBarBuilder.withDuration(Short.valueOf((short) 5000));
        snackBar = snackBarBuilder.show();
    }

    private MainActivity.AlarmServiceReciever reciever = null;

    /**
     * The null check on the field prevents a second registration while one is active. The receiver
     * listens for data-sync, new-user, external-group, item-creation-end and full-sync start and
     * end broadcasts.
     */
    private void registerAlarmServiceReciever() {
        try {
            if (reciever == null) {
                Mlog.d("registerReciever", "registering broadcast reciever");
                IntentFilter filter = new IntentFilter();
                filter.addAction("syncupdate");
                filter.addAction("newuser");
                filter.addAction("newexternalgroup");
                filter.addAction("itemscreateend");
                // Broadcasting FULL sync
                filter.addAction("BROADCAST_FULLSYNC_START");
                filter.addAction("BROADCAST_FULLSYNC_END");

                reciever = new AlarmServiceReciever();
                registerReceiver(reciever, filter);
            }
        } catch (IllegalArgumentException ex) {
            // registerReceiver is not expected to throw here, but if it does, the error is only
            // logged and the field stays null.
            Mlog.e("registerReciever", "broadcast reciever already registered");
        }
    }

    private void unregisterAlarmServiceReciever() {
        try {
            {
                Mlog.d("unregisterReciever", "unregistering broadcast reciever");
                if (reciever != null) {
                    // The field is cleared only after a successful unregister. If
                    // unregisterReceiver throws because the receiver is not registered, the field
                    // keeps its old value.
                    unregisterReceiver(reciever);
                    reciever = null;
                }
            }
        } catch (IllegalArgumentException ex) {
            Mlog.e("unregisterReciever", "broadcast reciever not registered");
        }
    }

    @Override
    public void onPartDayClick(View view) {
        String dateString = "";
        String timeString = "";
        String quarterString = "";

        PillBoxFragment fragment = getCurrentFragment();
        Date date = fragment.getDate().getTime();
        DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
        SimpleDateFormat timeFormat = UIHelper.createTimeFormat(getApplicationContext(), null);

        PillBoxQuarter.QUARTER quarter = null;
        Calendar from = Calendar.getInstance();
        from.set(Calendar.MINUTE, 0);

        int morningStart = Config.loadMorningStartHourPref(this);

        // Quarter mapping: night is TOP_LEFT, morning TOP_RIGHT, noon BOTTOM_RIGHT and evening
        // BOTTOM_LEFT. Any other view id leaves the quarter null and the strings empty.
        switch (view.getId()) {
            case R.id.pillbox_hours_text_night:
            case R.id.pillbox_hours_icon_night:
                from.set(Calendar.HOUR_OF_DAY, 0);
                String nightStartTime = timeFormat.format(from.getTime());
                // The night range runs from 00:00 to the morning start hour, for example "12:00 AM
                // - 6:00 AM" with a morning start of 6 in a 12-hour format.
                from.set(Calendar.HOUR_OF_DAY, morningStart);
                String nightEndTime = timeFormat.format(from.getTime());
                timeString = nightStartTime + " - " + nightEndTime;
                quarter = PillBoxQuarter.QUARTER.TOP_LEFT;
                quarterString = getString(R.string.label_night);

                // The night quarter lies after midnight, so its date is the page date plus one
                // day. The other quarters use the page date as is.
                from.setTime(date);
                from.add(Calendar.DATE, 1);
                dateString = dateFormat.format(from.getTime());
                break;
            case R.id.pillbox_hours_text_morning:
            case R.id.pillbox_hours_icon_morning:
                from.set(Calendar.HOUR_OF_DAY, morningStart);
                String morningStartTime = timeFormat.format(from.getTime());
                from.set(Calendar.HOUR_OF_DAY, 12);
                String morningEndTime = timeFormat.format(from.getTime());
                timeString = morningStartTime + " - " + morningEndTime;
                quarter = PillBoxQuarter.QUARTER.TOP_RIGHT;
                quarterString = getString(R.string.label_morning);
                dateString = dateFormat.format(date);
                break;
            case R.id.pillbox_hours_text_noon:
            case R.id.pillbox_hours_icon_noon:
                from.set(Calendar.HOUR_OF_DAY, 12);
                String noonStartTime = timeFormat.format(from.getTime());
                from.set(Calendar.HOUR_OF_DAY, 18);
                String noonEndTime = timeFormat.format(from.getTime());
                timeString = noonStartTime + " - " + noonEndTime;
                quarter = PillBoxQuarter.QUARTER.BOTTOM_RIGHT;
                quarterString = getString(R.string.label_noon);
                dateString = dateFormat.format(date);
                break;
            case R.id.pillbox_hours_text_evening:
            case R.id.pillbox_hours_icon_evening:
                from.set(Calendar.HOUR_OF_DAY, 18);
                String eveningStartTime = timeFormat.format(from.getTime());
                // The evening range ends at hour 0, so it reads as 18:00 to midnight, for example
                // "6:00 PM - 12:00 AM".
                from.set(Calendar.HOUR_OF_DAY, 0);
                String eveningEndTime = timeFormat.format(from.getTime());
                timeString = eveningStartTime + " - " + eveningEndTime;
                quarter = PillBoxQuarter.QUARTER.BOTTOM_LEFT;
                quarterString = getString(R.string.label_evening);
                dateString = dateFormat.format(date);
                break;
        }

        // A non-empty quarter is sent as an ArrayList copy under "list". An empty or null one
        // sends only isMedListEmpty, so the list screen can show its empty state.
        List<ScheduleItem> quarterItems = fragment.getItemsByQuarter(quarter);
        Intent intent = new Intent(this, MedicineListScreen.class);
        if (quarterItems != null && quarterItems.size() > 0) {
            intent.putExtra("list", new ArrayList<ScheduleItem>(quarterItems));
        } else {
            intent.putExtra("isMedListEmpty", true);
        }
        intent.putExtra("dateString", dateString);
        intent.putExtra("timeString", timeString);
        intent.putExtra("title", quarterString);
        startActivityForResult(intent, REQUEST_MEDLIST);

    }

    private static final int REQUEST_MEDLIST = 1;

    @Subscribe
    public void openGoogleFitLogin(LaunchGoogleFitConnectDialog launchGoogleFitConnectDialog) {
        // open the Google Fit connect screen
        Intent googleFitConnectIntent = new Intent(this, GoogleFitConnectActivity.class);
        // The result comes back to onActivityResult under REQUEST_GOOGLE_FIT_AUTH, where failure
        // shows an error toast.
        startActivityForResult(googleFitConnectIntent, REQUEST_GOOGLE_FIT_AUTH);
    }

    private boolean showAcceptPlatfromTermsDialog() {
        boolean flag = false;
        try {
            // The terms dialog is shown only when the default user belongs to a platform (id not
            // 0), the stored acceptance value is 0, and it has not been shown yet in this
            // activity. Errors are logged and reported, and the flag value reached so far is
            // returned.
            if (((MyApplication) getApplication()).getDefaultUser().getPlatformId() != 0 && Config.isAcceptedPlatformTerms(this) == 0 && showAcceptPlatformTermsDialog) {
                flag = true;
                AcceptPlatformTermsFragment fragment = new AcceptPlatformTermsFragment();
                fragment.show(getFragmentManager(), "");
                this.showAcceptPlatformTermsDialog = false;
            }
            return flag;
        } catch (Exception e) {
            Mlog.e(tag, "error in showPersonalizeProfileDialog()", e);
            Crashlytics.logException(e);
            return flag;
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (startMedListActivity && medListActivityItem != null) {
            onPillClicked(medListActivityItem, "med list");
            medListActivityItem = null;
            startMedListActivity = false;
        }

        // The prompts below are tried in priority order: widget tap, feed reminders, imported
        // meds, invite code, what's new, rate prompt, med friend suggestion, sign-up, ringtones,
        // viral share, med friend hooray, add med friend, refill, platform terms, and finally
        // protocol actions. Each one runs only if nothing before it showed.
        boolean canShow = false;

        canShow |= checkIfLaunchedFromWidget();
        if (!canShow) {
            canShow |= openFeedShowReminders();
        }

        if (!canShow) {
            canShow = showWeldeNorGotMedsDialog();
        }

        if (!canShow) {
            canShow = showInviteCodeFragment();
        }

        if (!canShow) {
            canShow = showWhatsNewScreen();
        }

        if (!canShow) {
            canShow = appRater.doRateNotificationLaunched();
        }

        if (!canShow) {
            canShow = appRater.showAddMedFriendDialog();
        }

        if (!canShow) {
            if (appRater.checkSuggestRegistration()) {
                canShow = showSignUpDialogDelayed();
            }
        }

        if (!canShow) {
            canShow = showRingtonesPromoDialog();
        }

        if (!canShow) {
            canShow = showViralSharePromoDialog();
        }

        // The stored hooray entry names a server user id. The dialog needs that user to exist in
        // the local database, and a negative id or a missing user skips it.
        ConnectedToUserDialog . MedFriendObject medFriend = Config.getShowHorrayDialogForUser (this);

        if (medFriend != null) {
            int createdId = medFriend.userServerId;
            if (!canShow && (createdId >= 0)) {
                User user = DatabaseManager.getInstance().getUserByServerId(createdId);
                if (user != null) {
                    canShow |= showMedFriendSyncDialog (user, medFriend.isInviter);
                }
            }
        }

        // Once a pending request exists it is kept. Otherwise the extra is read only when nothing
        // else showed, and is always removed, so a request that arrives together with a
        // higher-priority prompt is dropped.
        if (!showAddMedFriendDialog) {
            this.showAddMedFriendDialog = !canShow && (getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("showAddMedFriendDialog", false));
            getIntent().removeExtra("showAddMedFriendDialog");
        }

        if (!canShow && showAddMedFriendDialog) {
            canShow |= showAddMedFriendDialog();
        }

        if (!canShow) {
            canShow |= showRefillDialog();
        }

        if (!canShow) {
            canShow |= showAcceptPlatfromTermsDialog();
        }

        // The protocol action dialog is last and returns nothing, so it does not block anything.
        // onProtocolActionsReceived also shows it when a sync brings new actions.
        if (!canShow) {
            showProtocolActionDialog();
        }
    }

    /**
     * Shows the ringtone picker at most three times. A stored count of -1 is treated as zero
     * shows. All other errors are swallowed and reported as not shown.
     */
    private boolean showRingtonesPromoDialog() {
        boolean isVisibile = false;

        try {

            int timesRingtonesPromotionDialogHasBeenShownSoFar = Config.loadIntPref("ringtones_promotion_number_of_times_shown", this);

            if (timesRingtonesPromotionDialogHasBeenShownSoFar == -1) {
                timesRingtonesPromotionDialogHasBeenShownSoFar = 0;
            }

            // All of these must hold: more than a day since first launch, the
            // show_ringtones_promotion pref not set, more than a day since the stored promotion
            // timestamp, and the user tagged "ringtones".
            if (TimeHelper.isMinDurationPeriodPassed(TimeHelper.getTimeFirstLaunchedInMilliseconds(this), DateUtils.DAY_IN_MILLIS) &&
                    !Config.loadBooleanPref("show_ringtones_promotion", this) &&
                    (TimeHelper.getTimePassedInMilliseconds(Config.loadRingtonesPromotionTimeStampDialog(this)) > DateUtils.DAY_IN_MILLIS) &&
                    Config.isUserTaggedWith("ringtones", getBaseContext()) && (timesRingtonesPromotionDialogHasBeenShownSoFar < 3)) {


                // The count is increased and saved before the dialog opens, so a crash while
                // showing still uses up one of the three shows.
                timesRingtonesPromotionDialogHasBeenShownSoFar++;
                Config.saveIntPref("ringtones_promotion_number_of_times_shown", timesRingtonesPromotionDialogHasBeenShownSoFar, this);

                SelectRingtonesDialog ringtonesPromotionDialog = new SelectRingtonesDialog();
                ringtonesPromotionDialog.show(getFragmentManager(), ringtonesPromotionDialog.getClass().getSimpleName());
                // the feed gets the promotion too, until its card is dismissed
                if (!Config.loadBooleanPref("show_ringtones_promotion_feed_card", this)) {
                    RingtonesPromotionCard.addRingtonesPromotionCard();
                }

                Apptimize.track("med tones dialog showed");
                isVisibile = true;
            }
        } catch (Exception ignore) {
        }

        return isVisibile;
    }

    /**
     * Shows the contest dialog and adds its feed card when the viral-share pref is set and more
     * than a day has passed since its stored timestamp. Any exception counts as not shown.
     */
    private boolean showViralSharePromoDialog() {
        try {
            if ((Config.loadViralSharePromoDialog(this)) && (TimeHelper.getTimePassedInMilliseconds(Config.loadViralSharePromoTimeStampDialog(this)) > DateUtils.DAY_IN_MILLIS)) {

                ContestInfoDialog contestDialogFragment = ContestInfoDialog.newInstance();
                contestDialogFragment.show(getFragmentManager(), contestDialogFragment.getClass().getSimpleName());
                // the dialog's dismiss and the sign-up take this card off the feed again
                ContestCard.addContestCard();

                Apptimize.track("vsp dialog showed");

                return true;
            } else {
                return false;
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Handles a launch that asks for the feed. The "openFeed" extra is removed and the intent
     * stored back, so the feed opens once per intent; the feed itself opens through a runnable
     * 500ms later. Returning true holds back the other onPostResume prompts.
     */
    private boolean openFeedShowReminders() {
        boolean isFeedLaunched = false;
        Intent intent = getIntent();
        if (intent.getBooleanExtra("openFeed", false)) {
            //clean flag as not neded anymore
            intent.removeExtra("openFeed");
            if (intent.getBooleanExtra("appointmentReminder", false)) {
                AnalyticsHelper.sendGA("App usage", "Appointment", "notification clicked");
            }
            setIntent(intent);
            // A reload of calculated feed cards is posted only when the session holds reminder
            // item ids, so that the reminder cards are in place before the feed opens.
            if (!getApplicationContext().getSessionReminderItemIds().isEmpty()) {
                // Broadcasting to current feed
                ReloadFeedEvent feedEvent = new ReloadFeedEvent(ReloadFeedEvent.TYPE.CALCULATED);
                BusProvider.getInstance().post(feedEvent);
            }
            isFeedLaunched = true;
            new Handler().postDelayed(new MainActivityFeedRunnable(this), 500);
        }
        return isFeedLaunched;
    }

    //show whats new
    private boolean showWhatsNewScreen() {
        // The what's-new screen opens on every resume while this pref is true. Clearing the pref
        // is left to whatever reads or shows that screen.
        boolean isWhatsNewLaunched = Config.loadBooleanPref(
                "PREF_KEY_SHOW_WHATSNEW", this);

        if (isWhatsNewLaunched) {

            startActivity(new Intent(this, WhatsNewActivity.class));
        }
        return isWhatsNewLaunched;
    }


    /**
     * Handles a launch from the home screen widget. The flag is removed at once, and the pill
     * click is scheduled only when both item and group ids are positive; missing extras default to
     * -1 and are skipped.
     */
    private boolean checkIfLaunchedFromWidget() {
        boolean isWidgetLaunched = false;
        Intent intent = getIntent();
        if (intent.getExtras() != null && getIntent().getBooleanExtra("wakeUpFromWidget", false)) {
            intent.removeExtra("wakeUpFromWidget");
            setIntent(intent);
            int scheduleId, groupId;
            scheduleId = intent.getIntExtra("itemId", -1);
            groupId = intent.getIntExtra("groupId", -1);

            if (scheduleId > 0 && groupId > 0) {
                getCurrentFragment().scheduleClickOnPill(groupId, scheduleId);
                isWidgetLaunched = true;
            }
        }
        return isWidgetLaunched;
    }

    /**
     * Guest users never see the dialog. For other users it needs the protocol-action pref, and the
     * tag lookup prevents a second copy when both onPostResume and a sync event call this.
     */
    private void showProtocolActionDialog() {
        try {
            if (!AuthHelper.isGuestUser(((MyApplication) getApplication()).getDefaultUser())) {
                FragmentManager fm = getSupportFragmentManager();
                if (Config.loadBooleanPref("PREF_KEY_SHOW_PROTOCOL_ACTION", this)) {
                    ProtocolActionDialog popUp = (ProtocolActionDialog) fm.findFragmentByTag(ProtocolActionDialog.class.getSimpleName());
                    if (popUp == null) {
                        ProtocolActionDialog pd = ProtocolActionDialog.newInstance();
                        pd.show(fm, ProtocolActionDialog.class.getSimpleName());
                    }
                }
            }
        } catch (Exception e) {
            Mlog.e(tag, "showProtocolActionDialog()", e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe
    public void onProtocolActionsReceived(ProtocolSyncEvent result) {
        if (result.success) {
            if (!result.actions.isEmpty()) {
                showProtocolActionDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MEDLIST:
                // Only the picked item is stored here. onPostResume opens its take dialog, because
                // onActivityResult runs before the activity has resumed.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras().getSerializable("item") != null) {
                    ScheduleItem item = (ScheduleItem) data.getExtras().getSerializable("item");
                    Mlog.d(tag, "found item: " + item.getId());
                    medListActivityItem = item;
                    startMedListActivity = true;
                }
                break;
            case REQUEST_ADD_MED:
            // Code 5 is handled the same way as REQUEST_ADD_MED. On RESULT_OK with data, it shows
            // the saved-medicine snack bar unless the wizard asked not to, and sends feedback if
            // an email subject came back.
            case 5:
                Mlog.v(tag, "onResult: Add Med");
                if (Activity.RESULT_OK == resultCode && data != null) {
                    int returnedId = data.getIntExtra("returnToUserId", -1);
                    if (returnedId > 0) {
                    }
                    // show the saved medicine snack bar
                    if (!data.hasExtra("notShowMedSnackBar")) {
                        showMedSnackMsg((ScheduleGroup) data.getSerializableExtra("group"), this, superFab);
                    }
                    refreshMedicationList();
                    // send feedback with a custom email subject if one was passed
                    String emailSubject = data.getStringExtra("emailSubject");
                    if (!TextUtils.isEmpty(emailSubject)) {
                        GeneralHelper.doSendFeedback(this, emailSubject, true);
                        data.removeExtra("emailSubject");
                    }
                }

                break;
            case REQUEST_MED_INFO:
                refreshMedicationList();
                closeLeftDrawer();
                break;
            case REQUEST_INVITE_BLOOD_PRESSURE:
                // Reloading DB feed cards picks up the local cards that changed after the blood
                // pressure invite.
                showBpThanksDialog = true;
                //force reload list for local cards
                BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.DB));
                break;
            case REQUEST_ADD_MEASUREMENT:
                if (resultCode == Activity.RESULT_OK) {
                    showSnackBar(data.getStringExtra("snackMessage"), superFab);
                }
                break;
            case REQUEST_GOOGLE_FIT_AUTH:
                if (resultCode == Activity.RESULT_OK) {
                    AnalyticsHelper.sendGA("App usage", "Google Fit", "connect");
                    // A successful connect also sets the flags for the success dialog and for
                    // skipping the med cabinet. Any other result shows an error toast.
                    showGoogleFitSuccessDialog = true;
                    skipMedCabinetOpen = true;
                } else { // error show toast
                    Toast.makeText(this, getString(R.string.toast_googlefit_connect_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_MED_FRIEND_FIRST_CONNECTION:
                if (resultCode == Activity.RESULT_OK) {
                    // The flag is read by showMedFriendSyncDialog on the next resume, so the
                    // hooray dialog is not shown again right after the first-connection screen.
                    comeFromMedFriendFirstConnection = true;
                }
            default:
                break;
        }
    }

    @Subscribe
    public void onGroupSavedEvent(GroupSavedEvent event) {
        refreshMedicationList();
        refreshCalculatedFeedCards();
    }

    private void refreshMedicationList() {

    }

    /**
     * Handles the result of connecting to a med friend
     * @param event
     */
    @Subscribe
    public void onMedFriendAdded(ConnectedToUserEvent event) {
        Log.i("install", "success: " + event.successs);
        // The connect progress dialog is removed first, whatever the result.
        Fragment connectedProgressDialog = getFragmentManager().findFragmentByTag(ConnectUserProgressDialog.class.getSimpleName());
        if (connectedProgressDialog != null) {
            getFragmentManager().beginTransaction().remove(connectedProgressDialog).commit();
        }
        // Pending state is cleared in memory and in prefs, which also lets floating tips show
        // again through the condition listener set in onCreate.
        isPendingMedFriend = false;
        Config.deletePref("is_pending_med_friend", this);
        if (snackBar != null) {
            snackBar.hide();
            int snackBarHeight = (int) getResources().getDimension(R.dimen.single_line_snack_bar_height);
            // When the FAB's bottom is now lower on screen than the value recorded at creation, it
            // is slid down by a single-line snack bar height.
            if (fabBottom < superFab.getBottom()) {
                superFab.animate().translationYBy(snackBarHeight);
            }
        }
        if (event.successs) {
            if (event.user != null) {
                refreshUserLayoutsAndReload();
                // A non-inviter connecting for the first time goes to the first-connection screen
                // with REQUEST_MED_FRIEND_FIRST_CONNECTION. Inviters, and later connections, get
                // the connected-to-user dialog instead.
                if (!event.isInviter && !Config.loadFirstMedFriendConnection(this)) {
                    Intent intent = new Intent(this, MedFriendFirstConnectionActivity.class);
                    intent.putExtra("user_id", event.user.getId());
                    startActivityForResult(intent, REQUEST_MED_FRIEND_FIRST_CONNECTION);

                } else {
                    DialogFragment dialog = ConnectedToUserDialog.newInstance(event.user.getId(), event.isInviter);
                    dialog.show(getFragmentManager(), ConnectedToUserDialog.class.getSimpleName());
                }
            } else {
                // check the partner user flag
                if (Config.loadBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", this)) {
                    Toast.makeText(this, "Welcome to Examplecare", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            String errorMsg = null;
            // Error codes 1 to 4 map to connection error, unknown code, code already used, and
            // connecting to yourself. Any other code shows no dialog.
            switch (event.errorCode) {
                case 1:
                    errorMsg = getString(R.string.connection_error);
                    break;
                case 2:
                    errorMsg = getString(R.string.message_code_not_exist);
                    break;
                case 3:
                    errorMsg = getString(R.string.message_code_used);
                    break;
                case 4:
                    errorMsg = getString(R.string.message_connect_yourself);
                    break;
            }
            if (errorMsg != null) {
                DialogFragment dialog = GenericMessageDialog.newInstance(getString(R.string.title_add_user_failed), errorMsg);
                dialog.show(getFragmentManager(), GenericMessageDialog.class.getSimpleName());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("lastFeedUnreadCount", lastFeedUnreadCount);
        // hideProgress is called while saving, so the state's value comes from what it returns.
        // onCreate shows the progress again when it is true.
        outState.putBoolean(RESTORE_PROGRESS, hideProgress());
        outState.putBoolean(IS_WAITING_FOR_DOCTOR_EMAIL,isWaitingForDoctorEmail);
        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onFeedBadgeCountChanged(FeedBadgeCount event) {
        if (feedIconBadge != null) {
            if (event.count <= 0) {
                feedIconBadge.setVisibility(View.GONE);
                lastFeedUnreadCount = 0;
            } else {
                feedIconBadge.setText(String.valueOf(event.count));
                feedIconBadge.setVisibility(View.VISIBLE);
                lastFeedUnreadCount = event.count;
            }
        }
    }

    /**
     * Posts a CALCULATED reload to the bus, so feed cards worked out from local data are rebuilt.
     */
    private void refreshCalculatedFeedCards() {
        Mlog.v(tag, "sending feed. refresh local cards");
        BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.CALCULATED));
    }

    /**
     * Opens a share picker. The message is built from the share link and app name resources, the
     * title is the share action label, and the subject is the download link text; no packages are
     * excluded.
     */
    private void openRecommendIntent() {
        GeneralHelper.openShareZallaViaPickerIntent(
                getString(R.string.msg_share_mainscreen, getString(R.string.download_link_mainscreen_share), getString(R.string.app_inapp_name)), //message
                getString(R.string.menu_action_share), //title
                getString(R.string.appname_download_link, getString(R.string.app_inapp_name)), //subject
                null,//disabledPackages
                this);
    }

    //######################
    //### Super FAB code ###
    //######################
    public void initSuperFab() {
        superFab = (SuperFab) findViewById(R.id.mainscreen_super_fab);
        // A single tracker wrapper is shared by all FAB listeners, so each tap adds its "source"
        // property to that same instance before tracking.
        final AloomaWrapper aloomaWrapper = new AloomaWrapper();
        superFab.setMainFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the temporary wizard is running or toggled on, the main FAB opens
                // MedsActivity in that mode, and no add-medicine tracking is sent.
                if (Config.isTempWizardRunning(MainActivity.this) || Config.isToggleTempWizard(MainActivity.this)) {
                    onTempWizardClicked();
                    return;
                }

                openAddMedicineWizardScreen();
                AnalyticsHelper.sendGA("Main superFAB", "Add medicine", "app");
                MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(MainActivity.this);
                mixpanelWrapper.addProperty("_Source", "fab");
                mixpanelWrapper.trackEvent("Add Medicine");
                aloomaWrapper.addProperty("source", "fab");
                aloomaWrapper.trackEvent("add medicine");
            }
        }, getString(R.string.title_add_medicine));
        superFab.setLineClickListener(R.id.super_fab_btn_1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecommendIntent();
                AnalyticsHelper.sendGA("Main superFAB", "Share", "app");
                MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(MainActivity.this);
                mixpanelWrapper.trackEvent("Share From Main");
                aloomaWrapper.addProperty("source", "main");
                aloomaWrapper.trackEvent("share");
            }

        });

        // Buttons 2 and 3 use listener classes that get the activity and the shared tracker.
        // Button 4 opens the full pillbox list.
        superFab.setLineClickListener(R.id.super_fab_btn_2, new MainActivityAddMedFriendClickListener(this, aloomaWrapper));

        superFab.setLineClickListener(R.id.super_fab_btn_3, new MainActivityAddDoseClickListener(this, aloomaWrapper));

        superFab.setLineClickListener(R.id.super_fab_btn_4, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PillBoxActivity.class));
                aloomaWrapper.addProperty("source", "main");
                aloomaWrapper.trackEvent("view all meds");
            }
        });
    }

    @Override
    public void onFabClickListener() {
        if (floatingTipsManager != null) {
            floatingTipsManager.dismiss(FloatingTipsIds.FAB.getId());
        }
    }

    private void onTempWizardClicked() {
        Intent intent = new Intent(this, MedsActivity.class);
        intent.putExtra("mode", true);
        startActivity(intent);
    }

    public void loadFeeds() {
        Intent alarmService = new Intent(this, AlarmService.class);
        alarmService.setAction("load_feeds");
        startService(alarmService);
    }

    /**
     * Opens the add-dose dialog for the user currently selected. addDoseEvent reports its result
     * in a snack bar.
     */
    final void openAddDoseListScreen() {
        AddDoseDialog.newInstance(getCurrentUser()).show(
                getFragmentManager(), "add_dose");
    }

    @Subscribe
    public void addDoseEvent(AddDoseEvent addDoseEvent) {
        if (addDoseEvent.message.equals(getString(R.string.label_no_medications))) {
            addDoseEvent.message = addDoseEvent.message + ". " + getString(R.string.doctor_medication_list_empty_msg).replace("\n", "");
        }

        showSnackBar(addDoseEvent.message, superFab);
        Mlog.d("SNACKBAR", addDoseEvent.message);
    }

    @Override
    public int getTipCounterListener(int id) {
        switch (id) {
            case tipsManagerId:
                return Config.loadTipsCounterMainActivity(this);
            default:
                return super.getTipCounterListener(id);
        }
    }

    @Override
    public void saveTipCounterListener(int id) {
        switch (id) {
            case tipsManagerId:
                Config.saveTipsCounterMainActivity(this);
                break;
            default:
                super.saveTipCounterListener(id);
                return;
        }
    }

    @Override
    public boolean onUserSelected(User user) {
        super.onUserSelected(user);
        toolbarUserAvatar.setImageDrawable(UIHelper.getAvatar(user, this));
        setToolbarUserInfo(user);
        int currentItemPosition = pager.getCurrentItem();
        allowDataLoad = false;
        pager.setAdapter(pagerAdapter);
        allowDataLoad = true;
        pager.setCurrentItem(currentItemPosition);
        hideControlsByUserType(user);
        return true;
    }

    /**
     * Shows the guest label when the first name is null or empty. Otherwise the default user is
     * shown by first name and other users by full name.
     */
    private void setToolbarUserInfo(User user) {
        if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
            toolbarUserName.setText(R.string.label_guest);
        } else {
            if(user.isDefaultUser()) {
                toolbarUserName.setText(user.getFirstName());
            } else {
                toolbarUserName.setText(user.getName());
            }
        }
    }

    @Override
    public void refreshUserLayoutsAndReload() {
        super.refreshUserLayoutsAndReload();
        User user = getCurrentUser();
        toolbarUserAvatar.setImageDrawable(UIHelper.getAvatar(user, this));
        setToolbarUserInfo(user);
    }

    @Override
    @Subscribe
    public void onUserUpdated(UserUpdatedEvent event) {
        super.onUserUpdated(event);
    }

    @Override
    public void onRingtonePositiveActionClicked() {
    }

    @Override
    public void onRingtoneNegativeActionClicked() {
    }

    @Override
    public void onRingtoneCancelActionClicked() {
    }

    /**
     * Shows the imported-medications dialog when the stored status equals the "data available"
     * value and no copy is already showing under its tag. Errors are logged and count as not
     * shown.
     */
    private boolean showWeldeNorGotMedsDialog() {
        boolean isDialogShown = false;
        try {
            int status = Config.loadIntPref("human_api_data_available", this);
            if (getFragmentManager().findFragmentByTag(WeldeNorDialog.class.getSimpleName()) == null
                    && status == WeldeNorImportMedsActivity.WELDENOR_DATA_STATUS_AVAILABLE) {
                WeldeNorDialog.newInstance(
                        getString(R.string.meds_summary_success_title),
                        getString(R.string.meds_summary_success_subtitle),
                        getString(R.string.human_api_view_medications_button))
                        .show(getFragmentManager(), WeldeNorDialog.class.getSimpleName());
                isDialogShown = true;
            }
        } catch (Exception e) {
            Mlog.e(tag, "showWeldeNorGotMedsDialog", e);
        }

        return isDialogShown;
    }

    @Override
    public void onWeldeNorDialogOk() {
        AloomaWrapper wrapper = new AloomaWrapper();
        wrapper.addProperty("source", "human api dialog");
        wrapper.trackEvent("human api view meds");
        Intent i = new Intent(this, WeldeNorImportMedsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("showMedicines", true);
        startActivity(i);
    }

    @Override
    public void onWeldeNorDialogCancel() {

    }

    @Subscribe
    public void onWeldeNorDataReceived(WeldeNorEvent event) {
        if (event.weldeNorDataAvailable == WeldeNorImportMedsActivity.WELDENOR_DATA_STATUS_AVAILABLE) {
            showWeldeNorGotMedsDialog();
        }
    }

    /**
     * Inner receiver registered between onStart and onStop. It turns AlarmService broadcast
     * actions into refreshes of the day pages, a reload of user layouts, or the progress bar.
     */
    class AlarmServiceReciever extends BroadcastReceiver {
        final MainActivity activity;

        AlarmServiceReciever() {
            this.activity = MainActivity.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Mlog.d("main", "recieved broadcast message from alarm service: " + intent.getAction());

            try
            {
                // Any exception while handling a broadcast, including a null action, is caught and
                // logged, so the broadcast is simply dropped.
                if (intent.getAction().equals("syncupdate")) {
                    // update data in all loaded fragments
                    activity.refreshLoadedFragmentsData();
                }
                else if (intent.getAction().equals("newuser")) {
                    // reload the layouts for the current user
                    activity.refreshUserLayoutsAndReload();
                }
                else if (intent.getAction().equals("newexternalgroup")) {
                    // update data in all loaded fragments
                    activity.refreshLoadedFragmentsData();
                }
                else if (intent.getAction().equals("itemscreateend")) {
                    // update data in all loaded fragments
                    Mlog.d("main","broadcast end create");
                    activity.refreshLoadedFragmentsData();

                    // After items are created, a toast can report the medicine's first scheduled
                    // time when "showFirstAlarm" is true.
                    if (intent.getExtras() != null) {
                        if (intent.getExtras().containsKey("showFirstAlarm")) {
                            if (intent.getExtras().getBoolean("showFirstAlarm", false)) {
                                // show toast with the medicine name and its first scheduled time
                                ScheduleItem firstGroupItemClean = (ScheduleItem) intent.getExtras().getSerializable("firstGroupItem");
                                boolean isToday = GeneralHelper.isSameDay(new Date(), firstGroupItemClean.getActualDateTime());
                                // For a first dose today only the time is shown. For another day
                                // ", dd-MMM" is added to the time pattern, for example "9:00 AM,
                                // 15-Mar".
                                SimpleDateFormat sdf = UIHelper.createTimeFormat(context, isToday? "" : ", dd-MMM");
                                String dateStr = "" + sdf.format(firstGroupItemClean.getOriginalDateTime());
                                Toast.makeText(context, firstGroupItemClean.getGroup().getMedicine().getName() + " " + activity.getString(R.string.msg_schedule) + " " + dateStr, Toast.LENGTH_LONG).show();
                                Mlog.d("main", "showing first alarm date");
                            }
                        }
                    }
                }
                else if (intent.getAction().equals("BROADCAST_FULLSYNC_START")) {
                    activity.showActionBarProgress();
                }
                else if (intent.getAction().equals("BROADCAST_FULLSYNC_END")) {
                    activity.hideActionBarProgress();
                }

            } catch (Exception e) {
                Mlog.e("main", "MainActivity.onReceive() error", e);
            }
        }
    }

    /**
     * A fixed 71-page adapter. Each page is a day offset by position minus CENTER_POSITION (35),
     * so pages reach 35 days into the past and 35 days into the future. Being a state adapter, it
     * keeps only the fragments near the current page and saves the state of the rest.
     */
    static class PillFragmentsAdapter extends FragmentStatePagerAdapter {
        public static final int COUNT = 71; // the number of available pages
        /**
         * With COUNT 71, integer division gives 35, the index of today's page.
         */
        public static final int CENTER_POSITION = COUNT / 2;

        final MainActivity activity;

        public PillFragmentsAdapter(MainActivity activity, FragmentManager mgr) {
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

    /**
     * Sign-up suggestion dialog. Each time it is created, the suggestion counter goes up and the
     * time is stored, which feeds the checkSuggestRegistration check in later resumes.
     */
    public static class SignupDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AnalyticsHelper.sendGA("Promotion", "Sign Up dialog", "show");

            Config.increaseSuggestRegisterTimes(getActivity());
            Config.saveSuggestRegisterLastTime(getActivity(), Calendar.getInstance().getTime());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View promptsView = getActivity().getLayoutInflater().inflate(R.layout.please_signup, null);
            ImageButton closeBtn = (ImageButton ) promptsView.findViewById(R.id.suggest_signup_cancel_btn);
            Button signupBtn = (Button ) promptsView.findViewById(R.id.suggest_signup_btn);

            closeBtn.setOnClickListener(new MainActivityDismissClickListener(this));

            signupBtn.setOnClickListener(new MainActivitySignUpClickListener(this));

            // Back and outside taps cannot close it, so only the close and sign-up buttons end the
            // dialog.
            builder.setCancelable(false);
            builder.setView(promptsView);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }

    /**
     * Build it only through newInstance: onCreateDialog reads the "showSuccessText" argument,
     * which picks between the connect prompt with connect and cancel buttons and the success
     * message with a single OK.
     */
    public static class GoogleFitConnectDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.googlefit_connect_dialog, null);
            builder.setView(promptsView);
            TextView msgTv = (TextView)promptsView.findViewById(R.id.googlefit_dialog_msg);
            String msgStr = "";

            if (!getArguments().getBoolean("showSuccessText", false)) {
                builder.setTitle(R.string.title_connect_google_fit);
                msgStr = getString(R.string.google_fit_connect_prmo, getString(R.string.app_inapp_name));
                builder.setPositiveButton(R.string.button_connect, new MainActivityConnectGoogleFitClickListener(this));
                builder.setNegativeButton(R.string.button_cancel, null);
            } else {
                builder.setTitle("Success");
                msgStr = getString(R.string.google_fit_connect_succsess);
                builder.setPositiveButton(R.string.button_ok, null);
            }

            // The message strings may contain HTML markup, so they are parsed before being set.
            msgTv.setText(Html.fromHtml(msgStr));
            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();

            // The dialog is on the bus only while resumed, and onPause unregisters it, so events
            // do not reach it while it is in the background.
            BusProvider.getInstance().register(this);
        }

        @Override
        public void onPause() {
            super.onPause();

            BusProvider.getInstance().unregister(this);
        }

        /**
         * Factory that stores the success-text choice in the arguments bundle that onCreateDialog
         * reads.
         */
        public static GoogleFitConnectDialog newInstance(boolean showSuccessText) {
            GoogleFitConnectDialog frag = new GoogleFitConnectDialog();
            Bundle args = new Bundle();
            args.putBoolean("showSuccessText", showSuccessText);
            frag.setArguments(args);
            return frag;
        }

    }
}
