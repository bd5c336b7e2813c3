package com.zallavia.android.client;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.normezo.sdk.NormeZo;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaSingleton;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: it starts the database and the analytics and NormeZo services, and keeps the
 * state of one run of the process (the default and the current user, and the session flags).
 */
public class MyApplication extends Application {

	private User defaultUser;
	private User currentUser;

	private boolean sessionDontShowSplash;
	private boolean sessionSyncProgressRunning;
	private boolean sessionDisableShowTakeDialogHint;
	private List<Integer> sessionReminderItemIds = new ArrayList<Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseManager.init(this);
		AnalyticsHelper.getInstance().init(this);
		AloomaSingleton.getInstance().init(this);
		NormeZo.init("YOUR_NORMEZO_API_KEY", "YOUR_NORMEZO_AUTH_KEY", new WeakReference<Context>(this), "pain");
		// Liftoff starts with the app, so its ReferrerReceiver can take the install referrer
		new LiftOffWrapper(this);
	}

	/**
	 * The default user is read from the database once and kept; null means nobody has
	 * registered on this device.
	 */
	public User getDefaultUser() {
		if (defaultUser == null) {
			defaultUser = DatabaseManager.getInstance().getDefaultUser();
		}
		return defaultUser;
	}

	public void setDefaultUser(User user) {
		defaultUser = user;
	}

	/**
	 * The profile being viewed; the default user until another one is chosen.
	 */
	public User getCurrentUser() {
		if (currentUser == null) {
			return getDefaultUser();
		}
		return currentUser;
	}

	public void setCurrentUser(User user) {
		currentUser = user;
	}

	public boolean isSessionDontShowSplash() {
		return sessionDontShowSplash;
	}

	public void setSessionDontShowSplash() {
		sessionDontShowSplash = true;
	}

	public boolean isSessionSyncProgressRunning() {
		return sessionSyncProgressRunning;
	}

	public void setSessionSyncProgressRunning(boolean running) {
		sessionSyncProgressRunning = running;
	}

	public boolean getSessionDisabledShowTakeDialogHint() {
		return sessionDisableShowTakeDialogHint;
	}

	public void setSessionDisableShowTakeDialogHint(boolean disable) {
		sessionDisableShowTakeDialogHint = disable;
	}

	/**
	 * Ids of the schedule items whose reminder was already shown in this run.
	 */
	public List<Integer> getSessionReminderItemIds() {
		return sessionReminderItemIds;
	}

	public void addSessionReminderItemId(int itemId) {
		sessionReminderItemIds.add(itemId);
	}

	public static void setAloomaSuperProps(User user, Context context) {
		AloomaWrapper alooma = new AloomaWrapper();
		alooma.addSuperPropertyOnce(AloomaWrapper.ZALLAVIA_SUPERPROP_ONCE_SERVER_ID, user.getServerId());
		alooma.addSuperPropertyOnce(AloomaWrapper.ZALLAVIA_SUPERPROP_ONCE_DATE_JOINED, user.getCreated());
		alooma.registerSuperPropertiesOnce();
		alooma.addSuperProperty(AloomaWrapper.ZALLAVIA_SUPERPROP_COUNTRY, user.getCountry());
		alooma.addSuperProperty(AloomaWrapper.ZALLAVIA_SUPERPROP_LANGUAGE, Locale.getDefault().getLanguage());
		alooma.registerSuperProperties();
	}

	public static void setCrashlyticsAndMixpanelUserData(User user, Context context) {
		Crashlytics.setInt("user server id", user.getServerId());
		Crashlytics.setString("user email", user.getEmail());

		MixpanelWrapper mixpanel = new MixpanelWrapper(context);
		mixpanel.identify(String.valueOf(user.getServerId()));
		try {
			JSONObject people = new JSONObject();
			people.put("$email", user.getEmail());
			people.put("$name", user.getName());
			mixpanel.peopleSet(people);
		} catch (JSONException e) {
			Mlog.e("MyApplication", "setCrashlyticsAndMixpanelUserData", e);
		}
	}
}
