/*
 * Shows the protocol changes waiting for the user's answer, one action at a time, and forwards
 * each accept or decline to AlarmService as an intent. The action list comes from one of three
 * places: the saved instance state, a single start-treatment action built from the launch intent,
 * or a ProtocolSyncEvent posted after startSync runs ProtocolSyncService. Index 0 of userActions
 * is always the action on screen; handleNexAction removes it and either lays out the next one or
 * finishes. Declines go through ConfirmDeclineDialog, which posts a typed event on the Otto bus;
 * the @Subscribe handlers receive it only between onResume and onPause. For rheumatology users,
 * groups and appointments are split at the protocol's original treatment start day.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.dataobjects.ApiAppointment;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.GroupStatus;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ProtocolSyncEvent;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.service.ProtocolSyncService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.zallavia.jsonobjects.ProtocolUserActon;
import com.zallavia.jsonobjects.ProtocolUserActon.TYPE;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class ProtocolReviewActivity extends FragmentActivity {

	public static final String tag = "protocol.review";
	

	/**
	 * Holds the please-wait dialog made by showProgress; hideProgress sets it back to null when it
	 * dismisses a showing dialog.
	 */
	private ProgressDialog progressDialog;

	private Button acceptBtn;
	private Button declineBtn;

	/**
	 * Request code for GroupReviewActivity; onActivityResult acts only on results carrying this
	 * code.
	 */
	public final static int LAUNCH_REVIEW_GROUP = 1;
	
	// list of user actions received in the activation bundle
	private List<ProtocolUserActon> userActions;
	
	/**
	 * Set only in the start-treatment launch path when the original start day is still ahead;
	 * setupUiForStartTreatment then leaves both buttons disabled.
	 */
	private boolean disableActionButtons;
	

	/**
	 * Picks the source of the actions. A restored list is laid out at once. A launch intent with a
	 * protocol id builds one action. Otherwise userActions stays null and onResume starts a sync.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol_review);

		acceptBtn = (Button) findViewById(R.id.protocol_review_btn_accept);
		declineBtn = (Button) findViewById(R.id.protocol_review_btn_decline);

		// Disable buttons until the protocol is synced and populated
		acceptBtn.setEnabled(false);
		declineBtn.setEnabled(false);
		// The scroll view and button bar stay invisible until setupUiForFirstAction has an action
		// to show.
		hideUiElements();
		
		// Hide the treatment infobox until treatment populated
		ViewGroup infoBox = (ViewGroup) findViewById(R.id.protocol_review_general_root);
		infoBox.setVisibility(View.GONE);
		
		// If there's a saved state - restore the userActions to prevent network call after orientation change
		if (savedInstanceState != null) {
			// Restoring the list avoids a new sync. onResume lays the same action out again
			// because userActions is now non-null.
			if (savedInstanceState.containsKey("userActions")) {
				userActions = (List<ProtocolUserActon>) savedInstanceState.getSerializable("userActions");
				setupUiForFirstAction();
			}
			else {
				// True when a progress dialog was showing at save time, meaning a sync was still
				// running.
				if (savedInstanceState.getBoolean("restoreProgress", false)) {
					showProgress();
				}
			}
			
		}
		else if (getIntent().hasExtra("startTreatmentProtocolId")) {
			// Construct a userAction from the protocol and start the start-treatment flow
			int protocolId = getIntent().getIntExtra("startTreatmentProtocolId", -1);
			// The protocol is read from the local database by its server id; the extra's presence
			// was checked just above.
			Protocol protocol = DatabaseManager.getInstance().getProtocolByServerId(protocolId);
			
			// Set the start treatment date
			Date now = (Date)getIntent().getSerializableExtra("RHEUMA_CUSTOM_START_DATE");
			// The custom start date passed by the caller wins; without it the actual start date
			// becomes the moment of launch.
			if (now == null)
				now = new Date();
			
			// set actual treatment start date
			protocol.setTreatmentStartDateActual(now);

			// If the current date is before the original start treatment date AND that date is not today then the patient attempts
			// to start treatment prematurely: the action buttons get disabled
			Date today = new Date();
			// Example: the original start is next day at 08:00. Today is before it and not the
			// same day, so the buttons get disabled. If the original start is later today, the
			// same-day test keeps the buttons usable.
			if (today.before(protocol.getTreatmentStartDateOriginal()) && !GeneralHelper.isSameDay(protocol.getTreatmentStartDateOriginal(), today)) {
				disableActionButtons = true;
			}
			
			// Construct the ProtocolUserAction
			ProtocolUserActon  userAction = new ProtocolUserActon();
			userAction.setActionType(TYPE.RHEUMATOLOGY_ACTIVATE);
			userAction.setProtocol(protocol);
			
			// A one-item list, so onResume sees a non-null list and skips the sync.
			userActions = new ArrayList<ProtocolUserActon>();
			userActions.add(userAction);
			
		}
	}
	
	/**
	 * Sets up the UI for the first pending user action.
	 */
	private void setupUiForFirstAction() {
		// Requires a non-empty list. onActivityResult also assumes the action being edited is at
		// index 0.
		ProtocolUserActon action = userActions.get(0);
		
		showUiElements();
		// Must run before the switch, because the setup methods branch on isRheumatology and
		// isPreTreatment, which are set here.
		checkRheumatologyProtocolStatus(action);
		
		// No default branch: any other action type shows the views without rebinding the buttons.
		switch (action.getActionType()) {
			case DELETE:
				setupUiForDeleteProtocol(action);
				break;
				
			case NEW: 
				setupUiForNewProtocol(action);
				break;
				
			case UPDATE: 
				setupUiForUpdateProtocol(action);
				break;
			
			case RHEUMATOLOGY_ACTIVATE:
				setupUiForStartTreatment(action);
				break;
			
		}	
		
	}
	
	/**
	 * For rheumatology users, marks the action as pre-treatment when the original treatment start date
	 * is still in the future. Otherwise the actual treatment start date is set to now.
	 */
	private void checkRheumatologyProtocolStatus(ProtocolUserActon action) {
		// Only rheumatology users get the flag and the pre-treatment split; for everyone else both
		// flags stay as the action carries them.
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		if (defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			action.setRheumatology(true);
			Date now = new Date();
			boolean isTodayIsTreatmentDay = GeneralHelper.isSameDay(now, action.getProtocol().getTreatmentStartDateOriginal());
			boolean isMissedTreatmentStartDay = action.getProtocol().getTreatmentStartDateOriginal().before(now);
			// Pre-treatment only when the original start falls on a later day. Example: original
			// yesterday gives missed=true, so false. Original today at any hour gives
			// same-day=true, so false. Original on the next day leaves both tests false, so true.
			boolean preTreatment = !isTodayIsTreatmentDay && !isMissedTreatmentStartDay; 
			action.setPreTreatment(preTreatment);
			
			// treatment has started (today or earlier): the actual treatment date becomes now,
			// unless a custom start date was passed in the intent
			if (action.isPreTreatment() == false && getIntent().getSerializableExtra("RHEUMA_CUSTOM_START_DATE") == null)
				action.getProtocol().setTreatmentStartDateActual(now);
		}
	}

	/**
	 * New protocol is received from the sync. Activating it.
	 */
	@SuppressWarnings("deprecation")
	private void setupUiForNewProtocol(final ProtocolUserActon action) {

		// For a rheumatology pre-treatment action, the treatment groups are marked DELETED and
		// only appointments before the start day are kept. After the start day, the pre-treatment
		// groups are hidden instead and appointments from the start day on are kept. Other users
		// see everything.
		Protocol protocol = action.getProtocol();
		getActionBar().setTitle(R.string.review_protocol_title_new);
		List<ApiAppointment> appoints;
		
		if (action.isRheumatology()) {
			if (action.isPreTreatment()) {
				deactivateRheumatologyStartTreatmentGroups(protocol.getGroups(), protocol);
				appoints = getAppointmentsBeforeDate(protocol.getAppointments(), protocol.getTreatmentStartDateOriginal());
				populateTreatmentInfoFirstTime(protocol);
			}
			else {
				deactivateRheumatologyPreTreatmentGroups(protocol.getGroups(), protocol);
				appoints = getAppointmentsAfterDate(protocol.getAppointments(), protocol.getTreatmentStartDateOriginal());
				populateTreatmentInfoOnActivation(protocol, protocol.getTreatmentStartDateOriginal());
			}
		}
		else {
			appoints = protocol.getAppointments();
		}
		
		populateUiWithGroups(protocol);
		populateUiWithAppointments(appoints);
		
		// Buttons are enabled only after the groups and appointments are laid out.
		acceptBtn.setEnabled(true);
		declineBtn.setEnabled(true);
		// The service intent is sent before handleNexAction removes the action from the list.
		acceptBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onNewProtocolAccepted(action);
				handleNexAction(action);
			}
		});

		declineBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining does not advance; the confirmation dialog posts
				// ConfirmDeclineNewEvent, and onNewProtocolDeclined handles it.
				confirmNewProtocolDecline(action);
			}
		});
	}

	/**
	 * Populate UI with groups and appointments from the updated protocol
	 */
	@SuppressWarnings("deprecation")
	private void setupUiForUpdateProtocol(final ProtocolUserActon action) {

		// Uses the same rheumatology split as a new protocol; only the title, the service actions
		// and the decline confirmation text differ.
		Protocol protocol = action.getProtocol();
		getActionBar().setTitle(R.string.review_protocol_title_update);

		List<ApiAppointment> appoints;
		if (action.isRheumatology()) {
			if (action.isPreTreatment()) {
				deactivateRheumatologyStartTreatmentGroups(protocol.getGroups(), protocol);
				appoints = getAppointmentsBeforeDate(protocol.getAppointments(), protocol.getTreatmentStartDateOriginal());	
				populateTreatmentInfoFirstTime(protocol);
			}
			else {
				deactivateRheumatologyPreTreatmentGroups(protocol.getGroups(), protocol);
				appoints = getAppointmentsAfterDate(protocol.getAppointments(), protocol.getTreatmentStartDateOriginal());
				populateTreatmentInfoOnActivation(protocol, protocol.getTreatmentStartDateOriginal());
			}
		}
		else {
			appoints = protocol.getAppointments();
		}
		
		populateUiWithGroups(protocol);
		populateUiWithAppointments(appoints);
		
		acceptBtn.setEnabled(true);
		declineBtn.setEnabled(true);
		acceptBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The effective date is the moment of the tap, not the moment the screen was
				// built.
				onUpdateProtocolAccepted(action, new Date());
				handleNexAction(action);
			}
		});

		declineBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmUpdateProtocolDecline(action);
			}
		});
	}

	/**
	 * Display elements of deleted protocol
	 */
	private void setupUiForDeleteProtocol(final ProtocolUserActon action) {

		// A deleted protocol is shown whole, with no rheumatology split and no treatment info
		// text.
		Protocol protocol = action.getProtocol();
		getActionBar().setTitle(R.string.review_protocol_title_delete);
		
		// Hide the treatment info box
		ViewGroup infoBox = (ViewGroup) findViewById(R.id.protocol_review_general_root);
		infoBox.setVisibility(View.GONE);
		
		populateUiWithGroups(protocol);
		populateUiWithAppointments(protocol.getAppointments());
		
		acceptBtn.setEnabled(true);
		declineBtn.setEnabled(true);
		acceptBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDeleteProtocolAccepted(action);
				handleNexAction(action);
			}
		});

		declineBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDeleteProtocolDecline(action);
			}
		});
	}
	
	/**
	 * Always shows the post-start view: pre-treatment groups are hidden and appointments from the
	 * original start day on are listed.
	 */
	@SuppressWarnings("deprecation")
	private void setupUiForStartTreatment(final ProtocolUserActon action) {

		Protocol protocol = action.getProtocol();
		getActionBar().setTitle(R.string.review_protocol_title_start_treatment);
		
		populateTreatmentInfoOnActivation(protocol, protocol.getTreatmentStartDateOriginal());

		deactivateRheumatologyPreTreatmentGroups(action.getProtocol().getGroups(), action.getProtocol());
		populateUiWithGroups(protocol);
		populateUiWithAppointments(getAppointmentsAfterDate(protocol.getAppointments(), protocol.getTreatmentStartDateOriginal()));
		
		// The Later button only moves to the next action and sends nothing to the service.
		if (!disableActionButtons) {
			acceptBtn.setEnabled(true);
			acceptBtn.setText(R.string.btn_start_treatment);
			
			declineBtn.setEnabled(true);
			declineBtn.setText(R.string.btn_later);
			
			acceptBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onTreatmentStart(action);
					handleNexAction(action);
				}
			});
			declineBtn.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					handleNexAction(action);
				}
			});
		}
		else {
			// Disabled buttons keep the labels and listeners they had before.
			acceptBtn.setEnabled(false);
			declineBtn.setEnabled(false);
		}
	}

	
	/**
	 * Shows the original start date in the device's short date format inside the pre-treatment
	 * text. Non-rheumatology users get the box hidden.
	 */
	private void populateTreatmentInfoFirstTime (Protocol protocol) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		ViewGroup infoBox = (ViewGroup) findViewById(R.id.protocol_review_general_root);
		if (defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			String preTreatmentDate = dateFormat.format(protocol.getTreatmentStartDateOriginal());
			TextView helpText = (TextView) infoBox.findViewById(R.id.protocol_review_general_text);
			helpText.setText(getString(R.string.protocol_review_info_pre_treatment, preTreatmentDate));
			infoBox.setVisibility(View.VISIBLE);
		}
		else {
			infoBox.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Uses the "today" text when treatmentDate falls on the current calendar day. Otherwise it
	 * uses the "different date" text with that date formatted.
	 */
	private void populateTreatmentInfoOnActivation(Protocol protocol, Date treatmentDate) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		ViewGroup infoBox = (ViewGroup) findViewById(R.id.protocol_review_general_root);
		if (defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			String infoTxt;
			if (GeneralHelper.isSameDay(treatmentDate, new Date())) {
				infoTxt = getString(R.string.protocol_review_info_activate_treatment_today);
			}
			else {
				String preTreatmentDate = dateFormat.format(treatmentDate);
				infoTxt = getString(R.string.protocol_review_info_activate_treatment_diffdate, preTreatmentDate);
			}
			
			TextView helpText = (TextView) infoBox.findViewById(R.id.protocol_review_general_text);
			helpText.setText(infoTxt);
			infoBox.setVisibility(View.VISIBLE);
		}
		else {
			infoBox.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Rebuilds the appointment list. The container is emptied first, so laying out the same action
	 * again never duplicates rows.
	 */
	private void populateUiWithAppointments(List<ApiAppointment> appoints) {

		ViewGroup appointsRoot = (ViewGroup) findViewById(R.id.protocol_review_appointments_container);
		appointsRoot.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(ProtocolReviewActivity.this);

		java.text.DateFormat defaultFormat = android.text.format.DateFormat.getDateFormat(this);
		java.text.DateFormat displayFormat = defaultFormat;
		String language = Config.loadLanguagePref(this);
		// Hebrew language settings use a fixed day-month-year pattern with an abbreviated month
		// instead of the device's short date format.
		if (language.toLowerCase().contains("he") || language.toLowerCase().contains("iw")) {
			displayFormat =  new SimpleDateFormat("dd-MMM-yyyy");
		}
		
		// A null list hides the whole appointment section; an empty list keeps it visible with no
		// rows.
		if (appoints != null) {
			findViewById(R.id.protocol_review_appointments_root).setVisibility(View.VISIBLE);
			 
			for (ApiAppointment appointment : appoints) {
				View appointLine = inflater.inflate(R.layout.protocol_review_appoint_line, null);
				TextView appointDate = (TextView)appointLine.findViewById(R.id.review_appoint_line_date);
				// An appointment with no date shows "?" in place of the date.
				if (appointment.getDate() != null) {
					
					appointDate.setText(displayFormat.format(appointment.getDate()) + ":");
				}
				else {
					appointDate.setText("?");
				}
				((TextView)appointLine.findViewById(R.id.review_appoint_line_title)).setText(appointment.getTitle());
				appointsRoot.addView(appointLine);
			}
		}
		else {
			findViewById(R.id.protocol_review_appointments_root).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Rebuilds one row per group, skipping groups with DELETED status. This is how the deactivate
	 * methods hide groups from the user. Each row's edit button opens GroupReviewActivity for that
	 * group.
	 */
	private void populateUiWithGroups(Protocol protocol) {

		ViewGroup groupsRoot = (ViewGroup) findViewById(R.id.protocol_review_groups_container);
		groupsRoot.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(ProtocolReviewActivity.this);
		
		View lastGroupLine = null;
		Mlog.d("populateUiWithGroups", "protocol groups count: " + protocol.getGroups().size());
		for(final ScheduleGroup scheduleGroup: protocol.getGroups()) {
			
			if(scheduleGroup.isDeleted()) continue;
			
			View groupLine = inflater.inflate(R.layout.protocol_review_group_line, null);
			
			Mlog.d("populateUiWithGroups", "group startdate:" + scheduleGroup.getStartDate());
			Mlog.d("populateUiWithGroups", scheduleGroup.toString());
			
			((ImageView)groupLine.findViewById(R.id.review_group_line_pill))
				 .setImageBitmap(UIHelper.createPillBitmap(scheduleGroup.getMedicine().getShape(),
						                                 scheduleGroup.getMedicine().getColor(), this));
			TextView pillName = (TextView)groupLine.findViewById(R.id.review_group_line_pillname);
			String nameAndDose = scheduleGroup.getMedicine().getName();
			// A dose of zero or less shows only the medicine name, with no dose part.
			if (scheduleGroup.getDose() > 0){
				nameAndDose += " (" + StringHelper.roundFloatIfNeeded(scheduleGroup.getDose()) + " " + StringHelper.getDoseString(scheduleGroup.getType(), this) + ")";
			}
			pillName.setText(nameAndDose);
			
			((TextView)groupLine.findViewById(R.id.review_group_line_startdate)).setText(createCalendarText(scheduleGroup, this));
			((Button)groupLine.findViewById(R.id.review_group_line_btn_edit)).setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(ProtocolReviewActivity.this, GroupReviewActivity.class);
					intent.putExtra("group", (Serializable) scheduleGroup);
					startActivityForResult(intent, LAUNCH_REVIEW_GROUP);
				}
			});
			
			TextView textView = (TextView)groupLine.findViewById(R.id.review_group_line_hours);
			String hoursStr = "";
			List<HoursLineHolder> hoursLines = GeneralHelper.convertStringToHours(scheduleGroup, this);
			int size = hoursLines.size(); 
			for (int i =0; i< size; i++) {
				HoursLineHolder hoursLineHolder = hoursLines.get(i);
				// Each hour line is followed by a blank line to space the entries.
				hoursStr += getHourLine(hoursLineHolder.time.getHours(), hoursLineHolder.time.getMinutes(), hoursLineHolder.qunatity) + "\n\n";
			}
			
			// Each hour line ends with two newlines; dropping the last character leaves one
			// trailing newline. A group with no hour lines shows no hours.
			textView.setText(hoursStr.isEmpty() ? hoursStr : hoursStr.substring(0,hoursStr.length()-1));
			
			textView = (TextView)groupLine.findViewById(R.id.review_group_line_food);
			String instructions = StringHelper.instructions2String(scheduleGroup.getFoodInstructions(), this);
			// Empty food instructions clear the text but keep the view in the layout, unlike free
			// text, which is removed.
			if (!TextUtils.isEmpty(instructions)) {
				textView.setText(instructions);
			}
			else {
				textView.setText(null);
			}
			
			
			textView = (TextView)groupLine.findViewById(R.id.review_group_line_free_text);
			// if free text is empty, the view is removed from the layout
			if (!TextUtils.isEmpty(scheduleGroup.getFreeInstructions())){
				textView.setText(scheduleGroup.getFreeInstructions());				
			}
			else{
				textView.setVisibility(View.GONE);
			}
			
			groupsRoot.addView(groupLine);
			// Remembers the last visible row so its divider can be hidden after the loop.
			lastGroupLine = groupLine;
		}
		
		// remove bottom divider from the latest group
		if (lastGroupLine != null) lastGroupLine.findViewById(R.id.review_group_delimiter).setVisibility(View.GONE);
	}
	
	/**
	 * Marks every group starting on or after the original start day as DELETED. Statuses change on
	 * the protocol's own group objects, so the change travels with the action to the service.
	 * Unlike the pre-treatment variant, no group is set back to ACTIVE first.
	 */
	private void deactivateRheumatologyStartTreatmentGroups(List<ScheduleGroup> groups, Protocol protocol) {
		
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		if (groups != null && defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			// We deactivate the start treatment groups by setting their status to 'deleted'
			List<ScheduleGroup> treatmentGroups = filterTreatmentGroups(protocol.getGroups(), protocol.getTreatmentStartDateOriginal());
			for (ScheduleGroup group : treatmentGroups) {
				group.setStatus(GroupStatus.DELETED);
			}
		}
	}
	
	/**
	 * Resets every group to ACTIVE, then marks those starting before the original start day as
	 * DELETED. This undoes an earlier pre-treatment view of the same protocol, and also
	 * reactivates any group that was DELETED for another reason.
	 */
	private void deactivateRheumatologyPreTreatmentGroups(List<ScheduleGroup> groups, Protocol protocol) {
		
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		if (groups != null && defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			// activate all groups
			for (ScheduleGroup group : protocol.getGroups()) {
				group.setStatus(GroupStatus.ACTIVE);
			}
			
			// We deactivate the pre-treatment groups by setting their status to 'deleted'
			List<ScheduleGroup> preTreatmentGroups = filterPreTreatmentGroups(protocol.getGroups(), protocol.getTreatmentStartDateOriginal());
			for (ScheduleGroup group : preTreatmentGroups) {
				group.setStatus(GroupStatus.DELETED);
			}
		}
	}
	
	/**
	 * Compares calendar days only, via Joda LocalDate in the default time zone, so times of day
	 * are ignored. Example: with the start day D, a group on day D-1 is included; a group on D at
	 * 23:00 is not. filterTreatmentGroups returns exactly the remaining groups.
	 */
	public static List<ScheduleGroup> filterPreTreatmentGroups(List<ScheduleGroup> protocolGroups, Date startDate) {
		List<ScheduleGroup> filteredGroups = new ArrayList<ScheduleGroup>();
		LocalDate startTreatmentDate = new LocalDate(startDate);
		for (ScheduleGroup group : protocolGroups) {
			LocalDate groupStartDate = new LocalDate(group.getStartDate());
			if (groupStartDate.isBefore(startTreatmentDate)) {
					filteredGroups.add(group);
			}
		}
		return filteredGroups;
	}
	
	
	/**
	 * The complement of filterPreTreatmentGroups: groups starting on the start day or later.
	 */
	public static List<ScheduleGroup> filterTreatmentGroups(
			List<ScheduleGroup> protocolGroups, Date startDate) {
		List<ScheduleGroup> filteredGroups = new ArrayList<ScheduleGroup>();
		LocalDate startTreatmentDate = new LocalDate(startDate);
		for (ScheduleGroup group : protocolGroups) {
			LocalDate groupStartDate = new LocalDate(group.getStartDate());
			if (groupStartDate.isAfter(startTreatmentDate) || groupStartDate.isEqual(startTreatmentDate)) {
				filteredGroups.add(group);
			} 
		}
		return filteredGroups;
	}


	/**
	 * For rheumatology users, returns a new list, leaving the protocol's list untouched, without
	 * appointments on or after the start day. An appointment on the start day itself is dropped.
	 * Otherwise, or for a null list, the input comes back as is.
	 */
	private List<ApiAppointment> getAppointmentsBeforeDate(List<ApiAppointment> appointments, Date toDate) {
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		if (appointments != null && defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			List<ApiAppointment> appoints = new ArrayList<ApiAppointment>();
			if (!appointments.isEmpty()) {
				appoints.addAll(appointments);
			}
			 
			LocalDate startTreatmentDate = new LocalDate(toDate);
			for (Iterator<ApiAppointment> iterator = appoints.iterator(); iterator.hasNext();) {
				ApiAppointment appointment = iterator.next();
				LocalDate groupStartDate = new LocalDate(appointment.getDate());
				if (groupStartDate.isAfter(startTreatmentDate) || groupStartDate.isEqual(startTreatmentDate)) {
					iterator.remove();
				} 
			}
			
			appointments = appoints;
		}
		return appointments;
	}
	
	/**
	 * Mirror of getAppointmentsBeforeDate: keeps appointments on or after the start day, so an
	 * appointment on the start day itself appears here.
	 */
	private List<ApiAppointment> getAppointmentsAfterDate(List<ApiAppointment> appointments, Date fromDate) {
		User defaultUser = ((MyApplication)getApplication()).getDefaultUser();
		if (appointments != null && defaultUser.getPlatformId() == User.PLATFORM_RHEUMATOLOGY) {
			List<ApiAppointment> appoints = new ArrayList<ApiAppointment>();
			if (!appointments.isEmpty()) {
				appoints.addAll(appointments);
			}
			 
			LocalDate startTreatmentDate = new LocalDate(fromDate);
			for (Iterator<ApiAppointment> iterator = appoints.iterator(); iterator.hasNext();) {
				ApiAppointment appointment = iterator.next();
				LocalDate groupStartDate = new LocalDate(appointment.getDate());
				if (groupStartDate.isBefore(startTreatmentDate)) {
					iterator.remove();
				} 
			}
			
			appointments = appoints;
		}
		
		return appointments;
	}

	/**
	 * Builds the schedule summary. Start date first, then a "for N days" part when the group is
	 * not continuous, then a day-pattern part in parentheses. The result is uppercased in the
	 * default locale.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String createCalendarText(ScheduleGroup group, Context context) {
		StringBuilder builder = new StringBuilder();

		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
		
		String temp = context.getResources().getString(R.string.addmed_start_on_date, sdf.format(group.getStartDate()));
		builder.append(temp);
		
		if (!group.isContinues()) {
			temp = context.getResources().getString(R.string.addmed_take_for_x_days, group.getDaysToTake());
			builder.append("; ").append(temp);
		}
		
		// days
		if (group.getDays() == 127){
			if(group.getEveryXDays() == 1){
				builder.append(" (").append(context.getResources().getString(R.string.label_everyday).toLowerCase(Locale.getDefault())).append(')');
			} 
			else {
				temp = context.getResources().getString(R.string.addmed_dayspicker_everyXdays, group.getEveryXDays()).toLowerCase(Locale.getDefault());
				builder.append(" (").append(temp).append(')');
			}
		} 
		else{
			temp = StringHelper.convertDaysIntToString(group.getDays(), context);
			builder.append(" (").append(context.getResources().getString(R.string.addmed_take_for_on_weekdays, temp)).append(')');
		}

		return builder.toString().toUpperCase();
	}
	

	private String getHourLine(int hour, int minute, float quantity) {

		HoursLineHolder hoursLine = HoursLineHolder.newInstance(hour, minute, quantity);

		// The AM/PM preference picks a 12-hour pattern; otherwise a 24-hour one.
		SimpleDateFormat dateFormat = Config.loadAMPMPref(this) != false ? new SimpleDateFormat("hh:mm a") : new SimpleDateFormat("HH:mm");
		// The quantity always shows two decimals in the default locale. Example: 1.5 becomes
		// "1.50", or "1,50" where a comma is the decimal separator.
		return dateFormat.format(hoursLine.time) + " (" + getResources().getString(R.string.take_dose_quant, String.format(Locale.getDefault(), "%.2f", hoursLine.qunatity)).toLowerCase(Locale.getDefault()) + ")";
	}
	
	/**
	 * Removes the action by equals, then shows the next one or closes the screen when none remain.
	 */
	final void handleNexAction(ProtocolUserActon action) {
		userActions.remove(action);
		
		if (!userActions.isEmpty()) {
			setupUiForFirstAction();
		}
		else {
			finish();
		}
	}

	public void onTreatmentStart(ProtocolUserActon action) {
		sendActionToService(action, true, "ACTION_PROTOCOL_START_TREATMENT");
	}

	/**
	 * The service action string depends only on the rheumatology flag set in
	 * checkRheumatologyProtocolStatus.
	 */
	public void onNewProtocolAccepted(ProtocolUserActon action) {
		if (!action.isRheumatology()) {
			sendActionToService(action, true, "ACTION_PROTOCOL_ADD_HEPA");
		}
		else {
			sendActionToService(action, true, "ACTION_PROTOCOL_ADD_RHEUMA");
		}
	}


	/**
	 * Reached through the bus when the confirmation dialog posts ConfirmDeclineNewEvent, and only
	 * while registered. The decline reuses the add action string, with acceptFlag false.
	 */
	@Subscribe
	public void onNewProtocolDeclined(ConfirmDeclineNewEvent event) {
		ProtocolUserActon action = event.action;
		 
		//send user's acknowledgement to server.
		sendActionToService(action, false, action.isRheumatology() ? "ACTION_PROTOCOL_ADD_RHEUMA" : "ACTION_PROTOCOL_ADD_HEPA");
		
		//change UI
		handleNexAction(action);
	}
	
	/**
	 * The event carries the action inside the dialog's arguments, so the answer reaches the
	 * activity without the dialog holding an activity reference.
	 */
	public void confirmNewProtocolDecline(ProtocolUserActon action) {
	    ConfirmDeclineNewEvent dialogResultEvent = new ConfirmDeclineNewEvent();
	    dialogResultEvent.action = action;
	    DialogFragment newFragment = ConfirmDeclineDialog.newInstance(
				getString(R.string.janssen_confirm_decline_new), getString(R.string.btn_accept_decline), dialogResultEvent);
	    newFragment.show(getFragmentManager(), ConfirmDeclineDialog.class.getSimpleName());
	}
	
	/**
	 * Every accept and decline goes through here: the action string names the operation,
	 * acceptFlag gives the answer, and userAction carries the whole action with its possibly
	 * edited groups.
	 */
	private void sendActionToService(ProtocolUserActon action, boolean accept, String actionType) {
		Intent intent = new Intent(this, AlarmService.class);
		intent.setAction(actionType);
		intent.putExtra("acceptFlag", accept);
		intent.putExtra("userAction", action);
		startService(intent);
	}


	public void onUpdateProtocolAccepted(ProtocolUserActon action, Date effectiveDate) {
		if(!action.isRheumatology()) {
			sendActionToService(action, true, "ACTION_PROTOCOL_UPDATE_HEPA");
		}
		else{
			sendActionToService(action, true, "ACTION_PROTOCOL_UPDATE_RHEUMA");
		}

	}

	/**
	 * Mirror of onNewProtocolDeclined for updates, keyed on ConfirmDeclineUpdateEvent.
	 */
	@Subscribe
	public void onUpdateProtocolDeclined(ConfirmDeclineUpdateEvent event) {
		ProtocolUserActon action = event.action;

		//send user's acknowledgement to server.
		sendActionToService(action, false, action.isRheumatology() ? "ACTION_PROTOCOL_UPDATE_RHEUMA" : "ACTION_PROTOCOL_UPDATE_HEPA");
		
		//change UI
		handleNexAction(action);
	}

	
	public void confirmUpdateProtocolDecline(ProtocolUserActon action) {
	    ConfirmDeclineUpdateEvent dialogResultEvent = new ConfirmDeclineUpdateEvent();
	    dialogResultEvent.action = action;
	    DialogFragment newFragment = ConfirmDeclineDialog.newInstance(
	            getString(R.string.janssen_confirm_decline_update), getString(R.string.btn_accept_decline), dialogResultEvent);
	    newFragment.show(getFragmentManager(), ConfirmDeclineDialog.class.getSimpleName());
 	}
	
	public void onDeleteProtocolAccepted(ProtocolUserActon action) {
		sendActionToService(action, true, "ACTION_PROTOCOL_DELETE");
	}

	/**
	 * Delete uses one action string for everyone; only acceptFlag differs from the accept path.
	 */
	@Subscribe
	public void onDeleteProtocolDeclined(ConfirmDeclineDeleteEvent event) {
		ProtocolUserActon action = event.action;

		sendActionToService(action, false, "ACTION_PROTOCOL_DELETE");
		
		//change UI
		handleNexAction(action);
	}
	
	public void confirmDeleteProtocolDecline(ProtocolUserActon action) {
	    ConfirmDeclineDeleteEvent dialogResultEvent = new ConfirmDeclineDeleteEvent();
	    dialogResultEvent.action = action;
	    DialogFragment newFragment = ConfirmDeclineDialog.newInstance(
	    		getString(R.string.janssen_confirm_decline_delete), getString(R.string.btn_accept_decline), dialogResultEvent);
	    newFragment.show(getFragmentManager(), ConfirmDeclineDialog.class.getSimpleName());
 	}
	
	/**
	 * Answer to startSync. Progress is hidden first in every case. On success an empty action list
	 * leaves the views hidden and userActions null. On failure a toast is shown and the screen
	 * closes.
	 */
	@Subscribe
	public void onActionsReceived(ProtocolSyncEvent event) {
		
		hideProgress();
		
		if (event.success) {
			
			// flag to not ask again for acknowledgement
			Config.saveBooleanPref("PREF_KEY_SHOW_PROTOCOL_ACTION", false, this);
			
			// check if we have anything to show.
			if (!event.actions.isEmpty()) {
				userActions = event.actions;
				setupUiForFirstAction();
			}			
		}
		else {
			Toast.makeText(this, R.string.user_action_not_allowed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

    /**
     * Registers on the bus before starting the sync, so the subscriber is in place when
     * ProtocolSyncEvent arrives. With actions already present it only lays out the first one
     * again.
     */
    @Override
    protected void onResume() {
		super.onResume();
		
		BusProvider.getInstance().register(this);
		if (userActions == null) 
			startSync();
		else {
			setupUiForFirstAction();
		}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		if (userActions != null) {
			
			// save the protocols
			outState.putSerializable("userActions", (Serializable) userActions);
		}

		// hideProgress both dismisses a showing dialog and reports whether one was showing;
		// onCreate uses that flag to show progress again.
		outState.putBoolean("restoreProgress", hideProgress());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Events posted while paused, including dialog results, reach no handler here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	
	private void showProgress() {
        // Dismisses any existing dialog first, so at most one is held. The dialog cannot be
        // cancelled by the user.
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_pleasewait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
	
	/**
	 * Returns true only when a showing dialog was dismissed; a null or hidden dialog gives false.
	 */
	private boolean hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		else{
			return false;	
		}
	
	}

    
    /**
	 * Starts the ProtocolSyncService and shows the progress dialog until the actions are received.
	 */
	public void startSync() {
        Intent syncServiceIntent = new Intent(this, ProtocolSyncService.class);
        startService(syncServiceIntent);
        showProgress();
	}
   
	
	/**
	 * Applies the hours and quantity strings returned by GroupReviewActivity to the matching group
	 * of the action on screen, stopping at the first server-id match, then redraws the groups
	 * only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == LAUNCH_REVIEW_GROUP) {
			if (resultCode == RESULT_OK) {
				if (data != null){
					String hoursStr = data.getStringExtra("hoursStr");
					String qunatityStr = data.getStringExtra("qunatityStr");
					int serverId = data.getIntExtra("groupServerId", -1);
					
					
					// Update the hours and quantity for the changed group
					ProtocolUserActon action = userActions.get(0);
					for(ScheduleGroup group: action.getProtocol().getGroups()) {
						if (group.getServerId() == serverId) {
							group.setQuantityString(qunatityStr);
							group.setConsumptionHoursString(hoursStr);
							break;
						}
					}
					
					populateUiWithGroups(action.getProtocol());
				}
			}
		}
	}
	
	/*
	*  Hide the ui elements until the user actions are available.
	*/
	private void hideUiElements(){
		// INVISIBLE rather than GONE keeps the layout's space while the views are hidden.
		findViewById(R.id.protocol_review_scrollview).setVisibility(View.INVISIBLE);
		findViewById(R.id.protocol_review_btn_wrap).setVisibility(View.INVISIBLE);
	}
	
	/*
	*  Show the ui elements once the user actions are available.
	*/
	private void showUiElements(){
		findViewById(R.id.protocol_review_scrollview).setVisibility(View.VISIBLE);
		findViewById(R.id.protocol_review_btn_wrap).setVisibility(View.VISIBLE);
	}

	/**
	 * Class raised from {@link ConfirmDeclineDialog} as a result of the user alert fragment.
	 */
	public static class ConfirmDeclineNewEvent implements Serializable {
		
		/**
		 * Set by confirmNewProtocolDecline before the dialog is shown; returned to
		 * onNewProtocolDeclined.
		 */
		public ProtocolUserActon action;
		
	}

	/**
	 * Class raised from {@link ConfirmDeclineDialog} as a result of the user alert fragment.
	 */
	public static class ConfirmDeclineUpdateEvent implements Serializable {
		
		/**
		 * Set by confirmUpdateProtocolDecline; returned to onUpdateProtocolDeclined.
		 */
		public ProtocolUserActon action;
		
	}

	/**
	 * Class raised from {@link ConfirmDeclineDialog} as a result of the user alert fragment.
	 */
	public static class ConfirmDeclineDeleteEvent implements Serializable {
		
		/**
		 * Set by confirmDeleteProtocolDecline; returned to onDeleteProtocolDeclined.
		 */
		public ProtocolUserActon action;
		
	}

	/**
	 * A generic confirmation dialog. The message, the positive button text and the event to post
	 * all come from its arguments, so the dialog itself holds no state.
	 */
	public static class ConfirmDeclineDialog extends DialogFragment {
		

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    
		    builder.setTitle(R.string.msg_sure);
		    builder.setMessage(getArguments().getString("message"));
			// A null listener means Go back only closes the dialog; nothing is posted.
			builder.setNegativeButton(R.string.btn_decline_goback,  null);
					
			builder.setPositiveButton(getArguments().getString("positiveBtnText"),  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Send the result object by event bus
					BusProvider.getInstance().register(dialog);
					
					Serializable serializable = getArguments().getSerializable("resultEvent");
					// Otto delivers the event by its class, so its concrete type picks which
					// decline handler runs.
					BusProvider.getInstance().post(serializable);
					
					BusProvider.getInstance().unregister(dialog);
				}
			});
		    
		    // Create the AlertDialog object and return it
		    return builder.create();
		    
		}
		
		/**
		 * Factory method to create the instance of this class.
		 * @param msg - message to show the user
		 * @param positiveBtnText - text of the confirming button
		 * @param resultEvent - event to raise if the user confirms her decision
		 * @return {@link ConfirmDeclineDialog} object
		 */
		public static ConfirmDeclineDialog newInstance(String msg, String positiveBtnText, Serializable resultEvent) {
			
			ConfirmDeclineDialog frag = new ConfirmDeclineDialog();
			
			// Values go into the arguments bundle rather than fields, so they survive the fragment
			// being recreated.
			Bundle args = new Bundle();
			args.putString("message", msg);
			args.putString("positiveBtnText", positiveBtnText);
			args.putSerializable("resultEvent", resultEvent);
			frag.setArguments(args);
			
			return frag;
		}

	}
}
