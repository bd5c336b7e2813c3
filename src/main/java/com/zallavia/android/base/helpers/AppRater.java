/*
 * Decides when to show a rate prompt, a MedFriend invite dialog, a sign-up suggestion and an
 * invite promo, and keeps its counters and dates in the private "apprater" preference file.
 * Creating an AppRater counts one launch and records the first-launch time, and the timed checks
 * measure their delays from that time. The rate dialog's buttons write to the same shared editor,
 * so a choice made there changes what later calls to doRateNotificationLaunched return. The
 * MedFriend and promo checks each keep their own counters in the same file.
 */
package com.zallavia.android.base.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zallavia.android.base.client.fragments.AddMedFriendFragment;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Manages the app rating prompt, the MedFriend invite dialog and the sign-up suggestion.
 */
public class AppRater {

	private final static String tag = "AppRater";

	/**
	 * In checkSuggestRegistration, the first launch must come before now minus
	 * DAYS_TO_FIRST_TIME_SUGGEST_SIGN_UP days, and the last suggestion must come before now minus
	 * DAYS_TO_SIGN_UP days.
	 */
	private static final int DAYS_TO_FIRST_TIME_SUGGEST_SIGN_UP = 3;
	private static final int DAYS_TO_SIGN_UP = 5;

	/**
	 * DevLogHelper also reads this file to report the launch_count stored here.
	 */
	public static final String PREF_FILE_NAME = "apprater";
    public static final int MAX_TIMES_TO_SHOW_SIGN_UP_DIALOG = 6;
    /**
     * Once numberOfDialogShown reaches this cap, showAddMedFriendDialog returns false before any
     * other check.
     */
    public static final int MAX_NUM_MEDDFRIEND_DIALOGS = 3;

	/**
	 * Held as an Activity because the dialogs need getLayoutInflater, getApplication and a
	 * fragment manager.
	 */
	private Activity mContext;
	private long firstLaunch;
	private long launchCount;
	SharedPreferences prefs;
	/**
	 * One editor is shared by init, the rate check and the dialog buttons; a value put on it is
	 * saved only when a later commit runs on that editor.
	 */
	SharedPreferences.Editor editor;


	public AppRater(Activity context) {
		mContext = context;
		init();
	}

	/**
	 * Each construction counts as one launch, so launch_count tracks how many AppRater objects
	 * were created.
	 */
	private void init() {
		prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();

		// Increment launch counter
		launchCount = prefs.getLong("launch_count", 0);
		launchCount++;
		editor.putLong("launch_count", launchCount);

		// Get date of first launch
		firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means nothing is stored yet, so the first construction fixes the first-launch time
		// and later ones reuse it.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}

		// commit writes synchronously, so getTimeInMillisFromLaunch and DevLogHelper see the new
		// values right after construction.
		editor.commit();
	}

	/**
	 * Shows the rate dialog and returns true once at least three launches are counted and the
	 * next-notification time has passed; a stored dontshowagain flag always gives false.
	 */
	public boolean doRateNotificationLaunched() {
		boolean ret = false;

		if (prefs.getBoolean("dontshowagain", false)) {
			ret = false;

		} else {
			Long dateNextNotification = prefs.getLong("dateNextNotification", 0);
			if (dateNextNotification == 0)
			{
				// Defaults to three days after first launch. It is put on the shared editor
				// without a commit, so it is kept only when a later commit runs on that editor.
				dateNextNotification = firstLaunch + DateUtils.DAY_IN_MILLIS * 3;
				editor.putLong("dateNextNotification", dateNextNotification);
			}

			// Example: a third launch four days after the first launch passes both tests, while
			// the same launch two days in does not.
			if (launchCount >= 3) {
				if (System.currentTimeMillis() >= dateNextNotification) {
					showRateDialog();
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Reads the stored first-launch time rather than the field, then adds calendar days. These
	 * follow local wall-clock time, so across a daylight-saving change the result differs by an
	 * hour from a plain day count.
	 */
	private long getTimeInMillisFromLaunch(int days)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		Long firstLaunch = prefs.getLong("date_firstlaunch", 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(firstLaunch);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTimeInMillis();
	}

	/**
	 * When user actions are allowed, no stored user has a MedFriend relation and the next time has
	 * passed, this saves the new count and next time, then opens AddMedFriendFragment and returns
	 * true.
	 */
	public boolean showAddMedFriendDialog()
	{
        int numDialogShown = prefs.getInt("numberOfDialogShown", 0);
        if (numDialogShown >= MAX_NUM_MEDDFRIEND_DIALOGS)
            return false;

        MyApplication application = (MyApplication) mContext.getApplication();
        User user = application.getDefaultUser();

        // A null user list counts as having no MedFriend.
        List<User> users = DatabaseManager.getInstance().getAllUsers();
        boolean hasMedFriend = false;
        if (users != null) {
            for (User u: users) {
                if (u.isMedFriendRelation())
                    hasMedFriend = true;
            }
        }

        @SuppressWarnings("UnusedAssignment") boolean openDialog = false;
        Long dateNextNotification = prefs.getLong("medFriendDateNextNotification", 0);
        // With nothing stored, the first dialog is due seven days after first launch.
        if (dateNextNotification == 0)
            dateNextNotification = getTimeInMillisFromLaunch(7);

        if (AuthHelper.isAllowUserActions(mContext) && !hasMedFriend && System.currentTimeMillis() > dateNextNotification) {
            numDialogShown++;
            // The delay grows with each showing: 72 hours after the first, 144 after the second
            // and 216 after the third. With at most three showings, the int product peaks at
            // 777,600,000 ms, which fits in an int.
            dateNextNotification = System.currentTimeMillis() + 72 * 60 * 60 * 1000 * numDialogShown;

            editor.putLong("medFriendDateNextNotification", dateNextNotification);
            editor.putInt("numberOfDialogShown", numDialogShown);
            editor.commit();
            openDialog = true;

            // show the dialog only if it is not already open
            if (mContext instanceof FragmentActivity
                    && ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("addMedFriendFragment") == null) {
                AddMedFriendFragment.newInstance().show(mContext.getFragmentManager(), "addMedFriendFragment");
            } else {
                Mlog.d(tag, "dialog already opened");
            }
        }

		return openDialog;
	}

    // suggest sign up for a guest who took a dose, if first launch was more than DAYS_TO_FIRST_TIME_SUGGEST_SIGN_UP days before
    // and the last suggestion was more than DAYS_TO_SIGN_UP days before
    public boolean checkSuggestRegistration()
    {
        // Returns true only for a guest for whom Config.isMedTakenOnce holds, who has had fewer
        // than MAX_TIMES_TO_SHOW_SIGN_UP_DIALOG suggestions and whose first launch and last
        // suggestion are both old enough.
        User user = ((MyApplication) mContext.getApplication()).getDefaultUser();

        // check time of last suggest registration - default value is the first launch
        Date lastSuggest = Config.loadSuggestRegisterLastTime(mContext, new Date(firstLaunch));
        Calendar c1 = Calendar.getInstance();
        c1.setTime(lastSuggest);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -DAYS_TO_SIGN_UP);
        Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.DAY_OF_MONTH, -DAYS_TO_FIRST_TIME_SUGGEST_SIGN_UP);
        boolean moreThanXTimes = Config.getSuggestRegisterTimes(mContext) >= MAX_TIMES_TO_SHOW_SIGN_UP_DIALOG;
        // Both dates must be old enough. If the loaded last-suggest time is the first launch, the
        // five-day test decides: a first launch four days ago gives false.
        boolean moreThanXDaysSinceLaunch = (new Date(firstLaunch).before(cal2.getTime()) && c1.before(cal));

        return AuthHelper.isGuestUser(user) && Config.isMedTakenOnce(mContext) &&
                !moreThanXTimes && moreThanXDaysSinceLaunch;
    }

    private void showRateDialog() {
		AlertDialog rateDialog = CreateRateDialog();
		rateDialog.show();
	}

	/**
	 * Builds a dialog that cannot be cancelled, so back presses and outside touches do nothing;
	 * each button handler stores its choice and dismisses the dialog itself.
	 */
	private AlertDialog CreateRateDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.AlertDialogRate).create();

		LayoutInflater inflater = mContext.getLayoutInflater();
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.rate_us, null);

		TextView msgText = (TextView) viewGroup.findViewById(R.id.textViewBody);
		msgText.setText(mContext.getString(R.string.msg_rate, mContext.getString(R.string.app_inapp_name), mContext.getString(R.string.app_inapp_name)));

		Button btn;
		btn = (Button)viewGroup.findViewById(R.id.buttonRate);
		btn.setText(mContext.getString(R.string.btn_rate));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the store page and then stores dontshowagain, so rating also ends future
				// prompts.
				launchRateIntent();

				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}

				dialog.dismiss();
			}
		});

		final Button btnLater;
		btnLater = (Button)viewGroup.findViewById(R.id.buttonRemind);
		btnLater.setText(mContext.getString(R.string.btn_later));
		btnLater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Long dateNextNotification = prefs.getLong("dateNextNotification", 0);
				// Remind-later replaces the stored time with one day from now; the three-launch
				// test still applies on the next check.
				dateNextNotification = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
				editor.putLong("dateNextNotification", dateNextNotification);
				editor.commit();
				dialog.dismiss();
			}
		});

		final Button btnNoThanks;
        btnNoThanks = (Button)viewGroup.findViewById(R.id.buttonNever);
        // The never button and the checkbox are optional in the layout, and each is wired only
        // when it is found.
        if (btnNoThanks != null) {
            btnNoThanks.setText(mContext.getString(R.string.btn_nothanks));
            btnNoThanks.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
        }

        CheckBox noThanksCheckbox = (CheckBox) viewGroup.findViewById(R.id.checkBoxNever);
        if (noThanksCheckbox != null) {
            noThanksCheckbox.setText(mContext.getString(R.string.checkbox_no_thanks));
            noThanksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking cross-fades from the later button to the never button, and
                    // unchecking cross-fades back.
                    if (isChecked) {
                        AnimationHelper.getSwitchViewCrossFadeAnim(btnLater, btnNoThanks, 200).start();
                    } else {
                        AnimationHelper.getSwitchViewCrossFadeAnim(btnNoThanks, btnLater, 200).start();
                    }
                }
            });
        }

		dialog.setView(viewGroup);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Opens the URI built by Config.createStoreRatePath with ACTION_VIEW.
	 */
	public void launchRateIntent() {
		String path = Config.createStoreRatePath(mContext);
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
	}

	/**
	 * Inclusive bounds on the call count used by isShowNofiticationInvitePromo.
	 */
	private static final int FRIENDS_PROMO_FIRST_SHOW_COUNT = 4;
	private static final int FRIENDS_PROMO_LAST_SHOW_COUNT = 56;


	/**
	 * Counts each call until the invite-friends pref is set, and returns true only when the count
	 * is between 4 and 56 and a random draw falls below 0.66; calls after the 56th return false.
	 */
	public boolean isShowNofiticationInvitePromo() {

		boolean retVal = false;

		boolean invitedAlready = Config.loadBooleanPref("PREF_KEY_INVITE_FRIENDS_CLICKED", mContext);
		if (!invitedAlready) {
			// load current count
			int iNotificationScreenPromoShowCount = prefs.getInt("ntfScreenPromoShowCount", 0);

			// increment count
			iNotificationScreenPromoShowCount++;

			// store the incremented count
			final SharedPreferences.Editor editor = prefs.edit();
			// Uses a fresh local editor, so the count is committed without the shared editor's
			// pending values.
			editor.putInt("ntfScreenPromoShowCount", iNotificationScreenPromoShowCount);
			editor.commit();

			// show "invite" promo only between "FRIENDS_PROMO_FIRST_SHOW_COUNT" and "FRIENDS_PROMO_LAST_SHOW_COUNT" times

			retVal = (iNotificationScreenPromoShowCount >= FRIENDS_PROMO_FIRST_SHOW_COUNT && iNotificationScreenPromoShowCount <= FRIENDS_PROMO_LAST_SHOW_COUNT);


			// show with 66% chance
			Random random = new Random(System.currentTimeMillis()); // seed current time
			double r = random.nextDouble();
			// Example: a count of 10 with r = 0.5 returns true, and a count of 10 with r = 0.7
			// returns false.
			if (r >= 0.66) {
				retVal = false;
			}
		}

		return retVal;

	}

}
