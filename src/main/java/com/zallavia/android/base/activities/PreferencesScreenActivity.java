/*
 * Builds the app's settings screen from an XML preference resource and hosts it under an AppCompat
 * toolbar, which a plain PreferenceActivity lacks, through an AppCompatDelegate. onCreate first
 * prunes preferences that do not apply to the current user, platform or build, then assignValues
 * fills summaries from stored values and setClickListeners wires every remaining entry. Change
 * listeners refresh summaries or reschedule alarms as values change, and onActivityResult stores
 * the weekend days picked in WeekendModeActivity. A Google+ client exists only when Google+ login
 * was stored; it connects in onStart, disconnects in onStop and is used by the disconnect action,
 * which wipes local data and restarts at the splash screen.
 */
package com.zallavia.android.base.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.dialogs.PickDaysFragmentDialog;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.AppRater;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FileHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.SeekBarPreference;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.client.SplashActivity;
import com.zallavia.android.pain.R;
import com.normezo.sdk.NormeZo;

import java.io.File;
import java.util.Calendar;

public class PreferencesScreenActivity extends PreferenceActivity implements AppCompatCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PickDaysFragmentDialog.PickDaysDialogFragmentListener {

	/**
	 * Request code shared by both routes into WeekendModeActivity, the days row and the weekend
	 * toggle, and matched in onActivityResult.
	 */
	public static final int OPEN_PICK_DAYS_FRAGMET = 1;

	public static final String KEY_RATE = "settings_rate";
	public static final String KEY_FEEDBACK = "settings_feedback";
	public static final String KEY_SHARE = "settings_share";
	public static final String KEY_REGISTER = "settings_account_register";
	public static final String KEY_LOGIN = "settings_account_login";
	public static final String KEY_LOGOUT = "settings_account_logout";
	public static final String KEY_WEEKEND_MODE_DAYS = "settings_weekend_mode_days";
	public static final String KEY_WEEKEND_MODE_HOUR = "PREF_KEY_WEEKEND_MODE_HOUR";
	public static final String KEY_VOLUME_TOGGLE = "settings_volume_custom_toggle";
	public static final String KEY_VOLUME_VALUE = "settings_volume_custom_value";
	public static final String KEY_MORNING_START_HOUR = "morning";
	public static final String KEY_GOOGLEFIT_DISCONNECT = "settings_googlefit_disconnect";
	public static final String KEY_IMPORT_MEDS = "import_meds";
	public static final String KEY_ENTER_INVITECODE = "settings_account_entercode";
	public static final String KEY_EXPORT_DB = "settings_export_db";
	/**
	 * Extra key for the user passed back to MainActivity when leaving this screen by Back or Up.
	 */
	public static final String CURRENT_USER_FROM_PREF_SCREEN = "currentUserFromPrefScreen";
	/**
	 * Gives this PreferenceActivity a support toolbar; this activity itself acts as the delegate's
	 * callback.
	 */
	private AppCompatDelegate delegate;

	/** google plus members **/
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set only in onCreate, and only when the client below is built, so onStart, onStop and
	 * onConnectionSuspended check it before touching mGoogleApiClient.
	 */
	private boolean isInitGooglePlus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// The delegate must receive onCreate before setContentView and setSupportActionBar, so the
		// toolbar can be found in the wrapper layout.
		delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		delegate.setContentView(R.layout.preferences_wrapper);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    delegate.setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		toolbar.setBackgroundColor(getResources().getColor(R.color.sgColorPrimary));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.title_settings);
		
		// Must come before any findPreference call; every lookup below relies on this resource's
		// keys.
		addPreferencesFromResource(R.xml.preferences_new); 		
			
		User curUser = ((MyApplication) getApplication()).getDefaultUser();
		final PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("settings_category_account");
		// Register and login stay only for a guest user who is allowed user actions; if either
		// check fails both entries are removed.
		if (!AuthHelper.isGuestUser(this) || !AuthHelper.isAllowUserActions(this))
		{
			category.removePreference(findPreference(KEY_REGISTER));
			category.removePreference(category.findPreference(KEY_LOGIN));
		}
		
		final Preference googlePlusDisconnectButton = category.findPreference(KEY_LOGOUT);
		
		// The logout entry doubles as the Google+ disconnect button, so it stays only while
		// Google+ login is stored; the client is built here but connected later in onStart.
		if (Config.loadBooleanPref("PREF_KEY_GOOGLE_PLUS_LOGIN", this)) {	
			isInitGooglePlus = true;			
			// Initializing google plus api client
			 mGoogleApiClient = new GoogleApiClient.Builder(PreferencesScreenActivity.this)
             .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
             .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).addApi(Plus.API)
             .addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE).build();
		}	
		else
		{
			category.removePreference(googlePlusDisconnectButton);
		}
		
		final Preference googleFitDisconnectButton = category.findPreference(KEY_GOOGLEFIT_DISCONNECT);
		// When Google Fit is in use, the row opens GoogleFitConnectActivity in disconnect mode and
		// removes itself from the category right away, so it cannot be tapped twice.
		if (Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", this))
		{
			googleFitDisconnectButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent activityIntent = new Intent(PreferencesScreenActivity.this, GoogleFitConnectActivity.class);
					activityIntent.putExtra("disconnectmode", true);
					startActivity(activityIntent);
					category.removePreference(preference);
					
					AnalyticsHelper.sendGA("App usage", "Google Fit", "disconnect");
					return true;
				}
			});
		}
		else
			category.removePreference(googleFitDisconnectButton);
		
		//remove app category
		final PreferenceCategory appCategory = (PreferenceCategory) getPreferenceScreen().findPreference("settings_category_app");
		// For users of this platform the app category is emptied and its title blanked, so no
		// header text is left over it.
		if (curUser.getPlatformId() == User.PLATFORM_ZALLAVIA) {
			appCategory.removeAll();
			appCategory.setTitle("");
		}		
				
		// Runs after the removals above, so assignValues and setClickListeners must null-check
		// register, login and logout, which may be gone.
		assignValues();
		setClickListeners();
		
		// On Lollipop and later, the list gets 8dp of horizontal padding, converted to pixels by
		// UIHelper.getDP.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        ListView content = (ListView)findViewById(android.R.id.list);
	        if (content != null) {
	            int padding = UIHelper.getDP(this, 8);
	            content.setPadding(padding, 0, padding, 0);
	        }
	    }
		
		User user = ((MyApplication) getApplicationContext()).getDefaultUser();
		// The medication import row is kept only when Config.isWeldeNor is true; the general
		// category is looked up by a key held in a string resource.
		if (!Config.isWeldeNor(this))
		{
			PreferenceCategory generalCategory = (PreferenceCategory) findPreference(getString(R.string.preferences_title_general));
			Preference pref = findPreference(KEY_IMPORT_MEDS);
			generalCategory.removePreference(pref); 
		}
		
	}

	/**
	 * Puts the app name into the rate, share and register labels and sets every numeric summary
	 * from the value Config has stored, so the screen opens with current values.
	 */
	public void assignValues() {
		String appName = getString(R.string.app_inapp_name);
		findPreference(KEY_RATE).setTitle(getString(R.string.label_rate, appName));
		findPreference(KEY_SHARE).setTitle(getString(R.string.label_share, appName));
		
		Preference pref = findPreference(KEY_REGISTER);
		if (pref!= null)
		{
			pref.setSummary(getString(R.string.settings_account_summary, appName));
		}

		CheckBoxPreference toggle = (CheckBoxPreference) findPreference(KEY_VOLUME_TOGGLE);
		// While the custom volume toggle is off, the stored custom value follows the system
		// notification volume, captured on each open.
		if (!toggle.isChecked()) {
			saveNotificationVolume();
		}

		Preference maxAlarmsPref = findPreference("max_alarms");
		setMaxAlarmsSummary(Config.loadMaxAlarmsPref(this));

		setSnoozeDurationSummary(Config.loadSnoozeTimerMinutesPref(this));
		
		setPopupOnNoActionSummary(Config.loadMaxSnoozePref(this));
		
		setNotificationTextSummary(Config.loadAlarmSubtitlePref(this));
		
		seRefillDaysSummary(Config.loadRefillReminderDaysPref(this));
		
		seRefillPillsSummary(Config.loadRefillReminderPillsPref(this));
		
		setWeekendModeHourSummary(Config.loadWeekendModeHourPref(this));
		
		setWeekendModeDaysSummary(Config.loadWeekendModeDaysPref(this));

		((CheckBoxPreference) findPreference("imperial_units")).setChecked(Config.isImperialUnitsDefault(this));

	}

	/**
	 * Stores the notification stream volume as a percentage of its maximum under KEY_VOLUME_VALUE
	 * and returns it. The volume is a float, so the division is not truncated early: volume 5 of
	 * max 7 gives 5/7*100 = 71.4, cast down to 71.
	 */
	final int saveNotificationVolume() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		final int result = (int) (currentVolume / am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 100);
		Config.saveIntPref(KEY_VOLUME_VALUE, result, this);
		return result;
	}
	
	/**
	 * Wires each row to its action. Click listeners handle action rows; change listeners refresh
	 * summaries or apply side effects, and returning true from them lets the new value be saved.
	 */
	@SuppressWarnings("deprecation")
	private void setClickListeners() {

		// Register, login and logout may have been removed in onCreate, so these three are
		// null-checked; the rows after them are expected to exist.
		Preference prefScreenPreference = findPreference(KEY_REGISTER);
		if (prefScreenPreference != null)
		{
			prefScreenPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					registerClick();
					return true;
				}
			});
		}
		prefScreenPreference = findPreference(KEY_LOGIN);
		if (prefScreenPreference != null)
		{
			prefScreenPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					loginClick();
					return true;
				}
			});
		}
		prefScreenPreference = findPreference(KEY_LOGOUT);
		if (prefScreenPreference!= null)
		{
			prefScreenPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onGoogleDisconnectClick();
					return true;
				}
			});
		}
		
		
		findPreference(KEY_RATE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				rateClick();
				return true;
			}
		});
		findPreference(KEY_FEEDBACK).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				sendFeedbackClick();
				return true;
			}
		});
		findPreference(KEY_SHARE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				shareClick();
				return true;
			}
		});
		findPreference(KEY_EXPORT_DB).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// FileHelper.exportDatabase returns null on failure, which picks the retry toast
				// instead of the path of the copy.
				File copy = FileHelper.exportDatabase(PreferencesScreenActivity.this);
				Toast.makeText(PreferencesScreenActivity.this, copy != null ? getString(R.string.settings_export_db_done, copy.getPath()) : getString(R.string.toast_error_tryagain), Toast.LENGTH_LONG).show();
				return true;
			}
		});

		final SeekBarPreference volumePreference = (SeekBarPreference) findPreference(KEY_VOLUME_VALUE);
		CheckBoxPreference toggle = (CheckBoxPreference) findPreference(KEY_VOLUME_TOGGLE);

		toggle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is read through its string form, so both a Boolean and the text "true"
				// parse; switching the toggle off snapshots the system volume and moves the seek
				// bar to match.
				boolean nValue = Boolean.valueOf(newValue.toString());
				if (!nValue) {
					final int volume = saveNotificationVolume();
					volumePreference.setNewValue(volume);
				}
				return true;
			}
		});

		Preference pref = findPreference("max_alarms");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// List and edit preferences report their values as strings, so each number is
				// parsed before its summary is rebuilt; text that is not a number throws
				// NumberFormatException.
				int val = Integer.valueOf(newValue.toString());
				setMaxAlarmsSummary(val);
				return true;
			}
		});

		pref = findPreference("snooze_min");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int val = Integer.valueOf(newValue.toString());
				setSnoozeDurationSummary(val);
				return true;
			}
		});
		
		pref = findPreference("max_snooze");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int val = Integer.valueOf(newValue.toString());
				setPopupOnNoActionSummary(val);
				return true;
			}
		});		
		
		pref = findPreference("notification_text");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setNotificationTextSummary(newValue.toString());
				return true;
			}
		});	
		
		findPreference("morning_reminder").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {	
				// Turning the morning reminder on or off reschedules it at the stored hour.
				ScheduleHelper scheduleHelper = new ScheduleHelper(getApplication());
				scheduleHelper.setMorningAlarm((Boolean)newValue, Config.loadMorningReminderHourPref(PreferencesScreenActivity.this));
				return true;
			}
		});	
		
		findPreference("morning_reminder_hour_long").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {	
				// Choosing a new hour always switches the morning alarm on; the new value must be
				// a Long or the cast fails.
				ScheduleHelper scheduleHelper = new ScheduleHelper(getApplication());
				scheduleHelper.setMorningAlarm(true, (Long)newValue);
				return true;
			}
		});	

		findPreference("refill_reminder").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {	
				int val = Integer.valueOf(newValue.toString());
				seRefillDaysSummary(val);
				return true;
			}
		});	
		
		findPreference("refill_reminder_pills").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {	
				int val = Integer.valueOf(newValue.toString());
				seRefillPillsSummary(val);
				return true;
			}
		});	
		
		// Tapping the days row opens WeekendModeActivity; the chosen days come back through
		// onActivityResult.
		findPreference("PREF_KEY_WEEKEND_MODE_DAYS").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent activityIntent = new Intent(PreferencesScreenActivity.this, WeekendModeActivity.class);
				startActivityForResult(activityIntent, OPEN_PICK_DAYS_FRAGMET);
				return true;
			}
		});	
		
		findPreference("PREF_KEY_WEEKEND_MODE_HOUR").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String val = (String) newValue;
				setWeekendModeHourSummary(Integer.valueOf(val));
				return true;
			}
		});	
		
		findPreference("settings_weekend_mode_toggle").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// Turning weekend mode on also opens the day picker; turning it off only sends an
				// analytics event.
				boolean isChecked = (Boolean) value;
				if (isChecked)
				{
					AnalyticsHelper.sendGA("App usage", "Weekend mode", "On");
					Intent activityIntent = new Intent(PreferencesScreenActivity.this, WeekendModeActivity.class);
					startActivityForResult(activityIntent, OPEN_PICK_DAYS_FRAGMET);
				}
				else
				{
					AnalyticsHelper.sendGA("App usage", "Weekend mode", "Off");
				}
				return true;
			}
		});	
		
		findPreference(KEY_ENTER_INVITECODE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens MainActivity with a flag that asks it to show the invite code screen, then
				// closes settings.
				Bundle bundle = new Bundle();
				bundle.putBoolean("showInviteCodeFragment", true);
				launchMainScreen(bundle);
				AnalyticsHelper.sendGA("User", "Enter invite code", "settings");
				finish();
				return true;
			}
		});	
		
		findPreference(KEY_IMPORT_MEDS).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                Intent activityIntent = new Intent(PreferencesScreenActivity.this, WeldeNorImportMedsActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the import activity to
                // the front instead of stacking a second one above it.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityIntent);
                AnalyticsHelper.sendGA("App usage", "human api import meds", "settings");
                AloomaWrapper wrapper = new AloomaWrapper ();
                wrapper.addProperty("source", "settings");
                wrapper.trackEvent("human api request connection");
				return true;
			}
		});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores cancelled results and results with no data. A missing extra becomes 0, which
		// setWeekendModeDaysSummary shows as no days.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == OPEN_PICK_DAYS_FRAGMET) {
				int weekendModeDaysSum = data.getIntExtra("weekend_mode_days", 0);
				Config.saveIntPref(KEY_WEEKEND_MODE_DAYS, weekendModeDaysSum, this);
				// The summary is built from the value read back through Config, not from the raw
				// extra.
				setWeekendModeDaysSummary(Config.loadWeekendModeDaysPref(this));
			}
		}
	}
	
	/**
	 * Opens a share picker with a message, a title and a download link, each formatted with the
	 * app's name.
	 */
	final void shareClick() {
		 GeneralHelper.openShareZallaViaPickerIntent(
				 getString(R.string.msg_share_settings, getString(R.string.app_inapp_name)),
				 getString(R.string.menu_action_share),
				 getString(R.string.appname_download_link, getString(R.string.app_inapp_name)),
				 null,
				 this);
	}

	final void setPopupOnNoActionSummary(int val) {

		// Concatenating with an empty string turns the count into the string the format resource
		// expects; the same is done in the snooze and max-alarms setters.
		String maxSnoozeText = val + "";
		Preference maxSnoozePref = findPreference("max_snooze");
		maxSnoozePref.setSummary(getString(R.string.settings_after_num_remidners, maxSnoozeText));
	}
	
	final void setSnoozeDurationSummary(int val) {
		String minutesText = val + ""; 
		Preference snoozeMinutesPref = findPreference("snooze_min");
		snoozeMinutesPref.setSummary(getString(R.string.settings_num_minutes, minutesText));
	}

	final void setMaxAlarmsSummary(final Integer value) {
		Preference maxAlarmsPref = findPreference("max_alarms");
		maxAlarmsPref.setSummary(getString(R.string.settings_num_remidners, value + ""));
	}
	
	/**
	 * The summary shows the notification text itself, with no formatting resource.
	 */
	final void setNotificationTextSummary(final String value) {
		Preference notificationTextPref = findPreference("notification_text");
		notificationTextPref.setSummary(value);
	}

	final void seRefillDaysSummary(final Integer value) {
		Preference refillPref = findPreference("refill_reminder");
		refillPref.setSummary(getString(R.string.settings_refill_default_days_summary, value.toString()));
	}
	
	final void seRefillPillsSummary(final Integer value) {
		Preference refillPref = findPreference("refill_reminder_pills");
		refillPref.setSummary(getString(R.string.settings_refill_default_pills_summary, value.toString()));
	}
	
	/**
	 * Formats a whole hour in the user's time format: 18 becomes today at 18:00, shown as 18:00 or
	 * 6:00 PM depending on the format UIHelper returns. Only hour and minute are set, so the date
	 * part plays no role.
	 */
	final void setWeekendModeHourSummary(int modeStartOn) {
		Preference weekendModeStartOnPref = findPreference("PREF_KEY_WEEKEND_MODE_HOUR");
		Calendar startTimeCalendar = Calendar.getInstance();
		startTimeCalendar.set(Calendar.HOUR_OF_DAY, modeStartOn);
		startTimeCalendar.set(Calendar.MINUTE, 0);	
		String time = UIHelper.createTimeFormat(this, null).format(startTimeCalendar.getTime());
		weekendModeStartOnPref.setSummary(time);
	}
	
	/**
	 * Shows the stored weekend day value as text: 0 shows the no-day label, and any other value is
	 * converted by StringHelper.
	 */
	private void setWeekendModeDaysSummary(int weekendModeDays) {
		Preference weekendModeDaysPref = findPreference("PREF_KEY_WEEKEND_MODE_DAYS");
		String weekendModeDaysStr = new String();
		if (weekendModeDays == 0) 
			weekendModeDaysStr = getString(R.string.non_day);
		else 
			weekendModeDaysStr = StringHelper.convertDaysIntToString(weekendModeDays, this);
			
		weekendModeDaysPref.setSummary(weekendModeDaysStr);	
	}

	@Override
	public void onBackPressed() {
		
		// Forwards the user this screen was opened with, if any, to MainActivity;
		// super.onBackPressed then finishes this activity.
		Bundle extras = new Bundle();
		User curUser = (User) getIntent().getSerializableExtra(CURRENT_USER_FROM_PREF_SCREEN);
		extras.putSerializable(CURRENT_USER_FROM_PREF_SCREEN, curUser);
		launchMainScreen(extras);
		super.onBackPressed();
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come forward and drops
	 * the activities above it, instead of adding a second copy.
	 */
	final void launchMainScreen(Bundle bundle) 
	{
		Intent startActivityIntent = new Intent(this, MainActivity.class );
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if( bundle != null )
		{
			startActivityIntent.putExtras(bundle);
		}		
		startActivity(startActivityIntent);	
	}
	
	 
	/**
	 * Reopens the activity class passed in the "class" extra. This activity is finished before the
	 * new one starts.
	 */
	private void restartActivity()
	{
		@SuppressWarnings("unchecked")
		final Class activityClass = (Class)getIntent().getSerializableExtra("class");
		final Intent i = new Intent(this, activityClass);
		finish();
		startActivity(i);
	}
	
	public void sendFeedbackClick() {
		GeneralHelper.doSendFeedback(this, null, true);
	}
	
	final void rateClick() {
		new AppRater(this).launchRateIntent();
	}
	
	
	/**
	 * Does nothing unless the Google+ client was built in onCreate. The order matters: the login
	 * flag is cleared and access revoked first, then the database, default user and three
	 * preference stores are wiped, and only then does the app restart at SplashActivity. Any
	 * exception is logged and skips the remaining steps.
	 */
	public void onGoogleDisconnectClick() {
		if (mGoogleApiClient != null) {
			try {
				Toast.makeText(this, "Your Google+ account was disconnected from this device", Toast.LENGTH_SHORT).show();
				Config.saveBooleanPref("PREF_KEY_GOOGLE_PLUS_LOGIN", false, this);
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);				
				Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
				//clean clean clean shared prefs
				DatabaseManager.getInstance().resetDB();
				((MyApplication) getApplicationContext()).setDefaultUser(null);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = prefs.edit();
				edit.clear();
				// commit writes synchronously, so the cleared values are on disk before the splash
				// screen starts reading them.
				edit.commit();
				
				SharedPreferences.Editor editor = getSharedPreferences("MediAppsLauncherPrefs", Context.MODE_PRIVATE).edit();
				editor.clear();
				editor.commit();
								
				editor = getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
				editor.clear();
				editor.commit();
			
				Intent newIntent = new Intent(getApplicationContext(), SplashActivity.class);				
				startActivity(newIntent);	
				finish();
			}
			catch (Exception e) {
				// Logging is the only handling; the user stays on this screen if the sequence
				// fails.
				Mlog.e("dsa", "clearGooglePlusData()", e);
			}
		}
	}
	
	
	/**
	 * When user actions are allowed, opens the profile screen with the current default user as
	 * "existuser" for registration; otherwise shows a toast saying the action is not available.
	 */
	public void registerClick() {
		Mlog.d("onItemClick", "default guest user -> going to registration");
		if(AuthHelper.isAllowUserActions(this))
        {
            User existUser = ((MyApplication) getApplication()).getDefaultUser();
            Intent newIntent = new Intent(this, MyProfileActivity.class);
            newIntent.putExtra("existuser", existUser);
            startActivity(newIntent);

        }
        else
        {
            GeneralHelper.showUserActionNotAvailableToast(this);

        }
	}
	public void loginClick() {
		// Tracks the login entry, then opens RegisterNew in login mode marked as coming from a
		// guest and finishes settings, so Back does not return here.
		if (AuthHelper.isAllowUserActions(this))
		{
			final MixpanelWrapper mwrap = new MixpanelWrapper(PreferencesScreenActivity.this);
			mwrap.addProperty("_Source", "settings");			
			mwrap.trackEvent("Enter Login");
			
			final Intent activityIntent = new Intent(this, RegisterNew.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.putExtra("registrationType", RegisterNew.REGISTRATION_TYPE.LOGIN);
			activityIntent.putExtra("loginFromGuest", true);
			startActivity(activityIntent);
			this.finish();
		}
		else
		{
			GeneralHelper.showUserActionNotAvailableToast(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Google client connection
			if (isInitGooglePlus) {
				// Errors from connecting are logged and do not stop the analytics and NormeZo
				// registration that follows.
				mGoogleApiClient.connect();
			}
		} catch (Exception e) {
			Mlog.e("dsa", "onStart()", e);
		}
		// Analytics tracking and NormeZo registration start on every onStart and are paired with
		// the stop and unregister calls in onStop.
		AnalyticsHelper.getInstance().startActivity(this);
		NormeZo.register(this);
	}
	
	 @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        
        switch (item.getItemId()) {
            // Up acts like Back, forwarding the current user to MainActivity, but does not finish
            // this activity itself. Every item is reported as handled because true is returned
            // after the switch.
            case android.R.id.home:
            	Bundle extras = new Bundle();
        		User curUser = (User) getIntent().getSerializableExtra(CURRENT_USER_FROM_PREF_SCREEN);
        		extras.putSerializable(CURRENT_USER_FROM_PREF_SCREEN, curUser);
        		launchMainScreen(extras);
                break;
        }
        return true;
    }

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// The isInitGooglePlus check comes first, so mGoogleApiClient is never read when it
			// was not built.
			if (isInitGooglePlus && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		} catch (Exception e) {
			Mlog.e("dsa", "onStop()", e);
		}
		AnalyticsHelper.getInstance().stopActivity(this);
		NormeZo.unRegister(this);

	}

	/**
	 * Connection failures are ignored; the disconnect action only needs a built client.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle bundle) {	
	}
	
	/**
	 * Reconnects after a suspension, but only when the client was built in onCreate.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		try {
			// Google client connection
			if (isInitGooglePlus) {
				mGoogleApiClient.connect();
			}
		} catch (Exception e) {
			Mlog.e("dsa", "onConnectionSuspended()", e);
		}
	}

	/**
	 * Only logs; weekend days reach this screen through onActivityResult, not through this dialog
	 * callback.
	 */
	@Override
	public void onPickDaysDialogMessage(int daysData) {
		Mlog.d("onPickDaysDialogMessage", "onPickDaysDialogMessage");
	}

	@Override
	public void onPickDaysDialogMessageCancel() {
		
	}

	/**
	 * The AppCompatCallback methods required by the delegate have empty bodies here.
	 */
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		
	}

	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		// Returning null tells AppCompat that no custom action mode is supplied.
		return null;
	}
	
}
