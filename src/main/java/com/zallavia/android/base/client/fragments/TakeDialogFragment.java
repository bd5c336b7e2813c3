/*
 * Shows one scheduled dose, loaded from the database by id, and lets the user take, skip, snooze
 * or reschedule it, edit its medicine, add a note or delete it; the fragment runs either as a
 * dialog or embedded in a layout. Each action goes to AlarmService as an Intent carrying
 * handledAlarmId and an action string, usually after analytics events are recorded, and the host
 * activity is then told through OnPillNotificationAction. Build it with newInstance; onAttach
 * requires the host to implement that interface, onCreate loads the item, and onCreateView builds
 * the views through setupViews. Taking a dose away from its scheduled time swaps in a second
 * layout for picking the take time, and whether that layout is open survives recreation through
 * the saved state.
 */
package com.zallavia.android.base.client.fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.apptimize.Apptimize;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.activities.DefaultActivitySideDrawer;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.activities.NewAlarmActivity;
import com.zallavia.android.base.client.adapters.SimpleSpinnerTextAdapterTwoViews;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TakeDialogFragment extends DialogFragment {

	private static final String ARG_ITEM = "item";
	private static final String ARG_IS_NOTIFICATION = "is_notification";
	private static final String ARG_SHOW_USER = "show_user";
	private static final String TAKE_EXACT_TIME = "take_exact_time";
	public static final String tag = "takedialog";
	/**
	 * Set from the is_notification argument; when true the third button snoozes instead of
	 * rescheduling, the avatar row may show, the no-shadow background is not applied and no
	 * snoozed status note is drawn.
	 */
	private boolean isNotificationDialog;
	/**
	 * The dose being shown; loaded in onCreate and changed in place by the reschedule, note and
	 * take paths before it is written back or sent to the service.
	 */
	ScheduleItem item;
	private boolean showUserLayout;
	private OnPillNotificationAction mListener;
	/**
	 * True while the take-time layout is open; saved in onSaveInstanceState and read back in
	 * onCreate so setupViews reopens that layout after recreation, and cleared only when
	 * restoreNormalLayout finishes its animation.
	 */
	private boolean isSetExactTimeOpen = false;
	private Button snoozeBtn;
	TextView hint;

	Button takeBtn;
	private Button skipBtn;
	ImageView editBtn;
	ViewGroup root;
	/**
	 * Set by onCreateDialog, which the framework runs before onCreateView when the fragment is
	 * shown as a dialog, so onCreateView can tell dialog use from embedded use.
	 */
	boolean isDialogMode = false;
	boolean isTakeTimeAllowed = true;
	/**
	 * Becomes true the first time showConfirmTakeLayout runs and nothing in this class sets it
	 * back; while false, takeThePill stamps the dose with the current time, afterwards it keeps
	 * whatever actual time the item holds.
	 */
	private boolean isTimePickerUsed;

	/**
	 * The item id and both flags go into the arguments bundle so they come back after the system
	 * recreates the fragment; onCreate reads them.
	 */
	public static TakeDialogFragment newInstance(int itemId, boolean notification, boolean showUser) {
		TakeDialogFragment fragment = new TakeDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ITEM, itemId);
		args.putBoolean(ARG_IS_NOTIFICATION, notification);
		args.putBoolean(ARG_SHOW_USER, showUser);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only the open state of the take-time layout is saved; the item itself is reloaded by id from
	 * the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(TAKE_EXACT_TIME, isSetExactTimeOpen);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the saved layout flag first, then loads the schedule item by id; on SQLException the
	 * item stays unset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isSetExactTimeOpen = savedInstanceState.getBoolean(TAKE_EXACT_TIME, false);
		}

		if (getArguments() != null) {
			int itemId = getArguments().getInt(ARG_ITEM);
			try {
				item = DatabaseManager.getInstance().getScheduleDataById(itemId);
			} catch (SQLException e) {
			}
			isNotificationDialog = getArguments().getBoolean(ARG_IS_NOTIFICATION);
			showUserLayout = getArguments().getBoolean(ARG_SHOW_USER);
		}
	}

	/**
	 * Inflates take_dialog and keeps the four action controls that setupViews and the click
	 * handlers work on, then styles and fills them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Mlog.d(tag, "create view");
		root = (ViewGroup) inflater.inflate(R.layout.take_dialog, container, false);
		takeBtn = (Button) root.findViewById(R.id.take_dialog_btn_take);
		skipBtn = (Button) root.findViewById(R.id.take_dialog_btn_skip);
		snoozeBtn = (Button) root.findViewById(R.id.take_dialog_btn_snooze);
		editBtn = (ImageView) root.findViewById(R.id.take_dialog_btn_edit);

        
		// The take button's background and text colour come from a feature flag: on gives one
		// background with white text, off another with dark grey text.
		Apptimize.runTest("Take dialog - take button text", new Runnable() {
			
			@Override
			public void run() {
				if(Apptimize.isFeatureFlagOn("show green take button")){
					takeBtn.setBackgroundResource(R.drawable.property_set_red_btn_bg);
					takeBtn.setTextColor(getResources().getColor(R.color.white));
				}
				else {
					takeBtn.setBackgroundResource(R.drawable.property_set_orange_btn_bg);
					takeBtn.setTextColor(getResources().getColor(R.color.dose_darkgrey));
				}
			}
		});
        
		// When embedded, the root gets a 30 pixel bottom margin in raw pixels; the cast expects
		// LinearLayout parameters, so the container passed in must be a LinearLayout.
		if (!isDialogMode) {
			// set margin back
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) root.getLayoutParams();
			llp.bottomMargin = 30;
			root.setLayoutParams(llp);
		}

		if (!isNotificationDialog) {
			RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.new_take_dialog_layout);
			layout.setBackgroundResource(R.drawable.form_background_no_shadow);

		}

		setupViews();

		return root;
	}

	private boolean isConfirmTakeNeeded() {
		Date now = Calendar.getInstance().getTime();
		Date scheduled = item.getActualDateTime();

		// 1. show layout only in case if scheduled for other day

		boolean sameDay = GeneralHelper.isSameDay(now, scheduled);

		return !sameDay;
	}

	/**
	 * The window is two hours on each side of now. A dose exactly on either edge counts as not
	 * close.
	 */
	private boolean isScheduledCloseToNow() {
		Calendar twoHoursAgo = Calendar.getInstance();
		twoHoursAgo.add(Calendar.HOUR_OF_DAY, -2);
		Calendar twoHoursLater = Calendar.getInstance();
		twoHoursLater.add(Calendar.HOUR_OF_DAY, 2);

		Date scheduled = item.getActualDateTime();

		return scheduled.after(twoHoursAgo.getTime()) && scheduled.before(twoHoursLater.getTime());
	}

	private boolean isScheduledForSameDay() {

		Date now = Calendar.getInstance().getTime();
		Date scheduled = item.getActualDateTime();

		return GeneralHelper.isSameDay(now, scheduled);
	}

	/**
	 * Fills the form from item: avatar, pill image, header colour, name, dose, status-driven
	 * buttons, scheduled text, instructions, refill line and note, then reopens the take-time
	 * layout if it was open. onActivityResult calls it again after a note is saved.
	 */
	private void setupViews() {
		try {
			DatabaseManager.getInstance().getGroupData(item.getGroup());
		} catch (SQLException e) {
			Mlog.e(tag, "setupViews()", e);
		}

		View avatarWrap = root.findViewById(R.id.take_dialog_avatar_wrap);
		// The avatar row shows only for a notification dialog opened with showUser; avatar and
		// name are filled only when the group has a user, and the default user is labelled with
		// the "me" string.
		if (isNotificationDialog && showUserLayout) {
			avatarWrap.setVisibility(View.VISIBLE);

			TextView name = (TextView) avatarWrap.findViewById(R.id.take_dialog_avatar_name);
			ImageView image = (ImageView) avatarWrap.findViewById(R.id.take_dialog_avatar);

			if (item.getGroup().getUser() != null) {
				User user = item.getGroup().getUser();
				image.setImageDrawable(UIHelper.getAvatarDrawable(user.getImageName(), getActivity()));
				if (user.isDefaultUser()) {
					name.setText(getString(R.string.label_me));
				} else {
					name.setText(user.getName());
				}
			}
		} else {
			avatarWrap.setVisibility(View.GONE);
		}
		// PILL SHAPE AND COLOR
		View pill = root.findViewById(R.id.take_dialog_pill);
		// The pill icon is drawn from the medicine's shape and colour and bounded to a 24dp square
		// converted to pixels for this screen.
		Bitmap pillBitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(), item.getGroup()
				.getMedicine().getColor(), getActivity());
		BitmapDrawable bd = new BitmapDrawable(pillBitmap);
		int size = UIHelper.getDP(getActivity(), 24);
		bd.setBounds(new Rect(0, 0, size, size));
		pill.setBackgroundDrawable(bd);

		RelativeLayout titleWrap = (RelativeLayout) root.findViewById(R.id.take_dialog_title_wrap);
		int colorValueForHeader = item.getGroup().getMedicine().getColorValueForHeader(getActivity());
		titleWrap.setBackgroundColor(colorValueForHeader);

		// PILL NAME
		TextView name = (TextView) root.findViewById(R.id.take_dialog_pillname);
		String pillName = createMedicineName(item, getActivity());
		name.setText(pillName);

		TextView dose = (TextView) root.findViewById(R.id.take_dialog_pill_dosage);
		// createMedicineDosage also hides this view when neither the item nor its group has a
		// positive dose.
		String doseString = createMedicineDosage(item, getActivity(), dose);
		dose.setText(doseString);

		// Labels are uppercased here, before the status checks below, so any label those checks
		// later set from a string resource keeps its own case.
		takeBtn.setText(takeBtn.getText().toString().toUpperCase(Locale.getDefault()));
		skipBtn.setText(skipBtn.getText().toString().toUpperCase(Locale.getDefault()));
		snoozeBtn.setText(snoozeBtn.getText().toString().toUpperCase(Locale.getDefault()));

		
		// A dose is read-only when its user is an internal not-mine relation, or when the user is
		// neither an internal relation nor the default user; only internal relations and the
		// default user may act. onResume repeats the same rule.
		boolean readOnly = item.getGroup().getUser().isInternalNotmineRelation() ? true
				: (item.getGroup().getUser().isInternalRelation() || item.getGroup().getUser().isDefaultUser()) ? false
						: true;

		TextView statusView = (TextView) root.findViewById(R.id.take_dialog_status);
		statusView.setVisibility(View.GONE); // may override

		TextView deletedStatusView = (TextView) root.findViewById(R.id.take_dialog_deleted);

		ImageView statusImage = (ImageView) root.findViewById(R.id.take_dialog_status_icon);
		statusImage.setVisibility(View.GONE); // may override

		// Read-only hides all action buttons, the edit icon and the separator, and no click
		// listeners are attached.
		if (readOnly) {
			takeBtn.setVisibility(View.GONE);
			skipBtn.setVisibility(View.GONE);
			snoozeBtn.setVisibility(View.GONE);
			editBtn.setVisibility(View.GONE);
			root.findViewById(R.id.take_dialog_separator).setVisibility(View.GONE);
		} else {
			// Status strings drive the labels: a taken dose offers untake, a dismissed one offers
			// unskip and shows a skipped note with its time, and a snoozed one shows a snoozed
			// note only outside the notification dialog.
			if ("taken".equals(item.getStatus())) {
				takeBtn.setText(R.string.btn_untake);
				takeBtn.setTextColor(getResources().getColor(R.color.sgColorSecondaryText));
				takeBtn.setCompoundDrawables(null, null, null, null);
			} else if ("dismissed".equals(item.getStatus())) {
				skipBtn.setText(R.string.btn_unskip);

				DateFormat timeFormat = UIHelper.createTimeFormat(getActivity(), "");
				String note_skipped = getString(R.string.label_taken_skipped,
						timeFormat.format(item.getActualDateTime()));
				statusView.setText(note_skipped);
				statusView.setTextColor(getResources().getColor(R.color.sgColorSkippedText));
				statusImage.setImageResource(R.drawable.ic_skip_red);
				statusView.setVisibility(View.VISIBLE);
				statusImage.setVisibility(View.VISIBLE);
			} else if ("snooze".equals(item.getStatus()) && !isNotificationDialog) {
				// This branch runs only when isNotificationDialog is false, so the label set here
				// is replaced by the reschedule label further down.
				snoozeBtn.setText(R.string.btn_skipped);

				DateFormat timeFormat = UIHelper.createTimeFormat(getActivity(), "");
				String note_snoozed = getString(R.string.label_taken_snoozed,
						timeFormat.format(item.getActualDateTime()));
				statusView.setText(note_snoozed);
				statusView.setTextColor(getResources().getColor(R.color.sgColorSecondaryText));
				statusImage.setImageResource(R.drawable.ic_snooze);
				statusView.setVisibility(View.VISIBLE);
				statusImage.setVisibility(View.VISIBLE);
			}

			takeBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onTakeBtnClicked();

				}
			});

			// A long press opens the take-time layout directly, without the same-day and two-hour
			// checks that onTakeBtnClicked makes.
			takeBtn.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showConfirmTakeLayout();
					return true;
				}
			});
			
			skipBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onSkipBtnClicked();
				}
			});
			// From the main screen the third button reschedules through a time picker; from a
			// notification it snoozes by the host's snooze length.
			if (!isNotificationDialog) {
				snoozeBtn.setText(R.string.label_reschedule);
				snoozeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onRescheduleBtnClicked();
					}

				});
			} else {
				snoozeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onSnoozeBtnClicked(getActivity());
					}

				});
			}

			editBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onEditBtnClick();
				}
			});

			// hide edit if group it is already deleted.
			boolean edit = item.getGroup().getUser().isInternalRelation() || item.getGroup().getUser().isDefaultUser();
			// In this branch readOnly is false, which needs the user to be an internal relation or
			// the default user, so edit is true here; showEdit then means the group is not deleted
			// and deleted means it is. Example: a deleted group gives showEdit false and deleted
			// true, hiding edit and all three action buttons and showing the deleted label.
			boolean showEdit = !edit || !item.getGroup().isDeleted();
			boolean deleted = edit && item.getGroup().isDeleted();

			// on old android versions show the edit only if the dialog is not from notification
			int androidVersion = Build.VERSION.SDK_INT;
			// On versions before Honeycomb the edit icon is also hidden for notification dialogs.
			if (!showEdit || deleted || (androidVersion < Build.VERSION_CODES.HONEYCOMB && isNotificationDialog)) {
				editBtn.setVisibility(View.GONE);
			}

			// Show if med is deleted
			if (deleted) {
				deletedStatusView.setVisibility(View.VISIBLE);
				takeBtn.setEnabled(false);
				snoozeBtn.setEnabled(false);
				skipBtn.setEnabled(false);
				takeBtn.setVisibility(View.GONE);
				snoozeBtn.setVisibility(View.GONE);
				skipBtn.setVisibility(View.GONE);
			}

			// notification dialog doesn't have edit button
			if (androidVersion < Build.VERSION_CODES.HONEYCOMB) {
				// On those older versions the edit icon gets the ic_edit image whenever it stays
				// visible.
				if (!isNotificationDialog && showEdit && !deleted) {
					editBtn.setImageResource(R.drawable.ic_edit);
				}
			}

			// A suspended group reuses the deleted label view with the suspended text, so that
			// wording wins if both states hold.
			if (item.getGroup().isSuspended()) {
				TextView suspended = (TextView) root.findViewById(R.id.take_dialog_deleted);
				suspended.setVisibility(View.VISIBLE);
				suspended.setText(R.string.this_medicine_is_suspended);
			}

		}

		Date now = new Date();
		boolean isTaken = "taken".equals(item.getStatus());

		boolean isPast = item.getActualDateTime().before(now);

		// True when the actual and original times fall on the same calendar day.
		boolean isONTime = GeneralHelper.isSameDay(item.getActualDateTime(), item.getOriginalDateTime());

		// The time format drops the date suffix only when the dose's actual time is today and on
		// the same day as its original time. Example: original and actual both today give just the
		// time; a dose moved here from yesterday, or any dose on another day, adds ", dd-MMM".
		String dateFormat = ", dd-MMM";
		String newFormat = dateFormat;
		if (GeneralHelper.isSameDay(now, item.getActualDateTime()) && isONTime) {
			newFormat = "";
		}
		DateFormat timeFormat = UIHelper.createTimeFormat(getActivity(), newFormat);

		TextView scheduledText = (TextView) root.findViewById(R.id.take_dialog_shceduld);

		// The scheduled line shows the original time, even when a reschedule has moved the actual
		// time.
		String label_time = getString(R.string.label_scheduled_for, timeFormat.format(item.getOriginalDateTime()));
		scheduledText.setText(Html.fromHtml(label_time));

		// A taken dose whose actual time is already past shows the taken note with a 24dp green
		// check on its left.
		if (isTaken && isPast) {
			String timeSched = timeFormat.format(item.getActualDateTime());
			String note_taken_on_time = getString(R.string.label_taken_on_time, timeSched);

			statusView.setText(Html.fromHtml("" + note_taken_on_time));
			statusView.setTextColor(getResources().getColor(R.color.sgColorTakenText));
			Drawable d = getResources().getDrawable(R.drawable.ic_check_green);

			int size24 = UIHelper.getDP(getActivity(), 24);
			d.setBounds(0, 0, size24, size24);
			statusView.setCompoundDrawables(d, null, null, null);

			statusView.setVisibility(View.VISIBLE);
		}

		TextView instr = (TextView) root.findViewById(R.id.take_dialog_instructions);
		StringBuilder instrsb = new StringBuilder();
		
		StringHelper.roundFloatIfNeeded(item.getGroup().getDose());

		// quantity
		String quantParam = item.getDoseValue() > 0 ? StringHelper.roundFloatIfNeeded(item.getDoseValue()) + " "
				+ StringHelper.getDoseString(item.getDoseType(), getActivity())
				: item.getGroup().getDose() > 0 ? StringHelper.roundFloatIfNeeded(item.getGroup().getDose()) + " "
						+ StringHelper.getDoseString(item.getGroup().getType(), getActivity()) : "";

		// quantParam above prefers the item's own dose value and unit, then the group's dose and
		// unit, else empty; a positive quantity replaces it with the bare number and no unit.
		// Example: item dose 0 and group dose 2 give the group's 2 with its unit, but a quantity
		// of 1 turns it into just 1.
		if (item.getQuantity() > 0) {
			quantParam = StringHelper.roundFloatIfNeeded(item.getQuantity());
		}

		String quant = getString(R.string.take_dose_quant, quantParam);
		instrsb.append(quant);
		// Food instructions follow after a space and free instructions after a comma; empty ones
		// are left out, and the whole text is parsed as HTML.
		String foodInstructions = StringHelper.instructions2String(item.getGroup().getFoodInstructions(),
				getActivity());
		if (!TextUtils.isEmpty(foodInstructions)) {
			instrsb.append(" ").append(foodInstructions);
		}

		if (!TextUtils.isEmpty(item.getGroup().getFreeInstructions())) {
			instrsb.append(", ").append(item.getGroup().getFreeInstructions());
		}

		String instrs = instrsb.toString();
		instr.setText(Html.fromHtml(instrs));

		TextView next = (TextView) root.findViewById(R.id.take_dialog_refill);
		// With a stock record the line shows days left until the next stock reminder and keeps its
		// inflated text if the reminder or the day count is null; a database error hides it.
		// Without stock a current pill count other than -1 is shown, and -1 hides the line.
		if (item.getGroup().getStock() != null) {
			try {
				DatabaseManager.getInstance().getGroupData(item.getGroup());
				if (item.getGroup().getStock().getNextStockReminder() != null) {
					Integer daysLeft = StringHelper.getDaysLeft(item.getGroup().getStock().getNextStockReminder(),
							getActivity());
					if (daysLeft != null) {

						if (daysLeft.intValue() < 4) {
						}

						String an_days = getString(R.string.label_days);
						String note_next_refill = getString(R.string.label_next_refill);
						next.setText(Html.fromHtml(note_next_refill + " " + daysLeft + " " + an_days));
					}
				}

			} catch (SQLException e) {
				Mlog.e(tag, "error getting group data", e);
				next.setVisibility(View.GONE);
			}
		} else {
			if (item.getGroup().getCurrentPills() != -1) {

				if (item.getGroup().getCurrentPills() < 5) {
				}

				String pills = getString(R.string.label_pills);
				String note_next_refill = getString(R.string.label_next_refill);
				next.setText(Html.fromHtml(note_next_refill + " "
						+ StringHelper.roundFloatIfNeeded(item.getGroup().getCurrentPills()) + " " + pills));
			} else {
				next.setVisibility(View.GONE);
			}

		}

		TextView note = (TextView) root.findViewById(R.id.take_dialog_note);
		// A note is shown when present and not the literal text "null"; otherwise users who may
		// edit see an add-note prompt and read-only users see nothing.
		if (!TextUtils.isEmpty(item.getNotes()) && !"null".equals(item.getNotes())) {
			note.setVisibility(View.VISIBLE);
			String string_note = getString(R.string.takedialog_note);
			note.setText(Html.fromHtml(String.format(string_note, item.getNotes())));
		} else if (!readOnly) {
			note.setVisibility(View.VISIBLE);
			note.setText(R.string.takedialog_addnote);
		} else {
			note.setVisibility(View.GONE);
		}
		// Only editable doses get the note click, which opens the add-note dialog.
		if (!readOnly) {
			note.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onAddNoteBtnClick();
				}
			});
		}

		// This comes after the buttons are wired because showConfirmTakeLayout replaces the take
		// button's listeners with its own.
		if (isSetExactTimeOpen) {
			showConfirmTakeLayout();
		}
	}

	/**
	 * Returns the medicine name, except for items flagged by isNuvaRingItem, where item type 2
	 * uses the insert title and type 3 the remove title, each wrapping the name.
	 */
	public static String createMedicineName(ScheduleItem item, Context context) {
		String pillName = item.getGroup().getMedicine().getName();
		if (item.isNuvaRingItem()) {
			switch (item.getItemType()) {
			case 2:
				pillName = context.getString(R.string.title_nuvaring_insert, item.getGroup().getMedicine().getName());
				break;
			case 3:
				pillName = context.getString(R.string.title_nuvaring_remove, item.getGroup().getMedicine().getName());
			default:
				break;
			}
		}
		return pillName;
	}

	/**
	 * Builds the dose text with the same order as the instructions line, item dose first and group
	 * dose second, and shows or hides the given view to match.
	 */
	public static String createMedicineDosage(ScheduleItem item, Context context, TextView textView) {
		String doseString = "";
		if (item.getDoseValue() > 0) {
			doseString = StringHelper.roundFloatIfNeeded(item.getDoseValue()) + " "
					+ StringHelper.getDoseString(item.getDoseType(), context);
			textView.setVisibility(View.VISIBLE);
		} else if (item.getGroup().getDose() > 0) {
			doseString = StringHelper.roundFloatIfNeeded(item.getGroup().getDose()) + " "
					+ StringHelper.getDoseString(item.getGroup().getType(), context);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		return doseString;
	}

	/**
	 * Shows a hint above the buttons for users who may act on the dose, only while the saved
	 * preference is unset and the session flag is clear. Both are set before the hint is built, so
	 * later resumes in this session, and any after the preference is saved, return early.
	 */
	@Override
	public void onResume() {

		super.onResume();
		boolean readOnly = item.getGroup().getUser().isInternalNotmineRelation() ? true
				: (item.getGroup().getUser().isInternalRelation() || item.getGroup().getUser().isDefaultUser()) ? false
						: true;

		if (!readOnly) {
			MyApplication application = (MyApplication) getActivity().getApplication();
			if (!Config.loadTakeDialogInstrPref(getActivity())
					&& !application.getSessionDisabledShowTakeDialogHint()) {
				application.setSessionDisableShowTakeDialogHint(true);
			} else {
				return;
			}

			Config.saveTakeDialogInstrPref(true, getActivity());
			hint = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.hint, null);

			// The tooltip arrow and alignment mirror for right-to-left layouts, pinning the hint
			// to the right edge normally and to the left edge in RTL.
			if (!UIHelper.isRTL()) {
				hint.setBackgroundResource(R.drawable.tooltip_arrow_down_right);
			} else {
				hint.setBackgroundResource(R.drawable.tooltip_arrow_down_left);
			}

			hint.setText(R.string.take_dialog_hint);
			hint.setTextColor(getResources().getColor(R.color.white));
			hint.setVisibility(View.INVISIBLE);
			// 170dp converted to pixels; at density 2.0 the hint is 340 pixels wide.
			int width = (int) (170 * getResources().getDisplayMetrics().density);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.take_dialog_buttons);

			if (!UIHelper.isRTL()) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}

			root.addView(hint, layoutParams);

			hint.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hint.setVisibility(View.GONE);

				}
			});

			// Fades the hint in over 800 ms after a one second delay; it turns visible when the
			// fade starts, and 4 seconds after the fade ends a Timer hides it.
			ObjectAnimator anim = ObjectAnimator.ofFloat(hint, "alpha", 0, 1);
			anim.setDuration(800);
			anim.setStartDelay(1000);
			anim.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					hint.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							// The Timer task runs off the UI thread, so the hide is posted through
							// runOnUiThread and skipped once the fragment has lost its activity.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new TimerTask() {

									@Override
									public void run() {
										if (hint != null) {
											hint.setVisibility(View.GONE);
										}

									}
								});
							}

						}
					};
					Timer timer = new Timer();
					timer.schedule(task, 4000);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});

			anim.start();

		}
	}

	/**
	 * Opens a time picker seeded with the dose's actual hour and minute, in 24-hour mode unless
	 * the AM/PM preference is set.
	 */
	protected void onRescheduleBtnClicked() {
		OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
				// if it was reschedule of existing time - update the time,
				// kept the same day
				Calendar cal = Calendar.getInstance();
				// Only hour and minute change; the date of the actual time is kept. Example: a
				// dose at 08:00 moved to 14:30 stays on the same day at 14:30, gets status snooze
				// and loses its notes.
				cal.setTime(item.getActualDateTime());

				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minuteOfHour);

				item.setStatus("snooze");
				item.setActualDateTime(cal.getTime());
				item.setNotes("");

				// must set already rendered to true
				item.setRendered(true);
				item.setAlarmSet(true);
				item.setTimeModified(true);

				// The item is written to the database before the service hears of it; the intent
				// carries the id, the new alarm time in milliseconds and the item itself.
				DatabaseManager.getInstance().updateSchedule(item);

				// starting the service to operate with notifications
				Intent intent = new Intent(getActivity(), AlarmService.class);
				intent.putExtra("handledAlarmId", item.getId());
				intent.setAction("reschedule");
				intent.putExtra("alarm_time", item.getActualDateTime().getTime());
				intent.putExtra("item", item);
				getActivity().startService(intent);

				// mListener must be set here, which holds while the fragment is attached.
				mListener.onPillReschduled(TakeDialogFragment.this);
			}

		};
		Calendar cal = Calendar.getInstance();
		cal.setTime(item.getActualDateTime());

		TimePickerDialog dialog = new TimePickerDialog(getActivity(), onTimeSetListener,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				Config.loadAMPMPref(getActivity()) ? false : true);
		dialog.setTitle(getString(R.string.title_timedialog));
		dialog.show();

	}

	/**
	 * Asks the host for the snooze length in minutes, sends it with the snooze action, then
	 * records analytics and notifies the host through clickSnooze.
	 */
	protected void onSnoozeBtnClicked(Context activity) {
		int timeToSnoozeMin = mListener.getSnoozeTimeMin();
		Intent service = new Intent(activity, AlarmService.class);
		service.putExtra("handledAlarmId", item.getId());
		service.putExtra("alarm_snooze_min", timeToSnoozeMin);

		service.setAction("snooze");
		activity.startService(service);
		clickSnooze();
	}

	protected void onSkipBtnClicked() {
		// Works as a toggle: a dose not yet dismissed is recorded in analytics and sent as
		// dismiss, while a dismissed one is sent back as pending with no analytics; both paths end
		// in clickSkip.
		if (!item.getStatus().equals("dismissed")) {
			// analytics
			AloomaWrapper alooma = new AloomaWrapper();
			// The tracking source comes from the host activity type; other hosts send no event to
			// this tracker.
			if (getActivity() instanceof MainActivity) {
				alooma.trackEvent("skip", "main screen");
			} else if (getActivity() instanceof NewAlarmActivity) {
				alooma.trackEvent("skip", "reminder");
			}

			// recording to liftoff when skip button pressed
			LiftOffWrapper liftOff = new LiftOffWrapper(getActivity().getApplicationContext());

			// Record an event
			liftOff.recordEvent("medaction-skip");

			// facebook
			FacebookWrapper facebookWrapper = new FacebookWrapper(getActivity().getApplicationContext());
			facebookWrapper.logEvent("medaction-skip");

			// uninstall
			UninstallIoWrapper ui = new UninstallIoWrapper(getActivity().getApplicationContext());
			ui.addProperty("action type", "skip");
			ui.addProperty("user days in app",
					String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(getActivity().getApplicationContext())));
			ui.trackEvent("pill action");

			// send update
			Intent service = new Intent(getActivity(), AlarmService.class);
			service.putExtra("handledAlarmId", item.getId());
			service.setAction("dismiss");
			getActivity().startService(service);
		} else {
			// it is already dismissed? set it pending
			Intent service = new Intent(getActivity(), AlarmService.class);
			service.putExtra("handledAlarmId", item.getId());
			service.setAction("pending");
			getActivity().startService(service);
		}

		clickSkip();
	}

	protected void onTakeBtnClicked() {
		// An empty or null status makes the click do nothing.
		if (!TextUtils.isEmpty(item.getStatus())) {

			if (!item.getStatus().equals("taken")) {
				// analytics
				AloomaWrapper alooma = new AloomaWrapper();
				if (getActivity() instanceof MainActivity) {
					alooma.trackEvent("take", "main screen");
				} else if (getActivity() instanceof NewAlarmActivity) {
					alooma.trackEvent("take", "reminder");
				}

				// recording to liftoff when taken button pressed
				LiftOffWrapper liftOff = new LiftOffWrapper(getActivity().getApplicationContext());

				// Record an event
				liftOff.recordEvent("medaction-take");

				// facebook
				FacebookWrapper facebookWrapper = new FacebookWrapper(getActivity().getApplicationContext());
				facebookWrapper.logEvent("medaction-take");

				// uninstall
				UninstallIoWrapper ui = new UninstallIoWrapper(getActivity().getApplicationContext());
				ui.addProperty("action type", "take");
				ui.addProperty("user days in app",
						String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(getActivity()
								.getApplicationContext())));
				ui.trackEvent("pill action");

				// Taking directly needs the dose to be today and inside the two-hour window;
				// otherwise the take-time layout opens so the user picks when it was taken.
				// Example: at 10:00 a dose due at 09:00 today is taken at once with the current
				// time, while one due at 13:00 today or at 09:00 yesterday opens the layout.
				boolean confirmTake = !isScheduledForSameDay() || !isScheduledCloseToNow();
				if (confirmTake) {
					showConfirmTakeLayout();
				} else {
					takeThePill();
					clickTake();
				}
			} else { // click on already taken - organize undo

				Mlog.d(tag, "undo take pill");
				// Tapping a taken dose sends it back to pending and still calls clickTake, so the
				// host hears onPillTaken in both directions.
				Intent service = new Intent(getActivity(), AlarmService.class);
				service.putExtra("handledAlarmId", item.getId());
				service.setAction("pending");
				getActivity().startService(service);
				clickTake();
			}
		}
	}

	final void onEditBtnClick() {

		// The details activity is started for result from the host activity, so its result goes to
		// the activity rather than this fragment, and this dialog is dismissed right after.
		Intent i = new Intent(getActivity(), MedDetailsActivity.class);
		i.putExtra("group", item.getGroup());
		getActivity().startActivityForResult(i, DefaultActivitySideDrawer.REQUEST_MED_INFO);
		dismiss();
	}

	final void onDeleteBtnClick() {
		// The confirm dialog targets this fragment with DELETE_DOSE; its answer arrives in
		// onActivityResult.
		ConfirmDeleteFragment frag = new ConfirmDeleteFragment();
		frag.setTargetFragment(this, DELETE_DOSE);
		frag.show(getFragmentManager(), "delete");
	}

	/**
	 * Codes shared with the child dialogs; onActivityResult picks its branch by resultCode, so a
	 * child must report ADD_NOTE or DELETE_DOSE as its result code.
	 */
	public static final int ADD_NOTE = 1;

	public static final int DELETE_DOSE = 2;

	final void onAddNoteBtnClick() {
		AddNoteFragmentDialog addNoteDialog = AddNoteFragmentDialog.newInstance(item.getNotes());
		addNoteDialog.setTargetFragment(this, ADD_NOTE);
		addNoteDialog.show(getFragmentManager(), "addnote");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case ADD_NOTE:
			// Saves the new note, redraws the form, then sends the updated item to the service
			// with the setMetaData action; data must not be null here.
			String notes = data.getStringExtra("notes");
			item.setNotes(notes);
			DatabaseManager.getInstance().updateSchedule(item);
			setupViews();
			Mlog.d("onActivityResult", "item back from add note: " + item.getNotes());

			// starting the service to operate with notifications
			Intent intent = new Intent(getActivity(), AlarmService.class);
			intent.putExtra("item", item);
			intent.setAction("setMetaData");
			getActivity().startService(intent);
			break;

		case DELETE_DOSE:
			// recording to liftoff when the dose is deleted
			LiftOffWrapper liftOff = new LiftOffWrapper(getActivity().getApplicationContext());

			// Record an event
			liftOff.recordEvent("medaction-delete");

			// facebook
			FacebookWrapper facebookWrapper = new FacebookWrapper(getActivity().getApplicationContext());
			facebookWrapper.logEvent("medaction-delete");

			// uninstall
			UninstallIoWrapper ui = new UninstallIoWrapper(getActivity().getApplicationContext());
			ui.addProperty("action type", "delete");
			ui.addProperty("user days in app",
					String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(getActivity().getApplicationContext())));
			ui.trackEvent("pill action");

			// from dialog do it
			Intent service = new Intent(getActivity(), AlarmService.class);
			// The delete is sent to the service and the host is told through mListener, which must
			// be attached.
			service.putExtra("handledAlarmId", item.getId());
			service.setAction("delete");
			getActivity().startService(service);
			mListener.onPillDeleted(TakeDialogFragment.this);

		default:
			break;
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnPillNotificationAction; otherwise attaching
			// throws a ClassCastException naming the activity.
			mListener = (OnPillNotificationAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPillNotificationAction");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the callbacks that check for null, clickTake, clickSkip and clickSnooze, stop
		// notifying a detached host.
		mListener = null;
	}

	/**
	 * Notifies the host, then marks that a medicine was taken; the first-medicine events fire only
	 * while that flag was still unset.
	 */
	public void clickTake() {
		if (mListener != null) {
			mListener.onPillTaken(this);
		}

		
				// count the first taken medicine
				if (!Config.isMedTakenOnce(getActivity())) {
					AnalyticsHelper.sendGA("App usage", "First medicine", "take");
					Apptimize.metricAchieved("First medicine - take");
				}

		Config.setMedTakenOnce(true, getActivity());

		// also, register that medication was taken.
		AloomaWrapper alooma = new AloomaWrapper();
		boolean medtakenonceProperty = true;
		alooma.addSuperPropertyOnce("med taken once", medtakenonceProperty);
		alooma.registerSuperPropertiesOnce();
	}
	
	
	
	public void clickSkip() {
		if (mListener != null) {
			mListener.onPillSkipped(this);
		}
	}

	/**
	 * Records the snooze in analytics before notifying the host; these steps need an attached
	 * activity.
	 */
	public void clickSnooze() {
		// recording to liftoff when snooze button pressed
		LiftOffWrapper liftOff = new LiftOffWrapper(getActivity().getApplicationContext());

		// Record an event
		liftOff.recordEvent("medaction-snooze");

		// facebook
		FacebookWrapper facebookWrapper = new FacebookWrapper(getActivity().getApplicationContext());
		facebookWrapper.logEvent("medaction-snooze");

		// uninstall
		UninstallIoWrapper ui = new UninstallIoWrapper(getActivity().getApplicationContext());
		ui.addProperty("action type", "snooze");
		ui.addProperty("user days in app",
				String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(getActivity().getApplicationContext())));
		ui.trackEvent("pill action");

		if (mListener != null) {
			mListener.onPillSnoozed(this);
		}
	}

	/**
	 * Host callbacks for each dose action; getSnoozeTimeMin supplies the snooze length that
	 * onSnoozeBtnClicked sends.
	 */
	public static interface OnPillNotificationAction {
		public void onPillTaken(TakeDialogFragment frag);

		public void onPillSkipped(TakeDialogFragment frag);

		public void onPillSnoozed(TakeDialogFragment frag);

		public int getSnoozeTimeMin();

		public void onPillDeleted(TakeDialogFragment frag);

		/**
		 * onPillReschduled called after rescheduled button clicked. Controller
		 * can change the calendar of the same day, and pass the same item back,
		 * meaning it was moved to the next day.
		 * 
		 * @param frag
		 */
		public void onPillReschduled(TakeDialogFragment frag);
	}

	/**
	 * Swaps the normal form for the take-time layout, which offers on time, now, or an exact time
	 * and day, and rewires the take button to take the dose at the chosen time.
	 */
	final void showConfirmTakeLayout() {
		isSetExactTimeOpen = true;

		Calendar cr = Calendar.getInstance();

		Date now = cr.getTime();
		Date scheduled = item.getActualDateTime();

		boolean isScheduledCloseToNow = isScheduledCloseToNow();
		boolean isScheduledForSameDay = isScheduledForSameDay();

		boolean isFuture = isScheduledForSameDay ? false : item.getActualDateTime().after(cr.getTime());

		final Date ontimeDate = item.getActualDateTime();
		// takeTime starts at now; the picker and day spinner listeners overwrite its hour, minute
		// and date, and the take button applies it to the item.
		final Calendar takeTime = Calendar.getInstance();

		this.isTimePickerUsed = true;

		final DateFormat timeFormat = UIHelper.createTimeFormat(getActivity(), null);

		View hoursLayout = LayoutInflater.from(getActivity()).inflate(R.layout.take_dialog_set_hours, null);

		final ViewGroup content = (ViewGroup) root.findViewById(R.id.take_dialog_content);
		final View normalLayout = root.findViewById(R.id.take_dialog_normal_layout);
		// The new click restores the normal layout first, then stores takeTime as the actual time
		// and takes the pill; isTimePickerUsed was set just above, so that step runs for each
		// click made from this layout.
		takeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				restoreNormalLayout();

				if (isTimePickerUsed) {
					item.setActualDateTime(takeTime.getTime());
					takeThePill();
				}

				clickTake();
			}
		});

		// Removing the long press stops the layout from being opened a second time on top of
		// itself.
		takeBtn.setOnLongClickListener(null);
		
		
		
		final boolean isSameDay = GeneralHelper.isSameDay(now, item.getActualDateTime());
		final TimePicker tp = (TimePicker) hoursLayout.findViewById(R.id.take_dialog_hours_timepicker);
		tp.setIs24HourView(!Config.loadAMPMPref(getActivity()));
		// The picker starts at the dose's actual hour and minute; the change listener is attached
		// afterwards, so these seed values cannot reach takeTime.
		tp.setCurrentHour(item.getActualDateTime().getHours());
		tp.setCurrentMinute(item.getActualDateTime().getMinutes());

		tp.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				takeTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				takeTime.set(Calendar.MINUTE, minute);
			}
		});

		final Spinner daySpinner = (Spinner) hoursLayout.findViewById(R.id.take_dialog_hours_dayspinner);

		// The day spinner stays hidden until the exact-time entry is chosen.
		daySpinner.setVisibility(View.GONE);

		List<String> days = new ArrayList<String>();
		days.add(getActivity().getString(R.string.label_yestedray));
		days.add(getActivity().getString(R.string.label_today));
		daySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.take_dialog_day_spinner, days));

		// Initial day: today for a same-day dose, yesterday for one on an earlier day, and today
		// for one on a later day with the picker moved to now, as the spinner offers only
		// yesterday and today.
		if (isSameDay) {
			daySpinner.setSelection(1);
		} else if (item.getActualDateTime().before(cr.getTime())) {
			daySpinner.setSelection(0);
		} else if (item.getActualDateTime().after(cr.getTime())) {
			daySpinner.setSelection(1);
			tp.setCurrentHour(cr.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cr.get(Calendar.MINUTE));
		}

		daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is yesterday, position 1 is today
				Calendar day = Calendar.getInstance();
				// Yesterday moves takeTime's date back one day from today, while its hour and
				// minute stay as set.
				if (position == 0) {
					day.add(Calendar.DAY_OF_MONTH, -1);
				}
				takeTime.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// SPINNER - CHOOSE CURRENT OR ONTIME
		final TextView onTime = (TextView) hoursLayout.findViewById(R.id.take_dialog_hours_ontime_title);
		onTime.setVisibility(View.VISIBLE);

		final Spinner whichTimeSpinner = (Spinner) hoursLayout.findViewById(R.id.take_dialog_hours_ontime_spinner);

		// values holds the labels and valuesids the matching action ids, 0 on time, 1 now, 2 exact
		// time, kept in step so positions still map to the right action after an entry is removed.
		final List<String> values = new ArrayList<String>();
		final List<Integer> valuesids = new ArrayList<Integer>();
		String ontimestr = getString(R.string.button_ontime);

		values.add(ontimestr + " (" + timeFormat.format(item.getActualDateTime()) + ")");
		valuesids.add(0);
		String nowstr = getString(R.string.button_now);
		values.add(nowstr + " (" + timeFormat.format(cr.getTime()) + ")");
		valuesids.add(1);

		String exactTimeStr = getString(R.string.title_pickexacttime);
		values.add(exactTimeStr);
		valuesids.add(2);

		whichTimeSpinner.setAdapter(new SimpleSpinnerTextAdapterTwoViews(getActivity(), values));

		// For a dose still ahead of now the on-time entry is dropped; the lists then read now and
		// exact time with ids 1 and 2, so position 0 maps to id 1.
		if (item.getActualDateTime().after(cr.getTime())) {
			values.remove(0);
			valuesids.remove(0);

			whichTimeSpinner.setSelection(0);
		}

		whichTimeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The id comes from valuesids, not the raw position, which keeps choices right
				// when the first entry was removed.
				int valueid = valuesids.get(position);

				switch (valueid) {
				case 0: // set the time back to ontime
					tp.setCurrentHour(ontimeDate.getHours());
					tp.setCurrentMinute(ontimeDate.getMinutes());
					// On-time puts the day spinner on yesterday (0) for a dose on another day,
					// which here is always in the past, and on today (1) otherwise.
					daySpinner.setSelection(isSameDay ? 1 : 0);

					break;

				case 1: // set the time to current
					// Now means cr, captured when the layout opened, not the moment of this
					// selection.
					tp.setCurrentHour(cr.get(Calendar.HOUR_OF_DAY));
					tp.setCurrentMinute(cr.get(Calendar.MINUTE));
					daySpinner.setSelection(1);
					break;

				case 2: // change the layout to timepicker
					// Exact time hides the scheduled line, this spinner and its title, and reveals
					// the day spinner and the picker.
					TextView scheduled = (TextView) root.findViewById(R.id.take_dialog_shceduld);
					scheduled.setVisibility(View.GONE);
					whichTimeSpinner.setVisibility(View.GONE);
					onTime.setVisibility(View.GONE);
					daySpinner.setVisibility(View.VISIBLE);
					tp.setVisibility(View.VISIBLE);

					break;
				default:
					break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		TextView orTake = (TextView) hoursLayout.findViewById(R.id.take_dialog_hours_shceduled);

		// The header names the scheduled time; for another day it adds tomorrow or yesterday when
		// the gap is within one day, and otherwise shows the date.
		if (isSameDay) {
			String label_for_taken_at = getString(R.string.label_scheduled_for, timeFormat.format(scheduled));
			orTake.setText(Html.fromHtml(label_for_taken_at));
		} else { // time is different

			StringBuilder sb = new StringBuilder();

			// 86,400,000 ms as a float, so the division gives fractional days. Example: a dose 20
			// hours ahead gives about 0.83 and reads tomorrow; one 30 hours back gives -1.25 and
			// shows its date instead.
			final float MSECS_IN_DAY = 1000 * 60 * 60 * 24f;
			float daysDiff = (scheduled.getTime() - cr.getTimeInMillis()) / MSECS_IN_DAY;
			if (daysDiff > 0.0f && daysDiff <= 1.f) {
				String label_for_taken_at = getString(R.string.label_scheduled_for, timeFormat.format(scheduled));

				sb.append(label_for_taken_at);
				String tomorrow = getString(R.string.label_tomorrow);

				sb.append(", ").append(tomorrow);

			} else if (daysDiff < 0.0f && daysDiff >= -1.f) {
				String label_for_taken_at = getString(R.string.label_scheduled_for, timeFormat.format(scheduled));

				sb.append(label_for_taken_at);
				String yestedray = getString(R.string.label_yestedray);

				sb.append(", ").append(yestedray);

			} else {
				SimpleDateFormat df = UIHelper.createTimeFormat(getActivity(), ", dd-MMM");
				String label_for_taken_at = getString(R.string.label_scheduled_for, df.format(scheduled));
				sb.append(label_for_taken_at);
			}

			String takenformated = sb.toString();
			orTake.setText(Html.fromHtml(takenformated));
		}

		// The picker stays visible only for a same-day dose inside the two-hour window; otherwise
		// it appears only after exact time is chosen.
		if (!isScheduledCloseToNow && isScheduledForSameDay) {
			tp.setVisibility(View.GONE);
		} else if (!isScheduledForSameDay) {
			tp.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// hide normal
		normalLayout.setVisibility(View.GONE);
		// The take-time layout is added to the content area at full width and wrapped height,
		// replacing the hidden normal layout.
		content.addView(hoursLayout, llp);
	}

	/**
	 * Animates from the take-time layout back to the normal form over 300 ms; only when the
	 * animation ends is the normal layout shown, the take-time views removed and
	 * isSetExactTimeOpen cleared.
	 */
	private void restoreNormalLayout() {

		// RESTORE THE HEIGHT OR IT DISAPPEAR
		final ViewGroup.LayoutParams lp = root.getLayoutParams();
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		final View hoursLayout = root.findViewById(R.id.ntf_hours_root);
		final View normalLayout = root.findViewById(R.id.take_dialog_normal_layout);
		final ViewGroup content = (ViewGroup) root.findViewById(R.id.take_dialog_content);

		AnimatorSet sets = new AnimatorSet();
		// The take-time layout slides up by its own height while the normal layout slides from its
		// bottom offset back to zero; the view looked up by ntf_hours_root must exist, as its
		// height is read at once.
		ObjectAnimator slideHours = ObjectAnimator.ofFloat(hoursLayout, "translationY", 0, -hoursLayout.getHeight());
		ObjectAnimator slideNormal = ObjectAnimator.ofFloat(normalLayout, "translationY", normalLayout.getBottom(), 0);

		sets.playTogether(slideHours, slideNormal);
		sets.setDuration(300);
		sets.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				normalLayout.setVisibility(View.VISIBLE);
				hoursLayout.setVisibility(View.GONE);
				content.removeView(hoursLayout);
				isSetExactTimeOpen = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		sets.start();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Mlog.d(tag, "create dialog");
		// Marks dialog use before the view is built and removes the title bar.
		isDialogMode = true;
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.take_dialog);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (isDialogMode && getDialog() != null) {
			int width = (int) getResources().getDimension(R.dimen.takedialog_dialog_width);
			// A positive width dimension fixes the dialog's width with wrapped height; otherwise
			// the window keeps its default size.
			if (width > 0) {
				getDialog().getWindow().setLayout(width,
						WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}

	}

	/**
	 * Sends the take action with the take time in milliseconds: before the take-time layout has
	 * been used the dose is stamped with the current time, afterwards the item's actual time, set
	 * by that layout, is sent.
	 */
	final void takeThePill() {
		Intent service = new Intent(getActivity(), AlarmService.class);
		service.putExtra("handledAlarmId", item.getId());
		service.setAction("take");

		if (!isTimePickerUsed) {
			item.setActualDateTime(new Date());
		}

		service.putExtra("take_time_ms", item.getActualDateTime().getTime());
		getActivity().startService(service);
	}

	/**
	 * Lets the host read the dose, including changes made here, when it handles a callback.
	 */
	public ScheduleItem getItem() {
		return item;
	}
}
