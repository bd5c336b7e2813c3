/*
 * Sends Google Analytics events and activity start and stop reports through one tracker held in
 * static state, and defines the category, action and property strings that callers pass in. init
 * must run with the application before events go anywhere: it stores the application for the
 * activity reports and builds the tracker from the R.xml.google_analytics configuration. Every
 * sendGA overload ends in the four-argument form, which builds one event hit, sends it and logs
 * it. An Exception thrown while sending is logged and does not reach the caller.
 */
package com.zallavia.android.base.helpers;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

public class AnalyticsHelper {
	
	/**
	 * Log tag used by each log line this class writes.
	 */
	public static final String tag = "analytics"; 
    
	/**
	 * Guards access to gaTracker.
	 */ 
	private static Object GA_TRACKER_LOCK = new Object();
		
		
	/**
	 *  ======== GA categories ======== 
	 */ 
	public static final String GA_CAT_ACQUISITION = "Acquisition";
	
	public static final String GA_CAT_APPUSAGE = "App usage";
	
	public static final String GA_CAT_ABTEST = "A/B tests";
	
	public static final String GA_CAT_USER = "User";
	
	public static final String GA_CAT_DEV = "Development";
	
	public static final String GA_CAT_FEED = "Feed"; 
	
	public static final String GA_CAT_PROMOTION = "Promotion";
	
	
	/** ======== GA actions ======== */

	public static final String GA_ACT_ADDED_YOU_DIALOG = "Added you dialod";

	public static final String GA_ACT_HAS_JOINED_DIALOG = "User Has Joined dialod";
	
	public static final String GA_ACT_SIGN_UP_DIALOG = "Sign Up dialog";
	
	public static final String GA_ACT_NOTIFICATION_DIALOG = "Notification dialog";
	
	public static final String GA_ACT_SIDE_DRAWER = "Side drawer";
	
	public static final String GA_ACT_NEW_QUEUE_SERVICE = "New QueueService";
	
	public static final String GA_ACT_PILL_ACTION = "Pill action origin";
	
	public static final String GA_ACT_REPORT = "Status report";

	public static final String GA_ACT_AIDSDAY = "AIDS day promotion";
	
	public static final String GA_ACT_ADD_MEDFRIEND_DIALOG= "add medfriend dialog";
	
	public static final String GA_ACT_INVITE_FRIENDS_TEST = "Invite Friends";
	
	public static final String GA_ACT_REMINDER_TOOLTIP = "reminder tooltip";

	public static final String GA_ACT_SHOW_TOOLTIP = "show tooltip";
	
	public static final String GA_ACT_FAQ = "Use FAQs";
	
	public static final String GA_ACT_SKIP_INTRO = "Skip intro";
	
	public static final String GA_ACT_ENTER_INVITE_CODE = "Enter invite code";
	
	public static final String GA_ACT_INVITE_SMS_ON_ADD_USER_DIALOG = "Send SMS to invited user dialog";
	
	public static final String GA_ACT_MEDFRIEND_REMINDER = "Medfriend Reminder";
	
	public static final String GA_ACT_ADD_FIRST_MED_NOTIFICATION = "Notification: add 1st medicine for guest";
	
	public static final String GA_ACT_APPOINTMENT = "Appointment";
	
	public static final String GA_ACT_MAIN_SUPERFAB = "Main superFAB";
	

	public static final String GA_ACT_ADDMED_CHANGE = "AddMed content change ";

	public static final String GA_ACT_DOCTOR = "Doctor";

	public static final String GA_ACT_FIRST_MEDICINE = "First medicine";
	
	public static final String GA_ACT_TAKE_MEDICINE = "Take medicine";
	
	public static final String GA_ACT_IMPORT_MEDS = "human api import meds";
	
	public static final String GA_ACT_MEASUREMENTS = "Measurements";
	
	public static final String GA_ACT_ADD_DOSE = "Add Dose";

	public static final String CAT_NTF = "Notification";
	public static final String ACTION_CONFIRM_BUY_TIME_OK = "Confirm buy time ok";
	public static final String ACTION_CONFIRM_BUY_TIME_DISMISS = "Confirm buy time dismiss";
	
	/**
	 * The numeric prefixes 1 to 9 make these values sort as text in the order they are listed.
	 */
	public static final String ADDMED_NAME = "1.name";
	public static final String ADDMED_SHAPE = "2.shape";
	public static final String ADDMED_HOURS = "3.hours";
	public static final String ADDMED_SYNC = "4.sync";
	public static final String ADDMED_SHCEDULE = "5.cal";
	public static final String ADDMED_DOSE = "6.dose";
	public static final String ADDMED_INSCTUCTIONS = "7.instr";
	public static final String ADDMED_REFILL = "8.rx";
	public static final String ADDMED_DOCTORS = "9.doctor";
	
	/**
	 * These hold the same strings as the matching MIXPANEL_EV_ALARM_ACTION_DAY constants, so the
	 * two sets cannot be told apart by value alone.
	 */
	public static final String APPTIMIZE_EV_ALARM_ACTION_DAY_ONE = "Action Day 1";
	public static final String APPTIMIZE_EV_ALARM_ACTION_DAY_TWO = "Action Day 2";
	public static final String APPTIMIZE_EV_ALARM_ACTION_DAY_THREE = "Action Day 3";
	
	public static final String MIXPANEL_EV_ENTER_REGISTRATION = "Enter Registration";
	public static final String MIXPANEL_EV_LOGIN = "Enter Login";
	public static final String MIXPANEL_EV_ENTER_QUICKSTART = "Enter QuickStart";
	public static final String MIXPANEL_EV_READ_TERMS = "Read Terms";
	public static final String MIXPANEL_EV_READ_PRIVACY = "Read Privacy";
	public static final String MIXPANEL_EV_ALARM_ACTION_DAY_ONE = "Action Day 1";
	public static final String MIXPANEL_EV_ALARM_ACTION_DAY_TWO = "Action Day 2";
	public static final String MIXPANEL_EV_ALARM_ACTION_DAY_THREE = "Action Day 3";
	public static final String MIXPANEL_EV_REGISTERED = "Registered";
	public static final String MIXPANEL_EV_LOGGED_IN = "Logged in";
	public static final String MIXPANEL_EV_ADD_MED = "Add Medicine";
	public static final String MIXPANEL_EV_SAVE_GROUP = "Save Medicine";
	public static final String MIXPANEL_EV_BACK_FROM_GROUP = "Back from Add Med";
	public static final String MIXPANEL_EV_ADD_FIRST_MED_NOTIFICATION_SENT = "Add 1st med notif.";
	public static final String MIXPANEL_EV_SKIP_FIRST_ADD_MED = "Skip Add 1st Med";
	public static final String MIXPANEL_EV_INSTRUCTIONS_POPUP = "Instructions Popup";
	
	
	/**
	 * Every property key below starts with an underscore.
	 */
	public static final String MIXPANEL_PROP_ENTER_NAME = "_Enter Name";
	public static final String MIXPANEL_PROP_INVELID_FIELDS = "_Invalid Fields";
	public static final String MIXPANEL_PROP_APPERANCE_CHANGE_SHAPE = "_Shape";
	public static final String MIXPANEL_PROP_APPERANCE_CHANGE_COLOR = "_Color";
	public static final String MIXPANEL_PROP_APPERANCE_CHANGE_HOUR_OR_QUANTITY = "_Hour or Quantity";
	public static final String MIXPANEL_PROP_CHOSEN_SCHEDULE = "_Chosen Schedule";
	public static final String MIXPANEL_PROP_SOURCE = "_Source";
	public static final String MIXPANEL_PROP_OPEN_DOCTOR_CARD = "_Open Doctor";
	public static final String MIXPANEL_PROP_OPEN_SHAPE_COLOR_CARD = "_Open Shape & Color";
	public static final String MIXPANEL_PROP_OPEN_SCHEDULE_CARD = "_Open Schedule";
	public static final String MIXPANEL_PROP_OPEN_DOSAGE_CARD = "_Open Dosage";
	public static final String MIXPANEL_PROP_OPEN_MEDFRIEND_CARD = "_Open MedFriend";
	public static final String MIXPANEL_PROP_OPEN_REFILL_CARD = "_Open Refill Remider";
	public static final String MIXPANEL_PROP_OPEN_INSTRUCTIONS_CARD = "_Open Instructions";
	public static final String MIXPANEL_PROP_MORE_OPTIONS = "_More Options";
	public static final String MIXPANEL_PROP_WANT_INSTRUCTIONS = "_Want Instructions?";
	public static final String MIXPANEL_PROP_NUMBER_OF_REMINDERS = "_Daily reminders No.";
	public static final String MIXPANEL_PROP_REMINDER_TYPE = "_Reminder Type";
	public static final String MIXPANEL_PROP_SHOW_HELP = "_Help";
	public static final String MIXPANEL_PROP_USER_TYPE = "_User Type";
	public static final String MIXPANEL_PROP_PILL_ACTION = "_Pill Action";
	public static final String MIXPANEL_PROP_REFILL_ON = "_Refill On";
	public static final String MIXPANEL_PROP_REFILL_OFF = "_Refill Off";
	public static final String MIXPANEL_PROP_SELECT_USER = "_Select User";
	public static final String MIXPANEL_PROP_ADD_MEDFREIND = "_Add MedFriend";
	
	public static final String MIXPANEL_PROP_SCHEDULE_EVERY_DAY = "_Every Day";
	public static final String MIXPANEL_PROP_SCHEDULE_SPECIFIC_DAYS = "_Specific Days";
	public static final String MIXPANEL_PROP_SCHEDULE_CONTINUOUS = "_Continuous";
	public static final String MIXPANEL_PROP_SCHEDULE_FREQUENCY = "_Frequency";
	public static final String MIXPANEL_PROP_SCHEDULE_INTERVAL = "_Interval";
	public static final String MIXPANEL_PROP_SCHEDULE_EVERY_X_DAYS = "_Every X Days";
	public static final String MIXPANEL_PROP_SCHEDULE_NUMBER_OF_DAYS = "_Number of Days";
	public static final String MIXPANEL_PROP_SCHEDULE_BIRTH_CONTROL = "_Birth Control";
	public static final String MIXPANEL_PROP_TAB_AS_NEEDED = "_As Needed";
	public static final String MIXPANEL_PROP_TAB_SCHEDULE = "_Schedule";

	
	/**
	 * Created lazily by getInstance. The tracker is static as well, so calling init on this one
	 * instance sets it for the static sendGA methods.
	 */
	private static AnalyticsHelper instance;
	private static Tracker gaTracker;
	
	
	/**
	 * Set only by init. startActivity and stopActivity hand it to GoogleAnalytics.getInstance, so
	 * they depend on init having run.
	 */
	private MyApplication app;
	
	public static final String INITIATOR = "INITIATOR";
	
	private AnalyticsHelper() {}
	
	/**
	 * The first call creates the object, and each later call returns that same object.
	 */
	public static AnalyticsHelper getInstance(){
		if(instance == null){
			instance = new AnalyticsHelper();
		}
		return instance;
	}

	/**
	 * The lock pairs with the one in getTracker, so a tracker created here on one thread is seen
	 * by senders on another. Each call replaces both the application and the tracker, so later
	 * events go to the newest tracker.
	 */
	public void init(MyApplication application) {
		synchronized (GA_TRACKER_LOCK) {
			this.app = application;
			gaTracker = GoogleAnalytics.getInstance(app).newTracker(R.xml.google_analytics);
		}
	}
	
	
	/**
	 * Returns null until init has run.
	 */
	private static Tracker getTracker(){
		synchronized (GA_TRACKER_LOCK) {
			return gaTracker;
		}
	}
	
	
	/**
	 * Reports the activity start through the application saved by init. Pair it with stopActivity
	 * for the same activity.
	 */
	public void startActivity(Activity activity) {
		GoogleAnalytics.getInstance(app).reportActivityStart(activity);
	}

	public void stopActivity(Activity activity) {
		GoogleAnalytics.getInstance(app).reportActivityStop(activity);
	}
	
	
	/**
	 * general method for sending GA event , can  be used generally with any level  
	 * 
	 * @param category - the GA category
	 * @param action   - the GA action
	 * @param label    - is optional
	 * @param value    - is optional
	 */
	public static void sendGA(String category, String action, String label, long value) {
			
		  //===== Build and send an Event.
		  
		 try {  
			// Example: sendGA(GA_CAT_FEED, GA_ACT_TAKE_MEDICINE) arrives here with category
			// "Feed", action "Take medicine", label null and value 0. If init has not run,
			// getTracker() returns null, and the resulting NullPointerException is logged by the
			// catch below.
			getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
			// This runs only after send returns, so a failed send leaves just the error log.
			Mlog.v(tag,"GA event " + category + " : " + action + " : " + label + " : " + value);
		 
		} catch(Exception e){
			Mlog.e(tag, "Error sending GA event", e);
		}
	}
	
	
	/**
	 * send GA with no value 
	 * @see sendGA
	 */
	public static void sendGA(String category, String action, String label) {
		// A value of 0 stands in for "no value".
		sendGA(category, action, label , 0) ;
	}
	
	/**
	 * see sendGA
	 * @param category
	 * @param action
	 */
	public static void sendGA(String category, String action) {
		// The label is passed as null and the value as 0.
		sendGA(category, action, null , 0) ;
	}
	
	
	public static void sendBloodPressureClickGaEvent(Context context) {
		// The two tag checks are independent. A user tagged with both gets two events, one with
		// each label, and a user with neither gets none.
		if (Config.isUserTaggedWith("bp_unlock_new", context)) {
			AnalyticsHelper.sendGA(AnalyticsHelper.GA_CAT_ACQUISITION, "Unlock Blood Pressure", "Click (new user)");
		}
		
		if (Config.isUserTaggedWith("bp_unlock_existing", context)) {
			AnalyticsHelper.sendGA(AnalyticsHelper.GA_CAT_ACQUISITION, "Unlock Blood Pressure", "Click (existing user)");
		}
	}	
}
