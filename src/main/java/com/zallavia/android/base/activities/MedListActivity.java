/*
 * Shows the current user's medication list by hosting a MedListFragment in the side-drawer screen,
 * with a floating add button and a coupon banner. Whether the current user may add medications (a
 * default user or an internal relation) decides the empty-list message, whether the button is
 * visible and whether the add wizard is launched. Results from launched screens return through
 * onActivityResult, which reloads the fragment and then shows a snackbar or starts a feedback
 * email. After the fragment reports loaded groups, a one-time hint about long-pressing an item
 * floats below the coupon view until a long press dismisses it for good.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.fragments.MedListFragment;
import com.zallavia.android.base.client.fragments.MedListFragment.MedListFragmentListener;
import com.zallavia.android.base.client.fragments.TakeUnscheduledDialog.TakeDialogListener;
import com.zallavia.android.base.client.views.fab.FabButton;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.GoodRxHelper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MedListActivity extends DefaultActivitySideDrawer implements MedListFragmentListener,
        TakeDialogListener {

	private static final String TAG = MedListActivity.class.getSimpleName();

	private FabButton fab;

	private static final int LAUNCH_ADDMED = 1;

	private MedListFragment medListFragment;

	/**
	 * One instance both shows the long-press tip and later dismisses it, so the same object must
	 * be used in showLongPressTip and onMedsListLongItemClicked.
	 */
	FloatingTips fTips = new FloatingTips();
	/**
	 * Kept as a field because it also anchors the floating long-press tip, not only the coupon
	 * click.
	 */
	View getCouponView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.medication_list);
		setMaterialTransitions();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.label_medications);
		initNavigationDrawer(toolbar, DrawerNavigationScreen.MED_LIST);

		getCouponView = findViewById(R.id.med_list_get_coupon);
		getCouponView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGetCouponsActivity();
			}
		});

		if (GoodRxHelper.isCouponsEnabled(this)) {
			getCouponView.setVisibility(View.VISIBLE);
		} else {
			getCouponView.setVisibility(View.GONE);
		}

		// Users who may add medications get one empty-list message and all others get the plain
		// no-medications label.
		int titleResId = isAllowAddMedsForCurrentUser() ? R.string.doctor_medication_list_empty_msg : R.string.label_no_medications;
		medListFragment = MedListFragment.newInstance(getCurrentUser(), titleResId, false);
		// The fragment is kept in medListFragment so onActivityResult can call reloadData on it.
		getFragmentManager().beginTransaction()
				.replace(R.id.medication_list_screen_fragment, medListFragment, MedListFragment.class.getSimpleName())
				.commit();

		fab = (FabButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddMedicineWizardScreen();
			}
		});

		// Users who may not add medications never see the add button.
		if (!isAllowAddMedsForCurrentUser()){
			fab.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void openAddMedicineWizardScreen() {

		new AloomaWrapper().trackEvent("add medicine", "medications list");

		// True only until the saved-once preference is set, so the first-add event is tracked only
		// while no medication has been saved yet.
		boolean isFirstMed = !Config.loadMedSavedOncePref(MedListActivity.this);
		//MIXPANEL
		if (isFirstMed) {
			MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(MedListActivity.this);
			mixpanelWrapper.addProperty("_Source", "med cabinet");
			mixpanelWrapper.trackEvent("Add Medicine");
		}

		Intent intent = new Intent(MedListActivity.this, WizardActivity.class);

		intent.putExtra("INITIATOR", "medications list");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The user extra is attached only for a default user or an internal relation, and the
		// check below also blocks the launch for everyone else.
		User currentUser = getCurrentUser();
		if (!currentUser.isDefaultUser() && !currentUser.isInternalRelation()) {
			//user not allowed to create scheduleitems
		} else {
			intent.putExtra("user", currentUser);
		}

		if (isAllowAddMedsForCurrentUser()) {

			startActivityForResult(intent, LAUNCH_ADDMED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case LAUNCH_ADDMED: {
				// Refresh the group list
				medListFragment.reloadData();
				// On success an emailSubject extra takes priority: it starts a feedback email and
				// is removed from the intent; without it the returned group is shown in a snackbar
				// anchored at the add button.
				if (resultCode == RESULT_OK) {
					String subject = data.getStringExtra("emailSubject");
					if (!TextUtils.isEmpty(subject)) {
						GeneralHelper.doSendFeedback(this, subject, true);

						data.removeExtra("emailSubject");
					} else {
						ScheduleGroup group = (ScheduleGroup) data.getSerializableExtra("group");
						MainActivity.showMedSnackMsg(group, this, fab);
					}
				}
				break;
			}

			// For request code 0, a missing quantity extra becomes 0, and the calendar and group
			// extras go to the shared take action with the source "med info".
			case 0: {
				if (resultCode != RESULT_OK) {
					return;
				}
				float quantity = data.getFloatExtra("quantity", 0);
				defaultUnscheduledItemTakeAction((Calendar) data.getSerializableExtra("calendar"), quantity, (ScheduleGroup) data.getSerializableExtra("handledScheduledGroup"),
						this, fab, "med info");
				break;
			}
			// Request code 6 only reloads the list, whatever the result code.
			case REQUEST_MED_INFO : {
				medListFragment.reloadData();
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Returns true for a default user or an internal relation; a user that is neither gets false.
	 */
	private boolean isAllowAddMedsForCurrentUser() {
		User currentUser = getCurrentUser();
		if (!currentUser.isDefaultUser() && !currentUser.isInternalRelation()) {
			//user nt allowed to create scheduleitems
			return false;
		}

		return true;
	}

	@Override
	public void onMedsLoadFinished(int groupCount) {
		User currentUser = getCurrentUser();
		// Same permission rule as isAllowAddMedsForCurrentUser; the tip appears only when at least
		// one group loaded.
		if( currentUser.isDefaultUser() || currentUser.isInternalRelation()) {
			if (groupCount > 0){
				showLongPressTip();
			}
		}
	}

	private void showLongPressTip() {
		// The flag is set by a long press on an item, so after that the tip is never shown again.
		if (!Config.loadBooleanPref("PREF_KEY_TAKE_USNCHEDULE_HINT_DISMISSED", this)) {
			int length = UIHelper.getDP(this, 48);
			// The x offset is 8dp plus the side-padding dimension and the y offset is 48dp, both
			// passed to FloatingTips.show.
			int actionTipXOffset = (int) (UIHelper.getDP(this, 8) + getResources().getDimension(R.dimen.tablet_padding_inside_sides_generic));

			final int y = length;
			final int x = actionTipXOffset;
			Handler handler = new Handler();
			// The tip is posted 800 ms later and drawn inside the wrapper layout, below the coupon
			// view and left-aligned.
			handler.postDelayed(new Runnable() {
				public void run() {
					fTips.show(MedListActivity.this, getCouponView, getString(R.string.snack_take_dose_hint),
							FloatingTips.POS.BELOW, FloatingTips.TYPE.LEFT, FloatingTips.ALIGN.LEFT, false, x, y,
							(ViewGroup) findViewById(R.id.med_list_wrapper_layout), false);
				}
			}, 800);
		}

	}

	@Override
	public void onMedsListItemClicked(ScheduleGroup group) {
		//do nothing
	}

	@Override
	public void onMedsListLongItemClicked(ScheduleGroup group) {
		// A long press counts as learning the gesture: the tip is closed and the dismissed flag is
		// saved permanently.
		fTips.findAndDismiss(getCouponView);
		Config.saveBooleanPref("PREF_KEY_TAKE_USNCHEDULE_HINT_DISMISSED", true, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onUnscheduledItemTakeClick(Calendar date, float quantity, ScheduleGroup group) {

		defaultUnscheduledItemTakeAction(date, quantity, group, this, fab, "meds list");
	}

	/**
	 * Static so other screens can reuse it. The message is "dose added" unless the date is after
	 * now; then it becomes a reminder with a time for today or a full date otherwise. For example,
	 * at 10:00 a date of today 14:00 uses the time format, while tomorrow uses the date format. A
	 * snackbar is then shown and the source plus " (confirmed)" is sent to analytics.
	 */
	public static void defaultUnscheduledItemTakeAction(Calendar date, float quantity, ScheduleGroup group, DefaultFragmentActivityActionBar activity, View view, String aloomaProperty) {
		String medicineName = group.getMedicine().getName();

		String msg = activity.getString(R.string.snack_unschedule_dose_added, medicineName);
		Calendar now = Calendar.getInstance();
		boolean futureDate = date.after(now);
		if (futureDate) {
			boolean sameDay = GeneralHelper.isSameDay(now, date);
			String formattedDate;// format the date appropriately
			if (sameDay) {
				SimpleDateFormat sdf = UIHelper.createTimeFormat(activity, null);
				formattedDate = sdf.format(date.getTime());
			} else {
				formattedDate = StringHelper.formatDateDefault(date.getTime(), activity);
			}
			msg = activity.getString(R.string.snack_unschedule_dose_reminder, medicineName, formattedDate);
		}
		activity.prepareSnackBar(msg, null, null, null, view).show();

		AnalyticsHelper.sendGA("App usage", "Add Dose", aloomaProperty + " (confirmed)");
	}

	@Subscribe
	@Override
	public void onUserUpdated(UserUpdatedEvent userUpdatedEvent) {
		super.onUserUpdated(userUpdatedEvent);
	}

	/**
	 * Called from the coupon view's click listener set up in onCreate.
	 */
	final void openGetCouponsActivity() {
		startActivity(new Intent(this, GetCouponsActivity.class));
	}
}
