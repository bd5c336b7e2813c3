/*
 * Shows the reminder screen for one alarm time: it lists each due schedule item as a
 * take/skip/snooze fragment, lets the user act on all of them at once (button or shake), and
 * closes when none are left. onStart calls setupData on every start; setupData rebuilds the
 * fragments from the schedule and records their tags in fragemntTags. removeFragment, takeAll and
 * startMainOpenFeed all work from that tag list. Per-item and bulk actions go to AlarmService as
 * intents. The tips flipper and promo line share isFirstTime, so the feed line stays hidden while
 * the tip is showing.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterViewFlipper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.adapters.SimpleSpinnerTextAdapterTwoViewsAlarm;
import com.zallavia.android.base.client.fragments.ListOptionsSingleItemDialogFragment;
import com.zallavia.android.base.client.fragments.TakeDialogFragment;
import com.zallavia.android.base.client.fragments.TakeDialogFragment.OnPillNotificationAction;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.AnimationHelper;
import com.zallavia.android.base.helpers.AppRater;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.squareup.seismic.ShakeDetector;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.managerobjects.TipsManager;
import com.zallavia.android.base.managerobjects.TipsManager.TipsManagerListener;
import com.zallavia.android.base.service.NotificationSoundService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives callbacks from the single-choice settings dialog, the item fragments, the shake
 * detector and the tips flipper.
 */
public class NewAlarmActivity extends DefaultFragmentActivityActionBar implements ListOptionsSingleItemDialogFragment.DialogListener, OnPillNotificationAction, ShakeDetector.Listener, TipsManagerListener{

	/**
	 * Log tag for every Mlog call here.
	 */
	public static final String TAG = "alarm";
	/**
	 * Set from the launch_alarm_id extra in setupData and sent back to AlarmService; its int cast
	 * is also the notification id that cancelNotification removes.
	 */
	long alarmTime;
	
	/**
	 * Tags of the item fragments on screen, in the order they were added; takeAll relies on this
	 * order, and the screen closes when the list becomes empty.
	 */
	private ArrayList<String> fragemntTags;
	/**
	 * totalPills counts fragments added by setupData and pillsTaken counts onPillTaken calls;
	 * onLastFragmentRemoved compares the two.
	 */
	private int totalPills;
	private int pillsTaken;
	private LinearLayout snoozeAllBtn;
	private LinearLayout takeAllBtn;
	ViewGroup feedCountLine;
	private Spinner snoozeSpinner;
	private ShakeDetector shakeDetector;
	private List<TakeDialogFragment> takeAllFragments;
	
	private LinearLayout fragmentsContainerMain;
	private LinearLayout fragmentsContainerRight;
	/**
	 * Cleared by hearShake after the first shake, so later shakes are ignored and onResume will
	 * not start the detector again in this instance.
	 */
	private boolean useShakeToTake;
	/**
	 * Guards the check-and-clear of useShakeToTake in hearShake, so one shake burst triggers
	 * takeAll at most once.
	 */
	private Object SHAKE_LOCK = new Object();
	/**
	 * True when the launch intent asks for the popup; the sound then keeps playing until the first
	 * user interaction.
	 */
	private boolean stopServiceByUser;
	private AppRater appRater;
	private static final int TIP_ID_POPUP = 1;
	private AdapterViewFlipper adptViewFlip;
	/**
	 * Set when the settings tip is shown; checkShowFeedPromoLine then hides the feed count line so
	 * both are not shown at once.
	 */
	private boolean isFirstTime = false;
	/**
	 * Cleared by takeAll, so the removals it chains run at once instead of through the 300 ms
	 * fade-and-collapse.
	 */
	private boolean animateRemoveFragment = true;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Called when the window attaches, so a wake request can be applied to this window before
		// it is shown.
		turnScreenOnIfNeeded();	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ntf);
		// After a recreate, the saved tags let setupData remove the restored fragments before it
		// adds fresh ones.
		if (savedInstanceState != null){
			fragemntTags = savedInstanceState.getStringArrayList("fragemntTags");						
		}
		else{
			// Only a first launch is tracked; a recreate from saved state is not counted again.
			new AloomaWrapper().trackEvent("reminder shown");
		}
		
		if (fragemntTags == null){
			fragemntTags = new ArrayList<String>();
		}

		LinearLayout mainFragContainer = (LinearLayout) findViewById(R.id.activity_ntf);
		mainFragContainer.setBackgroundResource(R.color.feed_bg);
		useShakeToTake = Config.loadShakeToTakePref(NewAlarmActivity.this);
		fragmentsContainerMain = (LinearLayout) findViewById(R.id.alarm_activity_fragments_container);
		fragmentsContainerRight = (LinearLayout) findViewById(R.id.alarm_activity_fragments_container_2);
		takeAllBtn = (LinearLayout)findViewById(R.id.notification_btn_take_all);
		takeAllBtn.setOnClickListener(takeAllClickListener);
		snoozeAllBtn = (LinearLayout)findViewById(R.id.notification_btn_snooze_all);
		snoozeAllBtn.setOnClickListener(snoozeAllClickListener);
		
		snoozeSpinner = (Spinner) findViewById(R.id.notification_spinner_snooze_all);
		ArrayList<String> spinnerArray = loadSnoozeDurationArray();
		SimpleSpinnerTextAdapterTwoViewsAlarm adapter = new SimpleSpinnerTextAdapterTwoViewsAlarm(this, spinnerArray);
		snoozeSpinner.setAdapter(adapter);
		
		// set spinner to the last snooze duration picked:
		int snoozeArrayIndex = getIndexInResourceArray(R.array.snooze_times_minutes);
		snoozeSpinner.setSelection(snoozeArrayIndex);
		
		feedCountLine = (ViewGroup) findViewById(R.id.activity_ntf_feedcount);
		feedCountLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainOpenFeed();
			}
		});
		
		Intent intent = getIntent();
		// With the popup flag the sound stops in onUserInteraction; otherwise it stops here at
		// once.
		if (intent.getBooleanExtra("like_to_show_popup", false)){
			stopServiceByUser = true;		
		}
		else{
			NotificationSoundService.stopPLayback(NewAlarmActivity.this);			
			stopServiceByUser = false;
		}
		
		initTipsFlipper();
		appRater = new AppRater(NewAlarmActivity.this);
	    appRater.doRateNotificationLaunched(); // This is for doing rate stuff
	}
	
	/**
	 * Shows the settings tip while the stored counter is between 0 and 3, then increments it. A
	 * counter starting at 0 therefore shows the tip on four reminders (0, 1, 2, 3) and hides it
	 * from then on; a negative value also hides it.
	 */
	private void initTipsFlipper() {

		adptViewFlip = (AdapterViewFlipper) findViewById(R.id.adapterViewFlipper);
		
		int amount = Config.loadShowTipPopupSettings(this);
		if (amount >= 0 &&  amount <= 3){		
			isFirstTime = true;		
			int[] resIds = { R.layout.tips_popup_settings };
			TipsManager.initViews(this, adptViewFlip, (TipsManagerListener)this, resIds);
			adptViewFlip.setVisibility(View.VISIBLE);
			int newAmount = Config.loadShowTipPopupSettings(this) + 1;	
			Config.saveShowTipPopupSettings(newAmount, this);
			
			AnalyticsHelper.sendGA("App usage", "reminder tooltip", "show"); 
		}
		else{	
			adptViewFlip.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUserInteraction() {		
		// Any touch, key or trackball event stops the reminder sound when stopServiceByUser is
		// set.
		if (stopServiceByUser){
			NotificationSoundService.stopPLayback(NewAlarmActivity.this);					
		}
		super.onUserInteraction();
	}

	private void setupData() {
		
		// Runs on every onStart, so fragments from the previous start or from saved state are
		// removed by tag first; otherwise the same items would be added twice.
		if (!fragemntTags.isEmpty()){
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// take care of old ones
			if (!fragemntTags.isEmpty()){
				for (String tag : fragemntTags) {          
					TakeDialogFragment fragByTag = (TakeDialogFragment) getFragmentManager().findFragmentByTag(tag);
					if (fragByTag != null) ft.remove(fragByTag);    
				}              
			}
			ft.commit();
			fragemntTags.clear();
	
		}
		
		ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activity_ntf);
		totalPills = 0;
		pillsTaken = 0;
		
		// Throws if the intent has no extras; the alarm time selects which schedule items this
		// screen shows.
		alarmTime = (getIntent().getExtras().getLong("launch_alarm_id"));
		Mlog.d(TAG, "alarm activity lunched for time: " + alarmTime);

		ScheduleHelper scheduleManager = new ScheduleHelper(getApplication());
		List<ScheduleItem> alarmList = scheduleManager.getScheduleByDate(new Date(alarmTime), true, NewAlarmActivity.this);
		if (alarmList == null){
			alarmList = new ArrayList<ScheduleItem>();
		}
		
		Mlog.v(TAG, alarmList.size() + " items for alarm time " + alarmTime);
		
		// The second container exists only in layouts that define it. Outside landscape it is
		// hidden and the main column is widened to the single-column width.
		boolean has2Columns = (fragmentsContainerRight != null);
		if (has2Columns && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			rootLayout.findViewById(R.id.activity_ntf_scrollview_2).setVisibility(View.GONE);
			fragmentsContainerRight = null;
			ViewGroup.LayoutParams params = fragmentsContainerMain.getLayoutParams();
			params.width = (int) this.getResources().getDimension(R.dimen.newalarm_land_singlecolumn_width);
			fragmentsContainerMain.setLayoutParams(params);
			has2Columns = false;
		}
		
		// Old views are cleared first, so the spacer added below for a single item remains.
		fragmentsContainerMain.removeAllViews();
		if (fragmentsContainerRight != null){			
			fragmentsContainerRight.removeAllViews();
		}
		
		// Counts raw schedule items, before deleted, inactive or filtered ones are skipped. One
		// item in landscape gets a single column plus a top spacer, added after removeAllViews so
		// it is kept.
		if (has2Columns && alarmList.size() == 1){
			rootLayout.findViewById(R.id.activity_ntf_scrollview_2).setVisibility(View.GONE);
			fragmentsContainerRight = null;
			ViewGroup.LayoutParams params = fragmentsContainerMain.getLayoutParams();
			params.width = (int) this.getResources().getDimension(R.dimen.newalarm_land_singlecolumn_width);
			fragmentsContainerMain.setLayoutParams(params);
			has2Columns = false;
			
			// add  invisible spacer on top of the row
			View spacerView = new View(this);
			int spacerHeight = (int) this.getResources().getDimension(R.dimen.newalarm_land_singlecolumn_top_padding);
			ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight);
			fragmentsContainerMain.addView(spacerView, viewParams);
		}
		
		rootLayout.invalidate();
		Set<Integer> userIds = new HashSet<Integer>();
		for (ScheduleItem item : alarmList)
		{
			// Items without a user are left out of the distinct-user count.
			if (item.getGroup().getUser() != null){
				userIds.add(item.getGroup().getUser().getId());
			}
		}
		// True when the items belong to more than one distinct user; once set true below, it stays
		// true for every later item.
		boolean singleUser = userIds.size()>1;
		boolean rightCol = true;
		for (final ScheduleItem item : alarmList)
		{
			
			try {
				// An item whose group has no user throws on the next line and is logged and
				// skipped by the catch below.
				User user = item.getGroup().getUser();
				boolean isMine = user.isInternalNotmineRelation();
				ScheduleItem itemData = scheduleManager.getScheduleData(item);
				// Only items whose group is not deleted and whose user is active and not an
				// internal not-mine relation get a fragment.
				if ((!itemData.getGroup().isDeleted()) && (user.isActive() && !isMine)){	
					if (!singleUser){
						if (itemData.getGroup().getUser().isInternalRelation()){
							singleUser = true;	
						}
					}			
					
					TakeDialogFragment fragment = TakeDialogFragment.newInstance(itemData.getId(), true, singleUser);
					int targetContainerId = fragmentsContainerMain.getId();
					// rightCol starts true, so items alternate main, right, main, right; with
					// three items in two columns, the first and third go to the main column.
					if (has2Columns && !rightCol){
						targetContainerId = fragmentsContainerRight.getId();
					}
					
					rightCol = !rightCol;
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Tags are keyed by item id; removeFragment, takeAll and startMainOpenFeed
					// find fragments again by these tags.
					String tag = "take_dialog_med_" + itemData.getId();
					ft.add(targetContainerId, fragment, tag);		
					
					ft.commit();
					fragemntTags.add(tag);		
					totalPills++;
					
				}
			} catch (Exception e) {
				
				Mlog.e(TAG, "Error adding item to notification list",e);
			}
			
		}

		// Nothing qualified (an empty list, or every item skipped or failing), so the screen
		// closes without showing.
		if (fragemntTags.isEmpty()){
			Mlog.d(TAG, "No items to display");
			finish();
		}
		
		checkShowFeedPromoLine();
		
	}

	/**
	 * The what's-new line wins over the feed line. The unread-feed line appears only when there
	 * are unread items and the tip is not showing; in every other case the line is hidden.
	 */
	private void checkShowFeedPromoLine() {

		boolean showWhatsNew = Config.loadBooleanPref("PREF_KEY_SHOW_WHATSNEW", this);
		boolean showShakeHint = useShakeToTake && !Config.loadBooleanPref("PREF_KEY_SHAKE_TO_TAKE_HINT_DISMISSED", this);
		boolean hideFeedCountLine = false;
		if (showWhatsNew){
			showBottomPromoLine(getString(R.string.see_whats_new, getString(R.string.app_inapp_name)), 1);
		}
		else{
			int unreadFeed = DatabaseManager.getInstance().getFeedUnreadCount();
			if (unreadFeed > 0){
				if (!isFirstTime){
					showFeedPromoLine(unreadFeed);
				}
				else{
					hideFeedCountLine = true;
				}
			}
			else {
				hideFeedCountLine = true;
			}
		}
		
		if (hideFeedCountLine){
			feedCountLine.setVisibility(View.GONE);
		}
	}

	private void showShakeToTakeHint() {
		prepareSnackBar(getString(R.string.shake_the_phone_to_take_all), getString(R.string.button_got_it), new SnackBar.OnMessageClickListener() {

			@Override
			public void onMessageClick(Parcelable token) {
				Config.saveBooleanPref("PREF_KEY_SHAKE_TO_TAKE_HINT_DISMISSED", true, NewAlarmActivity.this);
			}
			
		}, null, null).show();
	}

	/**
	 * A badge count of 0 or less hides the badge but keeps its space. The line starts INVISIBLE,
	 * is made visible when the slide starts, and slides up from its own height to 0 after 500 ms.
	 */
	private void showBottomPromoLine(String text, int count) {

		TextView badge = (TextView) feedCountLine.findViewById(R.id.feed_badge_count);

		if (count > 0){
			badge.setText(String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		}
		else{
			badge.setVisibility(View.INVISIBLE);
		}
		
		TextView promoTxt = (TextView) feedCountLine.findViewById(R.id.ntf_feed_promo_txt);
		promoTxt.setText(text);
		
		feedCountLine.setVisibility(View.INVISIBLE);
		int height = (int) getResources().getDimension(R.dimen.newalarm_feed_promo_height);
		ObjectAnimator transY = ObjectAnimator.ofFloat(feedCountLine, "translationY", height, 0);
		transY.setStartDelay(500);
		transY.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				try {
					super.onAnimationStart(animation);
					feedCountLine.setVisibility(View.VISIBLE);
				}
				catch(Exception e) {
					
				}
			}
		});
		transY.start();
	}

	private void showFeedPromoLine(int unreadCount) {
		String text = getString(R.string.you_have_x_new_feeditems, String.valueOf(unreadCount));
		showBottomPromoLine(text, unreadCount);
	}
	
	/**
	 * Every shown item id is added to the application's session list before MainActivity opens
	 * with its feed. The reminder's notification is then cancelled and this screen closes.
	 */
	final void startMainOpenFeed() {

	    Intent intent = new Intent(NewAlarmActivity.this, MainActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("openFeed", true);
	    
	    // add the reminders list that were shown to session blacklist
	    MyApplication context = getApplicationContext();
	    for (String tag : fragemntTags) {
	    	TakeDialogFragment fragment = (TakeDialogFragment) getFragmentManager().findFragmentByTag(tag);
	    	context.addSessionReminderItemId(fragment.getItem().getId());
	    }
	    startActivity(intent);

	    cancelNotification();
	    finish();
	}
	
	private void cancelNotification(){
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The long alarm time is narrowed to int, keeping its low 32 bits, to form the
		// notification id.
		notificationManager.cancel((int)alarmTime);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
		// The detector is created anew on each resume and stopped in onPause.
		if (useShakeToTake){
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	        shakeDetector = new ShakeDetector(this);
	        shakeDetector.start(sensorManager);
		}
	    
		if (appRater.isShowNofiticationInvitePromo()){
		}
		
		// Fades the item list in on each resume.
		Animator fadeIn = AnimationHelper.getFadeInAnim(fragmentsContainerMain, 0);
		fadeIn.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Skipped after a shake, because hearShake has already stopped the detector and cleared
		// the flag.
		if (useShakeToTake){
			shakeDetector.stop();
		}
		// Any screen wake taken in turnScreenOnIfNeeded is released whenever the screen pauses.
		turnScreenOffIfNeeded();
		UninstallIoWrapper uninstall = new UninstallIoWrapper(this);
		uninstall.pauseSession();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setupData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved when no items are shown, so a recreate then starts from an empty list.
		if (!fragemntTags.isEmpty()){
			outState.putStringArrayList("fragemntTags", fragemntTags);
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onStop() {
		super.onStop();
		Mlog.v(TAG, "onStop()");
		
	}
	
	@Override
	public void onBackPressed() {
		Mlog.v(TAG, "onBackPressed()");
		// Back sends the same action as snooze-all but without alarm_snooze_min, leaving
		// AlarmService to handle the alarm without a chosen duration.
		Intent intent = new Intent(this, AlarmService.class);
		intent.putExtra("launch_alarm_id", alarmTime);
		intent.setAction("alarm_back_pressed");
		startService(intent);
		super.onBackPressed();
	}
	
	/**
	 * Spinner positions line up with snooze_times_minutes because loadSnoozeDurationArray builds
	 * the entries from that array in the same order. For an array such as {"5","10"}, position 1
	 * returns 10.
	 */
	final int getSnoozeSpinnerMinutes(){
		
		String[] snoozeTimesArray = getResources().getStringArray(R.array.snooze_times_minutes);
		String minutesSel = snoozeTimesArray[snoozeSpinner.getSelectedItemPosition()];
		return Integer.parseInt(minutesSel);
	}

	/***********************************************************************************
	 * 								snooze item integration
	 ***********************************************************************************/
	

	View.OnClickListener snoozeAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Snooze-all hands the spinner's minutes to AlarmService for the whole alarm and
			// closes the screen without touching the individual fragments.
			LiftOffWrapper liftOff = new LiftOffWrapper(NewAlarmActivity.this);
			liftOff.recordEvent("medaction-take");
			FacebookWrapper facebookWrapper = new FacebookWrapper(NewAlarmActivity.this);
			facebookWrapper.logEvent("medaction-take");
			UninstallIoWrapper uninstallwrap = new UninstallIoWrapper(NewAlarmActivity.this);
			uninstallwrap.addProperty("action type", "snooze all");
			uninstallwrap.addProperty("user days in app", String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(NewAlarmActivity.this)));
			uninstallwrap.trackEvent("pill action");
					
			AnalyticsHelper.sendGA("App usage", "Notification dialog", "snooze all"); 
			Intent intent = new Intent(v.getContext(), AlarmService.class);
			intent.putExtra("launch_alarm_id", alarmTime);
			intent.putExtra("alarm_snooze_min", getSnoozeSpinnerMinutes());
			intent.setAction("alarm_back_pressed");
			startService(intent);				
			finish();
		
		}
	};
	/***********************************************************************************
	 * 								take all integration
	 ***********************************************************************************/
	@Override
	public void hearShake() {
		synchronized (SHAKE_LOCK) {			
			if (useShakeToTake){
				useShakeToTake = false;
				shakeDetector.stop();
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(200);			
				takeAll();
				NotificationSoundService.stopPLayback(NewAlarmActivity.this);
			}
		}
	}
	
	View.OnClickListener takeAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			AnalyticsHelper.sendGA("App usage", "Notification dialog", "take all");
			
			AloomaWrapper aloomaWrapper = new AloomaWrapper();
			aloomaWrapper.addSuperProperty("med saved once", true);
			aloomaWrapper.registerSuperProperties();
			aloomaWrapper.trackEvent("take all");
			
			takeAll();
		}
	};
	
	/**
	 * Sends one take intent per shown item to AlarmService, then removes the fragments one at a
	 * time without animation. onFragmentRemoved pops the next fragment from takeAllFragments,
	 * presses its take button and calls onPillTaken, whose removeFragment calls onFragmentRemoved
	 * again. With fragments A and B, removing A pops B, and removing B leaves the tag list empty,
	 * so the screen finishes.
	 */
	public void takeAll(){
		LiftOffWrapper liftOff = new LiftOffWrapper(this);
		liftOff.recordEvent("medaction-take");
		UninstallIoWrapper uninstall = new UninstallIoWrapper(this);
		uninstall.addProperty("action type", "take all");
		uninstall.addProperty("user days in app", String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(this)));
		uninstall.trackEvent("pill action");
		
		TakeDialogFragment fragmentToRemove = null;
		
		animateRemoveFragment = false;
		
		Toast toast = new Toast(NewAlarmActivity.this);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.take_all_toast, null);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
		
		// Filled in fragemntTags order; onFragmentRemoved consumes it from the front.
		takeAllFragments = new ArrayList<TakeDialogFragment>();
		for (String tag : fragemntTags) {
			TakeDialogFragment fragment = (TakeDialogFragment) getFragmentManager().findFragmentByTag(tag);			
			ScheduleItem item = fragment.getItem();			
			takeAllFragments.add(fragment);
			// keep the first fragment of the list
			if (fragmentToRemove == null){
				fragmentToRemove = fragment;
			}
			
			Intent intent = new Intent(this, AlarmService.class);
			intent.putExtra("handledAlarmId", item.getId());
			intent.setAction("take");			
			startService(intent);
		}
		// Only the first fragment starts the chain; the rest are reached through
		// onFragmentRemoved.
		if (fragmentToRemove != null){
			onFragmentRemoved(fragmentToRemove);
		}
		// After the per-item intents, one more asks AlarmService to cancel this alarm's
		// notification and timer.
		Intent intent = new Intent(this, AlarmService.class);
		intent.putExtra("notificationId", alarmTime);
		intent.setAction("cancel_notification_and_timer");
		startService(intent);
	}
	
	
	
	/***********************************************************************************
	 * 							take dialog fragment interface
	 ***********************************************************************************/

	@Override
	public void onPillTaken(final TakeDialogFragment fragment) {
		pillsTaken++;
		
		AnalyticsHelper.sendGA("App usage", "Notification dialog", "take");
		AnalyticsHelper.sendGA("App usage", "Take medicine", "notification");
		
		if (animateRemoveFragment){
			removeFragmentAnimated(fragment);
		}
		else{
			removeFragment(fragment);
		}
	}
	
	@Override
	public void onPillDeleted(TakeDialogFragment fragment) {
		
	}
	
	/**
	 * Skips and snoozes remove the fragment without counting it as taken, so the containers are
	 * not cleared when the screen finishes.
	 */
	@Override
	public void onPillSkipped(TakeDialogFragment fragment) {
		
		AnalyticsHelper.sendGA("App usage", "Notification dialog", "skip");
		
		
		if (animateRemoveFragment){
			removeFragmentAnimated(fragment);
		}
		else{
			removeFragment(fragment);
		}
	}

	@Override
	public void onPillReschduled(TakeDialogFragment fragment) {
		onPillSnoozed(fragment);
	}

	@Override
	public void onPillSnoozed(TakeDialogFragment fragment) {
		
		AnalyticsHelper.sendGA("App usage", "Notification dialog", "snooze");
		
		
		if (animateRemoveFragment ){
			removeFragmentAnimated(fragment);
		}
		else{
			removeFragment(fragment);
		}
	}

	/**
	 * Fades the view to 30% alpha over 100 ms, then collapses it over 200 ms; the fragment is
	 * removed only when the collapse ends, and errors there are ignored.
	 */
	private void removeFragmentAnimated(final TakeDialogFragment fragment) {
		ValueAnimator anim = AnimationHelper.getCollapseViewAnimation(fragment.getView(), new AnimatorListenerAdapter(){

			@Override
			public void onAnimationEnd(Animator animation) {
				try {
					removeFragment(fragment);
				} catch (Exception e) {

				}
			}
		});
		anim.setDuration(200);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fragment.getView(), "alpha",  1f, 0.3f);
		fadeOut.setDuration(100);
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(fadeOut, anim);
		set.start();
		
	}

	@Override
	public int getSnoozeTimeMin() {
		return getSnoozeSpinnerMinutes();
	}
	
	/**
	 * Containers are emptied before finishing only when every shown item was taken; the screen
	 * closes in every case.
	 */
	private void onLastFragmentRemoved() {
		Mlog.v(TAG, "onLastFragmentRemoved()");
		if (pillsTaken == totalPills){
			fragmentsContainerMain.removeAllViews();
			if (fragmentsContainerRight != null){			
				fragmentsContainerRight.removeAllViews();
			}
		}
		finish();
	}
	
	/**
	 * Does nothing outside take-all, because takeAllFragments is null or empty then. The fragment
	 * passed in is not used; the next one always comes from the front of the list.
	 */
	private void onFragmentRemoved(final TakeDialogFragment fragment){
		if (takeAllFragments != null && !takeAllFragments.isEmpty()){
			Mlog.v(TAG, "onFragmentRemoved()");
			TakeDialogFragment takeAllFragment = takeAllFragments.remove(0);
			try {
				// The pressed state only shows the take button as pressed; failures are logged and
				// the take still proceeds.
				Button btnTake = (Button) takeAllFragment.getView().findViewById(R.id.take_dialog_btn_take);
				if (btnTake != null){
					btnTake.setPressed(true);
				}
			} catch (Exception e) {
				Mlog.e(TAG, "onFragmentRemoved()", e);
			}
			
			onPillTaken(takeAllFragment);
		}

	}
	
	/**
	 * Does nothing when the fragment has no view. The view is removed directly from whichever
	 * container holds it, then the take-all chain continues, and the screen closes once no tags
	 * remain.
	 */
	final void removeFragment(final TakeDialogFragment fragment) {
		View view = fragment.getView();
		
		try {
			if (view != null){
				fragemntTags.remove(fragment.getTag());
				if (fragmentsContainerMain.indexOfChild(view) >= 0){
					fragmentsContainerMain.removeView(view);
				}
				else if (fragmentsContainerRight.indexOfChild(view) >= 0){
					fragmentsContainerRight.removeView(view);
				}
				
				onFragmentRemoved(fragment);
				
				if (fragemntTags.isEmpty()){ // no more items
					onLastFragmentRemoved();
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Each entry is "+" followed by the minutes formatted with settings_num_minutes, in the same
	 * order as the resource array.
	 */
	private ArrayList<String> loadSnoozeDurationArray() {

		String[] snoozeTimesArray = getResources().getStringArray(R.array.snooze_times_minutes);
		
		ArrayList<String> list = new ArrayList<String>();
		for (String time : snoozeTimesArray) {
			String item = "+" + String.format(getString(R.string.settings_num_minutes), time);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * get the item index in the given resource ArrayList
	 */
	private int getIndexInResourceArray(int resId){
		int res = 0;
		String[] minutesArray = getResources().getStringArray(resId);
		ArrayList<String> minutesList;
		try{
			minutesList = new ArrayList<String>(Arrays.asList(minutesArray));
		}
		catch(Exception e) {
			Mlog.e(TAG, "error initializing ArrayList in getIndexInStringArray()", e);
			Crashlytics.logException(e);
			return res;
		}
		int intSelection = Config.loadSnoozeTimerMinutesPref(getApplicationContext());		
		String strSelection;

		try{
			strSelection = Integer.toString(intSelection);			
		}
		catch(Exception e) {
			Mlog.e(TAG, "error converting int to String in getIndexInStringArray()", e);
			Crashlytics.logException(e);
			return res;
		}

		try{
			res = minutesList.indexOf(strSelection);
		}
		catch(Exception e) {
			Mlog.e(TAG, "error finding index in getIndexInStringArray()", e);
			Crashlytics.logException(e);
		}
		return res;
	}
	
	private void turnScreenOnIfNeeded() {
		Window window = getWindow();
		int showOnlyPopup = Config.loadShowOnlyPopupPref(NewAlarmActivity.this);
		// Wakes the screen only when the show-only-popup setting is 2; that setting can be changed
		// from the tip dialog below.
		if (showOnlyPopup == 2){
			UIHelper.WakeScreen(window, 15000);			
		}
	}
	
	private void turnScreenOffIfNeeded() {
		Window window = getWindow();
		UIHelper.ReleaseScreen(window);
	}

	@Override
	public void onListSingleOptionDialogItemClick(int selection, int requestCode) {
	    switch (requestCode) {
	    // The choice from the tip's popup-setting dialog is saved and the tip is hidden for the
	    // rest of this screen.
	    case TIP_ID_POPUP:
			Config.saveShowOnlyPopupPref(this, selection);
			adptViewFlip.setVisibility(View.GONE);
			
			AnalyticsHelper.sendGA("App usage", "reminder tooltip", "Choice = " + String.valueOf(selection));
	    	break;
	    default:
	        break;
	    }
	}
	
	@Override
	public void onListSingleOptionDialogCancel(int requestCode) {

	}
	
	@Override
	public void onTipsClicked(int selection) {
		
		AnalyticsHelper.sendGA("App usage", "reminder tooltip", "click");
		
		// Selection 0 opens the popup-setting dialog preselected with the current value; its
		// result comes back to onListSingleOptionDialogItemClick under TIP_ID_POPUP.
		switch (selection) {
		case 0:
			int selectedIndex = Config.loadShowOnlyPopupPref(this);
			ListOptionsSingleItemDialogFragment dialog = ListOptionsSingleItemDialogFragment.newInstance(getString(R.string.settings_use_popup), 
					R.array.show_popup_entries, selectedIndex, TIP_ID_POPUP);
			dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
			break;
		default:
			break;
		}
	}

	

	
}
