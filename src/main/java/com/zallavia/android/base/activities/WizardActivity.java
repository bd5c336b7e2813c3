/*
 * Runs the add-or-edit-medicine wizard. A single activity holds the ScheduleGroup being built and
 * swaps between a scheduled fragment and an as-needed fragment, chosen by the reminders switch.
 * The fragments read and change that shared group through the ViewCardListener and dialog
 * callbacks implemented here, and validation is handed back to whichever fragment is current. In
 * edit mode, onCreate snapshots the group's original values, which the save path compares against
 * to choose a plain update or a schedule rebuild. Saving hands the group to AlarmService by
 * intent, and a later GroupSavedEvent leads to a take-now prompt, the main screen, or a plain
 * finish.
 */
package com.zallavia.android.base.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.apptimize.Apptimize;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.enums.GroupState;
import com.zallavia.android.base.client.fragments.AddMedOnDemandFragment;
import com.zallavia.android.base.client.fragments.AddMedScheduledFragment;
import com.zallavia.android.base.client.fragments.QuestionsFragment;
import com.zallavia.android.base.client.fragments.TakeUnscheduledDialog;
import com.zallavia.android.base.client.fragments.TakeUnscheduledDialog.TakeDialogListener;
import com.zallavia.android.base.client.fragments.UserPickerDialog;
import com.zallavia.android.base.client.views.addmed.AddMedCalendarCard;
import com.zallavia.android.base.client.views.addmed.ViewCard.ViewCardListener;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.PreDefinedMedicineOld;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroupLine;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GroupSavedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.DateHelper;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.helpers.schedule.HumiraSchedule;
import com.zallavia.android.base.service.DalyWatchSyncService;
import com.zallavia.android.pain.R;
import com.squareup.otto.Subscribe;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontInvokeEventsForListener;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements four listener interfaces so the questions dialog, the take dialog, the user picker
 * and the fragments' cards all call back into this one instance, which owns the group state they
 * share.
 */
@NormeZoDontInvokeEventsForListener
public class WizardActivity extends DefaultFragmentActivityActionBar implements QuestionsFragment.QuestionsDialogListener,
        TakeDialogListener, UserPickerDialog.UserPickerCallback, ViewCardListener{

    /**
     * Tag under which onTabSelected places the active fragment; each tab switch replaces whatever
     * fragment is in the addmed_tabs_root container with a new one under this tag.
     */
    public static final String CURRENT_FRAGMENT_TAG = "current_frag";
    public static final String tag = "addmed";
    /**
     * Intent extra key for the onboarding experiment. startMainActivity copies its value on only
     * when the launching intent has it, while finishActivity copies it every time, as null when
     * absent.
     */
    public static final String ON_BOARDING_EXPERIMENT = "ON_BOARDING_EXPERIMENT";
    public static final String ON_BOARDING_EXPERIMENT_1_CARDS = "ON_BOARDING_EXPERIMENT_1_CARDS";
    public static final String ON_BOARDING_EXPERIMENT_2_REAL_TAKE_DIALOG =  "ON_BOARDING_EXPERIMENT_2_REAL_TAKE_DIALOG";
    public static final String ON_BOARDING_EXPERIMENT_3_TOOLTIPS = "ON_BOARDING_EXPERIMENT_3_TOOLTIPS";
    public static final String ON_BOARDING_EXPERIMENT_NO_INSTRUCTIONS = "ON_BOARDING_EXPERIMENT_NO_INSTRUCTIONS";

    /**
     * Tab ids accepted by onTabSelected and remembered in CURRENT_TAB; other values match neither
     * branch there.
     */
    public static final String TAB_SCHEDULED = "scheduled";
    public static final String TAB_ONDEMAND = "ondemand";
    /**
     * Boolean extra read in finish(): when true, closing the wizard also opens MedDetailsActivity.
     */
    public static final String ARG_IS_FROM_MED_DETAILS = "med_details";
    public static final String EXTRA_GROUP = "group";
    /**
     * The group being added or edited. Both tabs share it, it is saved across rotation as
     * savedGroup, and it is passed to AlarmService on save.
     */
    ScheduleGroup group;
    private User user;
    SwitchCompat remindersSwitch;
    private RelativeLayout remindersSwitchLayout;
    /**
     * Snapshot of the group as loaded, captured in onCreate and compared field by field in
     * saveEditedScheduledMed; the two strings are turned from null into empty so the trimmed
     * comparisons there never see null.
     */
    private String originalHoursString;
    private String originalQuantString;
    private int originalEveryXDays;
    private int originalDaysOfWeek;
    private int originalDurationDays;
    private Date originalStartDate;
    private boolean orignalDurationIsCont;

    /**
     * True until the shared preference records that some medicine was saved; it drives the
     * first-medicine analytics and the isFirstTimeLaunched answer.
     */
    boolean isFirstGroup = false;
    boolean isEditMode = false;
    private ProgressDialog progressDialog;

    public static final String ACTION_EDIT_GROUP = "edit group";
    /**
     * One result intent built up across the save flow (user id, saved group, feedback subject) and
     * passed to setResult more than once, so later extras are added to the same instance.
     */
    Intent resultData = new Intent();
    private ScheduleGroupLine scheduleGroupLine;

    /**
     * Unregistered and cleared in onStop whenever it is non-null.
     */
    private WizardActivity.AlarmServiceReciever responseReceiver;

    /**
     * Set when the launching intent has the comeFromMedsSummaryActivity extra; in that flow saving
     * writes nothing and only returns the edited line as the result.
     */
    private boolean comeFromMedsSummaryActivity;
    /**
     * Cycle settings captured at load and compared by checlCycleDataChanged; null means the group
     * had no cycle.
     */
    private ScheduleGroup.CycleData origignalCycleData;
    private float originalDose;



    /**
     * Every close of the wizard passes through here, so a wizard opened from the details screen
     * reopens MedDetailsActivity with the current group before it closes.
     */
    @Override
    public void finish() {
    	//we received extras so that means the intent came from MedsDetails and once finished we should launch MedsDetails
    	if (getIntent().getExtras().getBoolean(ARG_IS_FROM_MED_DETAILS, false)) {
    		Intent i = new Intent(this, MedDetailsActivity.class);
    		i.putExtra(EXTRA_GROUP, group);
            group = (ScheduleGroup)getIntent().getExtras().getSerializable(EXTRA_GROUP);
    		startActivity(i);
    	}
    	super.finish();    	
    }



    /**
     * Order matters: user and group are resolved first, then the layout is set, and only then is a
     * tab chosen, because onTabSelected needs the user, the switch and mixpanel in place before it
     * can build a default group.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent action, not an extra, switches on edit mode.
        if(ACTION_EDIT_GROUP.equals(getIntent().getAction())) {
            Mlog.i(tag, "Edit Group");
            isEditMode = true;
        }

        // After a rotation the user comes only from the saved state; on a fresh start the user
        // extra wins, otherwise the database's default user is used.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("savedUser")) {
                user = (User)savedInstanceState.getSerializable("savedUser");
            }
        } else {
            if(getIntent().getExtras().containsKey("user")) {
                user = (User)getIntent().getSerializableExtra("user");
            } else {
                user = DatabaseManager.getInstance().getDefaultUser();
            }
            if(getIntent().hasExtra("INITIATOR")){
                activityInitiator = getIntent().getStringExtra("INITIATOR");
            }
        }
        // Read from the intent on every create, so it survives rotation without being saved.
        isfirstTimeOnWizard = getIntent().getBooleanExtra("ADD_FIRST_MED", false);
        // A saved group wins over the intent group, so edits made before a rotation survive it.
        // This branch captures the same originals as the edit branch, so after a rotation in edit
        // mode the change checks in saveEditedScheduledMed compare against the restored group.
        if(savedInstanceState != null && savedInstanceState.containsKey("savedGroup")) {
           	group = (ScheduleGroup)savedInstanceState.getSerializable("savedGroup");
            orignalDurationIsCont = group.isContinues();
            originalDurationDays = group.getDaysToTake();
            originalHoursString = group.getConsumptionHoursString();
            if(originalHoursString == null){
                originalHoursString = "";
            }
            originalQuantString = group.getQuantityString();
            if(originalQuantString == null){
                originalQuantString = "";
            }
            originalEveryXDays = group.getEveryXDays();
            originalDaysOfWeek = group.getDays();
            originalStartDate = group.getStartDate();
            origignalCycleData = group.getCycleData();
            originalDose = group.getDose();

        } else if(isEditMode) {
            // Fresh edit: the group comes from the intent under the literal key "group", the same
            // string as EXTRA_GROUP.
            group = (ScheduleGroup)getIntent().getExtras().getSerializable("group");
            orignalDurationIsCont = group.isContinues();
            originalDurationDays = group.getDaysToTake();
            originalHoursString = group.getConsumptionHoursString();
            if(originalHoursString == null){
        		originalHoursString = "";
        	}
            originalQuantString = group.getQuantityString();
            if(originalQuantString == null){
            	originalQuantString = "";
            }
            originalEveryXDays = group.getEveryXDays();
            originalDaysOfWeek = group.getDays();
            originalStartDate = group.getStartDate();
            origignalCycleData = group.getCycleData();
            originalDose = group.getDose();
        }

        // Runs after both branches, so a rotated edit also reloads schedule items from the
        // database into the group. A SQLException is only logged and the group is used as it came.
        // The user is then taken from the group, replacing whatever was resolved above.
        if (isEditMode) {
        	// we have a group to edit, add schedule item data to group
        	try {
				DatabaseManager.getInstance().getGroupData(group);
			} catch (SQLException e) {
				Mlog.e(tag, "onCreate() getGroupData", e);
			}
        	user = group.getUser();
        }

        isFirstGroup = (!Config.loadMedSavedOncePref(this));

        setContentView(R.layout.addmed_tabs);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        // The same title choice is repeated in updateActionBar, which runs when the user changes.
        if (isEditMedicineMode()) {
            getSupportActionBar().setTitle(getString(R.string.title_edit_medicine));
        } else {
            getSupportActionBar().setTitle(R.string.title_add_medicine);
        }

        remindersSwitchLayout = (RelativeLayout) findViewById(R.id.reminders_switch_layout);
        // Tapping anywhere on the row toggles the switch, which then fires the checked-change
        // listener below.
        remindersSwitchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				remindersSwitch.performClick();
			}
		});
        remindersSwitch = (SwitchCompat) findViewById(R.id.reminders_switch);
        // Checked means scheduled. Programmatic setChecked calls that change the state also reach
        // this listener and swap the fragment.
        remindersSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String tab = isChecked ? TAB_SCHEDULED : TAB_ONDEMAND;
                onTabSelected(tab);
            }
        });

        // Created before any tab is selected, because onTabSelected writes a property to mixpanel.
        if (mixpanel == null) {
            mixpanel = new MixpanelWrapper(this);
        }

        if (alooma == null) {
            alooma = new AloomaWrapper();
        }

        // The summary-line flow replaces any group resolved above with the one inside the passed
        // ScheduleGroupLine and picks the tab that matches its scheduled flag.
        comeFromMedsSummaryActivity = getIntent().hasExtra("comeFromMedsSummaryActivity");
        if(comeFromMedsSummaryActivity){
            scheduleGroupLine = (ScheduleGroupLine)getIntent().getExtras().getSerializable("scheduleGroupLine");
            group = scheduleGroupLine.scheduleGroup;
            if(!group.isScheduled()) {
                remindersSwitch.setChecked(false);
                onTabSelected(TAB_ONDEMAND);
            } else {
                onTabSelected(TAB_SCHEDULED);
            }
            // Shows the line's free-text instructions as a hint, but only when there are any.
            LinearLayout weldeNorHint = (LinearLayout) findViewById(R.id.human_api_hint);
            TextView instructions = (TextView) weldeNorHint.findViewById(R.id.human_api_hint_instructions);
            String freeInstructions = group.getFreeInstructions();
            if (!TextUtils.isEmpty(freeInstructions)) {
                instructions.setText(getString(R.string.human_api_hint, freeInstructions));
                weldeNorHint.setVisibility(View.VISIBLE);
            }
            getSupportActionBar().setTitle(getString(R.string.title_edit_medicine));

            new AloomaWrapper().trackEvent("human api edit med");

        }


        getSupportActionBar();
        if(!isEditMode) {
        }

        //restore current open tab after rotation or load defaults if NOT editing and no med from sharedactivity
        if(!isEditMode) {
        	// For a new medicine, a rotation reopens the saved tab on the restored group; a fresh
        	// start opens the scheduled tab unless the summary flow above already picked one.
        	if(savedInstanceState != null) {
                CURRENT_TAB = savedInstanceState.getString("CURRENT_TAB");
                onTabSelected(CURRENT_TAB);
            } else {
            	if (!comeFromMedsSummaryActivity) {
            		onTabSelected(TAB_SCHEDULED);
            	}
                
            }
        } else {
            // edit mode, we need to disable the changing tab
            if(group.isScheduled()) {
                // In edit mode the tab follows the stored group's type.
                onTabSelected(TAB_SCHEDULED);
            } else {
                remindersSwitch.setChecked(false);
                onTabSelected(TAB_ONDEMAND);
            }
            // Changing the medicine type is not allowed while editing, so both the switch and its
            // row are disabled.
            remindersSwitch.setEnabled(false);
            remindersSwitchLayout.setClickable(false);
        }


        // Later read by onBackPressed to decide whether leaving needs a confirmation.
        this.isMedSavedOnce = Config.loadMedSavedOncePref(this);
    }

    /**
     * Replaces the shown fragment with a new instance of the chosen tab and makes it the target
     * for validation and refresh. A fragment builds a default group only when none exists yet, so
     * switching tabs keeps the entered data and only flips the scheduled flag; the doctor extra is
     * applied only to such a fresh group.
     */
    final void onTabSelected(String tabId) {
        new AloomaWrapper();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if(TAB_SCHEDULED.equals(tabId)) {
			mixpanel.addProperty("_Schedule", "true");

            AddMedScheduledFragment scheduledFragment = AddMedScheduledFragment.newInstance();
            currentTabViewCardListener = scheduledFragment;

            if (group == null) {
                group = scheduledFragment.setNewGroupDefaults(user, this);
                if (getIntent().getExtras().containsKey("doctor")) {
                    Doctor doctor = (Doctor) getIntent().getSerializableExtra("doctor");
                    group.setDoctor(doctor);
                }
            }
            group.setScheduled(true);
            ft.replace(R.id.addmed_tabs_root, scheduledFragment, CURRENT_FRAGMENT_TAG);
            CURRENT_TAB = TAB_SCHEDULED;
        }
        else if(TAB_ONDEMAND.equals(tabId)) {
			mixpanel.addProperty("_As Needed", "true");
            AddMedOnDemandFragment onDemandFragment = AddMedOnDemandFragment.newInstance();
            currentTabViewCardListener = onDemandFragment;

            if (group == null) {
                group = onDemandFragment.setNewGroupDefaults(user, this);
                if (getIntent().getExtras().containsKey("doctor")) {
                    Doctor doctor = (Doctor) getIntent().getSerializableExtra("doctor");
                    group.setDoctor(doctor);
                }
            }
            group.setScheduled(false);
            ft.replace(R.id.addmed_tabs_root, onDemandFragment, CURRENT_FRAGMENT_TAG);
            CURRENT_TAB = TAB_ONDEMAND;
        }
        // commit() is asynchronous, so the new fragment's views exist only once the transaction
        // runs, while currentTabViewCardListener already points to it.
        ft.commit();
    }

    /**
     * A null user is reported to Crashlytics and the title is left as it is.
     */
    private void updateActionBar() {
        if(user == null) {
            Crashlytics.logException(new NullPointerException("WizardActivity.onCreate.updateActionBar: USER IS NULL"));
        } else {
            if (isEditMedicineMode()) {
                getSupportActionBar().setTitle(getString(R.string.title_edit_medicine));
            } else {
                getSupportActionBar().setTitle(R.string.title_add_medicine);
            }
        }
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it gets the same exit confirmation as
     * the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    /**
     * Opens the user picker; the chosen user comes back through onUserSelected.
     */
    private void onUserIconClicked() {
        UserPickerDialog dialog = new UserPickerDialog();
        dialog.show(getFragmentManager(), UserPickerDialog.class.getSimpleName());
        AnalyticsHelper.sendGA("App usage", "AddMed user changed");
    }

    /**
     * Moves the group to the picked user and refreshes the title to match.
     */
    @Override
    public void onUserSelected(User user) {
        this.user = user;
        group.setUser(this.user);
        updateActionBar();
    }

    /**
     * Saves only when the current fragment validates and no save has started; notSaveMed is set
     * after the first save, so repeated taps do nothing. For a suspended group being edited, the
     * write waits for the warning to be confirmed, but the result data and notSaveMed are set
     * right away.
     */
    public void onSaveScheduledMedicine() {
        if (validateData() && !notSaveMed) {

        	// The summary flow writes nothing here; it returns the updated line and finishes.
        	if (comeFromMedsSummaryActivity) {
        		setScheduleGroupLine();
                

            } else {
                // Cleared so that onBackPressed no longer counts these edits as unsaved.
                dirtyFlag = false;
            	alooma.trackEvent("save medicine");
	        	if (isEditMedicineMode()) {
                    if (group.isSuspended()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                                .setTitle(getString(R.string.title_warning))
                                .setMessage(getString(R.string.msg_change_group_on_resume_warning))
                                .setIcon(R.drawable.ic_alerts_and_states_warning);
                        builder.setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        saveEditedScheduledMed();
                                    }
                                }
                        );
                        builder.show();
                    } else {
                        saveEditedScheduledMed();
                    }
	        	} else {
	        		saveNewScheduledMed();
	        	}
                setResultDataOnFinish();
                notSaveMed = true;
            }			        	
        }
    }

    /**
     * Marks the group as a new, active, local scheduled group with no child and no prior item,
     * then sends it to AlarmService with the action set_med_and_group. The progress dialog shown
     * here is dismissed in onStop.
     */
    private void saveNewScheduledMed() {
        Mlog.i(tag, "saving new scheduled group");
        showProgressDialog(R.string.message_pleasewait);

        registerResponseReceiver();
        // saveScheduleMedicine changes the passed group in place, and its return value is that
        // same object.
        saveScheduleMedicine(group);
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledScheduledGroup", group);
        intent.setAction("set_med_and_group");
        startService(intent);

        // First-save analytics fire on the onboarding path, or while the saved-once preference is
        // still false.
        if (isfirstTimeOnWizard || !Config.loadMedSavedOncePref(this)) {
            mixpanel.trackEvent("Save Medicine");
            UninstallIoWrapper uninstallIoWrapper = new UninstallIoWrapper(this);
            uninstallIoWrapper.addProperty("medicine type", "schedule");
            uninstallIoWrapper.trackEvent("save first medicine");
        }

        AnalyticsHelper.sendGA("App usage", "Add new medicine (save)", "scheduled" + (activityInitiator != null ? " (from " + activityInitiator + ")" : ""));

        LiftOffWrapper liftOffWrapper = new LiftOffWrapper(this);
        liftOffWrapper.recordEvent("added-medicine");

        FacebookWrapper facebookWrapper = new FacebookWrapper(this);
        facebookWrapper.logEvent("added-medicine");
        AppsFlyerLib.sendTrackingWithEvent(this, "Add medication", "Save");

        // Refill analytics report how the user tracks supply; see sendRefillToGA.
        sendRefillToGA(group);
        logChangedParamsToGA("(add)");

        if(isFirstGroup) {
            AnalyticsHelper.sendGA("App usage", "First medicine", "save");
            Apptimize.metricAchieved("First medicine - save");
        }
    }

    /**
     * A current-pill count of -1 means no pill count, so a stock setting is reported as days
     * instead; with neither set, nothing is sent.
     */
    private void sendRefillToGA(ScheduleGroup group) {
        if (group.getCurrentPills() != -1) {
            AnalyticsHelper.sendGA("App usage", "Set refill", "pills");
        } else if (group.getStock() != null) {
            AnalyticsHelper.sendGA("App usage", "Set refill", "days");
        }
    }

    /**
     * Indeterminate and not cancelable. Each call replaces the field, so only the latest dialog is
     * dismissed in onStop.
     */
    private void showProgressDialog(int id) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(id));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Chooses between a plain update and a schedule rebuild by comparing the edited group with the
     * snapshot taken in onCreate. Null strings become empty first so the comparisons below can
     * trim them. Only day, interval, duration, start date or cycle changes ask for confirmation; a
     * quantity, time or dose change alone rebuilds without asking. An inactive group, or one with
     * no change, is only updated in place.
     */
    final void saveEditedScheduledMed() {
        Mlog.i(tag, "updating scheduled group");
        //first save the medicine of the group
        DatabaseManager.getInstance().updateMedicine(group.getMedicine());

        registerResponseReceiver();

        // Stock is written before the change checks, on both the rebuild and the plain-update
        // paths.
        ScheduleHelper.addOrUpdateStock(group);
        if(group.getQuantityString() == null){
        	group.setQuantityString("");
        }
        if(group.getConsumptionHoursString() == null){
        	group.setConsumptionHoursString("");
        }

        sendRefillToGA(group);

        // Example: original quantities "1,1" and edited "1,1 " trim to equal strings, so no
        // quantity change is counted.
        boolean quantStringChanged = !(group.getQuantityString().trim().equals(originalQuantString.trim()));
        boolean consumptionStringChanged = !(group.getConsumptionHoursString().trim().equals(originalHoursString.trim()));
        // A difference in either the weekday mask or the every-X-days interval counts as a
        // schedule change.
        boolean scheduleListChanged = ((originalDaysOfWeek != group.getDays()) || (originalEveryXDays != group.getEveryXDays()));
        boolean durationChanged = (orignalDurationIsCont != group.isContinues() || originalDurationDays != group.getDaysToTake());
        boolean cycleDataChanged = checlCycleDataChanged(origignalCycleData, group.getCycleData());
        // Date.equals compares exact milliseconds, so the same day at another time of day still
        // counts as a changed start date.
        boolean startDateChanged = !group.getStartDate().equals(originalStartDate) ? true : false;
        boolean groupDoseChanged = (group.getDose() != originalDose) ? true : false;

        if (group.isActive() && (quantStringChanged || consumptionStringChanged || scheduleListChanged || durationChanged || startDateChanged || cycleDataChanged || groupDoseChanged)) {
            //continuous treatment uses a fixed number of days to take
            if(group.isContinues()) {
                // Example: a continuous group saved with 10 days to take is stored with 30.
                group.setDaysToTake(30);
            }

            if(originalDurationDays != group.getDaysToTake()) {
                int daysFromToday = 0;
                Mlog.d(tag, "schedule has changed, set days from today = "+daysFromToday);
                group.getDaysToTake();
            }

            // These changes move existing items, so the user must confirm the warning before the
            // rebuild; a quantity, time or dose change alone goes straight to the rebuild.
            if (scheduleListChanged || durationChanged || startDateChanged || cycleDataChanged) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setTitle(getString(R.string.title_warning))
                        .setMessage(getString(R.string.msg_schedule_change_warning))
                        .setIcon(R.drawable.ic_alerts_and_states_warning);
                builder.setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saveEditedAdvancedGroup();
                            }
                        }
                );
                builder.show();
            } else {
                saveEditedAdvancedGroup();
            }
        } else {
            Mlog.d(tag, "schedule didn't change");
            // No rebuild is needed: child groups are brought in line with the edit, the row is
            // updated, and AlarmService gets update_med_and_group.
            ScheduleHelper.updateChildGroups(group);
            DatabaseManager.getInstance().updateScheduleGroup(group);

            Intent intent = new Intent(this, AlarmService.class);
            intent.putExtra("handledScheduledGroup", group);
            intent.setAction("update_med_and_group");
            startService(intent);

            showProgressDialog(R.string.message_pleasewait);
        }
        AnalyticsHelper.sendGA("App usage", "Edit medicine (save)", "scheduled");
        logChangedParamsToGA("(edit)");
    }

    /**
     * True when exactly one side is null, or when pill days, break days or the placebo flag
     * differ. Example: old 21 pill and 7 break days against new 24 and 4 gives true; both null
     * gives false.
     */
    private boolean checlCycleDataChanged(ScheduleGroup.CycleData oldCycle, ScheduleGroup.CycleData newCycle) {
        if ((oldCycle == null && newCycle != null) || (oldCycle != null && newCycle == null)) {
            return true;
        }

        if (oldCycle != null && newCycle != null) {
            if (oldCycle.breakDaysNum != newCycle.breakDaysNum ||
                    oldCycle.pillDaysNum != newCycle.pillDaysNum ||
                    oldCycle.showPlacebo != newCycle.showPlacebo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends two intents to AlarmService in this order: first update_med_and_group, then
     * delete_group_next_items_and_create. Both carry the same group, which already holds the last
     * handled item found here.
     */
    final void saveEditedAdvancedGroup() {
        showProgressDialog(R.string.message_pleasewait);

        //find the last handled item of the current group
        ScheduleItem lastItem = DatabaseManager.getInstance().getLastHandledGroupItemByDate(group, new Date());
        //the service deletes the items that come after it
        group.setLastInternalScheduleBeforeDelete(lastItem);

        //update current active group
        Intent intent = new Intent(getApplicationContext(), AlarmService.class);
        intent.putExtra("handledScheduledGroup", group);
        intent.setAction("update_med_and_group");
        // The flag is set false only on this first intent; the second intent carries no such
        // extra.
        intent.putExtra("sendResultEvent", false);
        startService(intent);

        //later:  create new group
        Mlog.d(tag, "schedule has changed");
        Intent alarmIntent = new Intent(getApplicationContext(), AlarmService.class);
        alarmIntent.putExtra("handledScheduledGroup", group);
        alarmIntent.setAction("delete_group_next_items_and_create");
        startService(alarmIntent);
    }

    /**
     * Same outline as saveNewScheduledMed but for an as-needed group. It also records in
     * preferences that an as-needed medicine exists and arms needToLaunchTakeOnDemandDialog, so
     * onMedicineSaved offers to log a dose instead of leaving.
     */
    private void saveNewOnDemandMed() {
        Mlog.i(tag, "deleting scheduled group");
        Config.saveAsNeededExistsPref(true, this);
        showProgressDialog(R.string.message_pleasewait);
        registerResponseReceiver();
        saveOnDemandMedicine(group);

        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledScheduledGroup", group);
        intent.setAction("set_med_and_group");
        startService(intent);

		needToLaunchTakeOnDemandDialog = true;

		// Unlike the scheduled path, first-save analytics here depend only on the onboarding flag.
		if (this.isfirstTimeOnWizard) {
            mixpanel.trackEvent("Save Medicine");
            UninstallIoWrapper uninstallIoWrapper = new UninstallIoWrapper(this);
            uninstallIoWrapper.addProperty("medicine type", "on demand");
            uninstallIoWrapper.trackEvent("save first medicine");
		}

        AnalyticsHelper.sendGA("App usage", "Add new medicine (save)", "on demand" + (activityInitiator != null ? " (from " + activityInitiator + ")" : ""));

        LiftOffWrapper liftOffWrapper = new LiftOffWrapper(this);
        liftOffWrapper.recordEvent("added-medicine");

        FacebookWrapper facebookWrapper = new FacebookWrapper(this);
        facebookWrapper.logEvent("added-medicine");
        AppsFlyerLib.sendTrackingWithEvent(this, "Add medication", "Save");

        logChangedParamsToGA("(add)");
        if(isFirstGroup) {
            AnalyticsHelper.sendGA("App usage", "First medicine", "save");
            Apptimize.metricAchieved("First medicine - save");
        }
    }

    /**
     * Consumed and cleared by onMedicineSaved after it shows the take-now prompt.
     */
    private boolean needToLaunchTakeOnDemandDialog = false;

    /**
     * Builds the take-now prompt shown after a new as-needed save. The title reads the field
     * group, which onMedicineSaved has just set to the saved group, while No passes the parameter
     * on. Yes opens the take dialog; No clears the onboarding flag and goes to the main screen.
     */
    private AlertDialog createTakeOnDemandDialog(final ScheduleGroup group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.group.getMedicine().getName());
        builder.setMessage(getString(R.string.msg_takenow));
        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                TakeUnscheduledDialog takeDialog = new TakeUnscheduledDialog();
                FragmentManager fm = getFragmentManager();
                // true opens the "take now" form of TakeUnscheduledDialog. Picking a
                // take ends in onUnscheduledItemTakeClick, which finishes the activity.
                Bundle args = takeDialog.setDialogArgs(DateHelper.getToday(), WizardActivity.this.group, -1, true);
                takeDialog.setArguments(args);
                takeDialog.show(fm, "take");
            }
        });
        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                isfirstTimeOnWizard = false;
                startMainActivity(group);
            }
        });
        // Not cancelable, so the only ways out are the two buttons.
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Updates the medicine, then walks the chain of child groups and rebuilds each stored child
     * from its updated parent, before saving the group and sending update_med_and_group to
     * AlarmService. There is no change check here: every as-needed edit takes this path.
     */
    private void saveEditedOnDemandMed() {
        Mlog.i(tag, "updating on demand group");
        Config.saveAsNeededExistsPref(true, this);
        showProgressDialog(R.string.message_pleasewait);
        registerResponseReceiver();

        DatabaseManager.getInstance().updateMedicine(group.getMedicine());

        if(group.getQuantityString() == null){
        	group.setQuantityString("");
        }

        ScheduleGroup currentGroup = group;
        boolean run = true;
        // The walk stops at a null child, a child with id 0, or a load failure. Example: group A
        // with stored child B, whose own child has id 0, updates B from A and stops there.
        while(run && currentGroup.getChildGroup() != null && currentGroup.getChildGroup().getId() != 0) {
            try {
                //the child should be an existing group
                ScheduleGroup tempChild = DatabaseManager.getInstance().getScheduleGroupById(currentGroup.getChildGroup().getId());
                DatabaseManager.getInstance().getGroupData(tempChild);
                Date startDateFinal = currentGroup.getChildGroup().getStartDate();
                // Each child keeps its own start date but is rebuilt from its current parent.
                ScheduleGroup updatedTempChild = AlarmService.getChildGroup(tempChild, currentGroup, startDateFinal);
                DatabaseManager.getInstance().updateScheduleGroup(updatedTempChild);
                currentGroup.setChildGroup(updatedTempChild);
                currentGroup = updatedTempChild;
            } catch (SQLException e) {
                Mlog.e(tag, "error getting child group date", e);
                //the child could not be loaded, detach it and stop
                currentGroup.setChildGroup(null);
                run = false;
            }
        }


        // The root group is saved after its chain, with childGroup links pointing at the rebuilt
        // children.
        DatabaseManager.getInstance().updateScheduleGroup(group);

        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledScheduledGroup", group);
        intent.setAction("update_med_and_group");
        startService(intent);

        AnalyticsHelper.sendGA("App usage", "Edit medicine (save)", "on demand");
        logChangedParamsToGA("(edit)");
	}

    /**
     * Same flow as onSaveScheduledMedicine, for the as-needed tab and without the suspended-group
     * warning.
     */
    public void onSaveOnDemandMedicine() {
        if (validateData() && !notSaveMed) {
        	
        	if (comeFromMedsSummaryActivity) {
        		setScheduleGroupLine();
                
            } else {
                dirtyFlag = false;
            	alooma.trackEvent("save medicine");
	        	if (isEditMedicineMode()) {
        			saveEditedOnDemandMed();
        		} else {
        			saveNewOnDemandMed();	        		
        		}
                setResultDataOnFinish();
                notSaveMed = true;
            }		        	
        }
    }

    /**
     * Tells the caller which user's list to return to; the group's user must be set.
     */
    private void setResultDataOnFinish() {
        resultData.putExtra("returnToUserId", group.getUser().getId());
        setResult(RESULT_OK, resultData);
    }

    @Override
    public void hideKeyboard() {
        UIHelper.hideKeyboard(this);
    }

    @Override
    public boolean isFirstTimeLaunched() {
        return isFirstGroup;
    }

    @Override
    public ScheduleGroup getGroup() {
        return group;
    }

    /**
     * Delegates to the fragment chosen most recently by onTabSelected.
     */
    @Override
    public boolean validateData() {
        return getCurrentFragment().validateAllCards();
    }

    @Override
    public boolean isEditMedicineMode() {
        return isEditMode;
    }

    private ViewGroup actionBarView;
    private WizardActivity.AddMedFragmentCallback currentTabViewCardListener;

    /**
     * The new doctor comes back in onActivityResult under LAUNCH_ADD_DOCTOR and is set on the
     * group.
     */
    @Override
    public void addNewDoctor() {
        alooma.trackEventAndDescription("addmed user action", "add doctor");

        Intent i = new Intent(this, EditDoctorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("sentFrom", "wizard");
        startActivityForResult(i, LAUNCH_ADD_DOCTOR);
    }

    private AddMedFragmentCallback getCurrentFragment() {
        return currentTabViewCardListener;
    }

    private String activityInitiator;
    /**
     * dirtyFlag is set by onDataChangedByUser and cleared on save or by the exit dialog.
     * isMedSavedOnce starts from the saved-once preference and is forced true once the exit dialog
     * shows, so the dialog appears once until Keep editing resets both. notSaveMed blocks any
     * second save.
     */
    private boolean dirtyFlag;
    private boolean isMedSavedOnce;
    private boolean notSaveMed;

    private String CURRENT_TAB;

    /**
     * Saves the tab, group and user that onCreate restores. The group is saved as edited, so
     * unsaved changes survive a rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("CURRENT_TAB", CURRENT_TAB);
        if(group != null) {
            outState.putSerializable("savedGroup", group);
        }
        if(user != null) {
            outState.putSerializable("savedUser", user);
        }

        super.onSaveInstanceState(outState);
    }

    //For GA logger
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from child screens such as the doctor editor, so
        // the start events below can be sent more than once per wizard.
        AnalyticsHelper.getInstance().startActivity(this);

        NormeZo.register(this);

        if(isEditMedicineMode()) {
            AnalyticsHelper.sendGA("App usage", "Edit medicine (start)");
        } else {
            AnalyticsHelper.sendGA("App usage", "Add new medicine (start)");
            if(isFirstGroup) {
                AnalyticsHelper.sendGA("App usage", "First medicine", "add");
                Apptimize.metricAchieved("First medicine - add");
            }
        }
    }

    public class AlarmServiceReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    private void registerResponseReceiver() {
        if(responseReceiver == null) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AnalyticsHelper.getInstance().stopActivity(this);

        NormeZo.unRegister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LAUNCH_ADD_USER == requestCode) {
            getCurrentFragment().refreshViews();
        } else if (LAUNCH_CONFIGURE_CYCLE == requestCode) {
            if (resultCode == RESULT_OK) {
                ScheduleGroup.CycleData cycleData = (ScheduleGroup.CycleData)data.getSerializableExtra("cycleData");
                group.setCycleDataResetSchedule(cycleData);
            }
            refreshCards();
        } else if (LAUNCH_ADD_DOCTOR == requestCode) {
            if (resultCode == RESULT_OK) {
                Doctor doctor = (Doctor) data.getSerializableExtra("doctor");
                group.setDoctor(doctor);
            }

            refreshCards();
        }
    }

    @Override
    public void refreshCards() {
        getCurrentFragment().refreshViews();
    }

    @Override
    public void autoConfigureGroup(PreDefinedMedicineOld medicine) {
        if (medicine != null) {
            Mlog.d(tag, "Auto configuring group for: "+medicine.name);

            group = getCurrentFragment().setNewGroupDefaults(user, this);

            setAutoConfigureDefaults(medicine);
            boolean isNuvaRing = false;
            boolean isBirthControl = false;
            // Both the user preference and the medicine's own flag must be set.
            if (Config.loadBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", this) && medicine.isHumira) {
                launchHumiraWizard();
            } else {
                // Example: 21 pill days and 7 break days build cycle data from the group's start
                // date; 0 pill days sets no cycle and posts no event.
                if (medicine.cyclePillDays > 0) {
                    ScheduleGroup.CycleData cycleData = new
                            ScheduleGroup.CycleData(group.getStartDate(), medicine.cyclePillDays, medicine.cycleBreakDays, medicine.cycleShowPlacebo);
                    if (medicine.isNuvaRing) {
                        isNuvaRing = true;
                    } else {
                        isBirthControl = true;
                    }
                    group.setCycleDataResetSchedule(cycleData);
                }
                refreshCards();

                if (isBirthControl) {
                    launchBirthControlConfig();
                } else if (isNuvaRing) {
                    launchNuvaRingConfig();
                }
            }
        }
    }

    private void launchNuvaRingConfig(){
        // Posts an event class nested in AddMedCalendarCard on the shared bus; this activity has
        // no handler for it.
        BusProvider.getInstance().post(new AddMedCalendarCard.ShowNuvaRingConfigEvent());
    }

    private void launchBirthControlConfig(){
        BusProvider.getInstance().post(new AddMedCalendarCard.ShowCycleConfigEvent());
    }

    private void launchHumiraWizard() {
        // Gives the group a dedicated schedule's defaults and hands it to HumiraEditMed, then
        // finishes through the override above. FLAG_ACTIVITY_FORWARD_RESULT passes any result this
        // activity owed its caller on to the new screen.
        Intent intent = new Intent(this, HumiraEditMed.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        HumiraSchedule.setGroupDefaults(group, user, this);
        intent.putExtra("group", group);
        intent.putExtra("isNewMedicine", true);
        startActivity(intent);
        finish();
    }

    /**
     * Copies only what the predefined medicine sets: the name when non-empty, shape and color only
     * as a pair, dose and type only when both are positive, times a day when positive, and food
     * instructions unless -1.
     */
    private void setAutoConfigureDefaults(PreDefinedMedicineOld medicine) {
        //set med defaults
        if (!TextUtils.isEmpty(medicine.name)) {
            group.getMedicine().setName(medicine.name);
        }
        if (!TextUtils.isEmpty(medicine.shape) && !TextUtils.isEmpty(medicine.color)) {
            group.getMedicine().setShape(medicine.shape);
            group.getMedicine().setColor(medicine.color);
        }

        //group defaults
        if (medicine.doseValue > 0 && medicine.doseType > 0) {
            group.setDose(medicine.doseValue);
            group.setType(medicine.doseType);
        }
        if (medicine.timesAday > 0) {
            GeneralHelper.generateTimeQuantString(medicine.timesAday, group);
        }
        if (medicine.foodInstrType != -1) {
            group.setFoodInstructions(medicine.foodInstrType);
        }
    }

    /**
     * Pending mixpanel events are flushed once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mixpanel != null) {
            mixpanel.flush();
        }

    }



	/**
	 * The first back with unsaved changes, or before any medicine was ever saved, shows
	 * ConfirmExitDialog instead of leaving. Both flags are updated first, so the next back leaves
	 * unless Keep editing sets them again. An open questions fragment or the summary flow always
	 * goes straight back.
	 */
	@Override
	public void onBackPressed() {
		alooma.trackEvent("back from add medicine");

        if (this.isfirstTimeOnWizard) {
            mixpanel.trackEvent("Back from Add Med");
            logChangedParamsToGA("(1st back)");
        }

        // Looked up in the platform fragment manager, the one the questions fragment is expected
        // in.
        Fragment fragment = getFragmentManager().findFragmentByTag(QuestionsFragment.class.getSimpleName());
        if (fragment == null && (dirtyFlag || !isMedSavedOnce) && !comeFromMedsSummaryActivity) {
            dirtyFlag = false;
            isMedSavedOnce = true;
            DialogFragment confirmDialog = new ConfirmExitDialog();
            confirmDialog.show(getFragmentManager(), "confirm");
        }
        else {
            super.onBackPressed();
        }
	}

    /**
     * Static so the platform can recreate it; it reaches the activity through getActivity() and
     * changes its fields directly.
     */
    private static class ConfirmExitDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            final WizardActivity activity = (WizardActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.exit_dialog_title);
            builder.setMessage(R.string.exit_dialog_notification);
            builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Invalid data only closes the dialog, leaving the user in the wizard with the
                    // fragment's validation shown.
                    if(!activity.validateData()){
                        dialog.dismiss();
                        return;
                    }
                    if(activity.group.isScheduled()){
                        activity.onSaveScheduledMedicine();
                    } else{
                        activity.onSaveOnDemandMedicine();
                    }
                }
            });

            // Keep editing restores both flags, so the next back asks again.
            builder.setNegativeButton(R.string.btn_keep_editing, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activity.getCurrentFragment().refreshViews();
                    activity.dirtyFlag = true;
                    activity.isMedSavedOnce = false;
                }
            });

            // Discard closes the wizard without saving and blocks any later save.
            builder.setNeutralButton(R.string.btn_discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activity.finish();
                    activity.notSaveMed = true;
                }
            });
            return builder.create();
        }
    }

    /**
     * A silent medicine is configured right away; otherwise the user is asked first, and a Yes
     * comes back as a SetAutoConfigureEvent on the bus. Any exception, such as showing a dialog
     * after state was saved, is only logged.
     */
    @Override
    public void showPredefinedScheduleDialog(final PreDefinedMedicineOld medicine) {
        try {
            if (!medicine.isSilentAutoConfigure) {
                AutoConfigureDialog newFragment = AutoConfigureDialog.newInstance(medicine);
                newFragment.show(getFragmentManager(), "showPredefinedScheduleDialog");
            } else {
                autoConfigureGroup(medicine);
            }

        } catch (Exception e) {
            Mlog.e(tag, "showPredefinedScheduleDialog", e);
        }
    }

    /**
     * Keeps the medicine in its arguments, so a recreated dialog still has it.
     */
    private static class AutoConfigureDialog extends DialogFragment {
        private static String ARG_MEDICINE = "med";

        public static AutoConfigureDialog newInstance(PreDefinedMedicineOld medicineOld) {
            AutoConfigureDialog f = new AutoConfigureDialog();

            Bundle args = new Bundle();
            args.putSerializable(ARG_MEDICINE, medicineOld);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            final PreDefinedMedicineOld medicine = (PreDefinedMedicineOld) getArguments().getSerializable(ARG_MEDICINE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.addmed_alert_title);
            builder.setMessage(getString(R.string.addmed_alert_message, medicine.name));
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    WizardActivity activity = (WizardActivity)getActivity();
                    // Posts only while the activity is not finishing, so a closing wizard is not
                    // reconfigured.
                    if (!activity.isFinishing()) {
                        BusProvider.getInstance().post(new SetAutoConfigureEvent(medicine));
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_no, null);
            return builder.create();
        }
    }

    public static class SetAutoConfigureEvent {
        public PreDefinedMedicineOld medicine;

        SetAutoConfigureEvent(PreDefinedMedicineOld medicine) {
            this.medicine = medicine;
        }
    }

    /**
     * Receives the SetAutoConfigureEvent posted by AutoConfigureDialog's Yes button and runs
     * autoConfigureGroup with its medicine.
     */
    @Subscribe
    public void onShowCycleConfigEvent(SetAutoConfigureEvent event) {
        autoConfigureGroup(event.medicine);
    }


    /**
     * A TreeSet keeps the names sorted and unique, so the analytics label does not depend on the
     * order of edits.
     */
    private Set<String> gaChangedParams = new TreeSet<String>();

    /**
     * Example: reports of dose, name and dose give the label "dose,name," with a trailing comma;
     * an empty set sends nothing.
     */
    private void logChangedParamsToGA(String msgSuffix) {
        StringBuilder paramsLabel = new StringBuilder();
        for(String param : gaChangedParams) {
            paramsLabel.append(param).append(',');
        }
        if (paramsLabel.length() > 0) {
            AnalyticsHelper.sendGA("App usage", "AddMed content change "+msgSuffix, paramsLabel.toString());
        }
    }

    /**
     * Only a true isChanged marks the wizard dirty; a false report never clears it.
     */
    @Override
    public void onDataChangedByUser(boolean isChanged, String paramName) {
        if (isChanged) {
            dirtyFlag = true;
        }

        Mlog.v(WizardActivity.tag, "dirty param: " + paramName +", "+isChanged);

        // Every reported parameter is recorded for analytics, including reports with isChanged false.
        gaChangedParams.add(paramName);
    }

    /**
     * The medicine name autocomplete is offered only when adding.
     */
    @Override
    public boolean isMedNameAutocompleteEnabled() {
        return !isEditMedicineMode();
    }

    @Override
    public void addMixpanelProperty(String propName, String propValue) {
        mixpanel.addProperty(propName, propValue);
    }

    /**
     * Bus handler for the save result; it forwards the saved group to onMedicineSaved.
     */
    @Subscribe
    public void onMedicineSavedEvent(GroupSavedEvent event) {
        onMedicineSaved(event.group);
    }

    private MixpanelWrapper mixpanel;
    AloomaWrapper alooma;

    /**
     * Any take from the take-now dialog ends the wizard; the time, amount and group passed in are
     * not used here.
     */
    @Override
    public void onUnscheduledItemTakeClick(Calendar groupTime, float amount, ScheduleGroup group) {
        finish();
    }

    boolean isfirstTimeOnWizard;
    /**
     * Guards onMedicineSaved, so a second event cannot open a second prompt or finish again.
     */
    private boolean onMedicineSavedCalled;

    /**
     * Records that a medicine was saved and puts the group in the result on every call. Only on
     * the first call does it start a watch sync and pick one exit: the take-now prompt for a new
     * as-needed save, the main screen during onboarding, or a plain finish.
     */
    final void onMedicineSaved(ScheduleGroup group) {
        Config.saveMedSavedOncePref(true, this);
        alooma.addSuperPropertyOnce("med saved once", true);
        alooma.registerSuperPropertiesOnce();

        resultData.putExtra("group", group);
        setResultDataOnFinish();
        if (!onMedicineSavedCalled) {
            onMedicineSavedCalled = true;
            DalyWatchSyncService.startSync(this);

            if (needToLaunchTakeOnDemandDialog) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The field takes the group from the event, which the prompt's title then reads.
                this.group = group;
                AlertDialog takeDialog = createTakeOnDemandDialog(group);
                takeDialog.show();
                needToLaunchTakeOnDemandDialog = false;
            } else if (isfirstTimeOnWizard) {
                startMainActivity(group);
            } else {
                finish();
            }
        }
    }

    /**
     * Puts the edited group back into the line that was passed in and returns it as the result;
     * nothing is written to the database here.
     */
    private void setScheduleGroupLine() {
    	scheduleGroupLine.scheduleGroup = group;
    	resultData.putExtra("scheduleGroupLine", scheduleGroupLine);
    	setResult(RESULT_OK, resultData);
        finish();

    }
    
    /**
     * CLEAR_TOP brings an existing MainActivity forward and closes the screens above it; the
     * onboarding experiment value is passed on only if present.
     */
    final void startMainActivity(ScheduleGroup group) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("showMedSnackBar", true);
        i.putExtra("group", group);
        if (getIntent().hasExtra(ON_BOARDING_EXPERIMENT)) {
            i.putExtra(ON_BOARDING_EXPERIMENT, getIntent().getStringExtra(ON_BOARDING_EXPERIMENT));
        }
        startActivity(i);
        finish();
    }

    /**
     * Prepares a scheduled group to be saved.
     * @param group - group to save
     * @return to be saved group
     */
    public static ScheduleGroup saveScheduleMedicine(ScheduleGroup group) {
    	// Changes and returns the same object. Clearing the child and the last handled item leaves
    	// no link to an earlier schedule.
    	group.setScheduled(true);
    	group.setAlertUser(true);
    	group.setActive(true);
    	group.setState(GroupState.LOCAL);
        group.setLastInternalScheduleBeforeDelete(null);
        group.setChildGroup(null);

        return group;
    }

    /**
     * Unlike saveScheduleMedicine, this clears the scheduled flag on the medicine rather than the
     * group, and activates the group through setStatus rather than setActive.
     */
    public static ScheduleGroup saveOnDemandMedicine(ScheduleGroup group) {
    	group.getMedicine().setScheduled(false);
        group.setAlertUser(true);
        group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
    	group.setState(GroupState.LOCAL);
        group.setLastInternalScheduleBeforeDelete(null);
        group.setChildGroup(null);
        return group;
    }
    
    
    /**
     * Request codes matched in onActivityResult; within this class, only LAUNCH_ADD_DOCTOR is
     * started for a result.
     */
    public static final int LAUNCH_ADD_USER = 2;
    public static final int LAUNCH_CONFIGURE_CYCLE = 3;
    public static final int LAUNCH_ADD_DOCTOR = 4;

    /**
     * The contract both tab fragments meet, so this activity can validate, refresh and create
     * defaults without knowing which tab is open.
     */
    public static interface AddMedFragmentCallback {
        public void refreshViews();
        public boolean validateAllCards();
        public void showMoreOptions(boolean scrollToBottom);
        public ScheduleGroup setNewGroupDefaults(User user, Context context);
    }

    /**
     * Maps questionnaire answers 1 to 4 to analytics labels. Any other number sends nothing but
     * still leaves through finishActivity. Answer 4 also sets sendFeedback, so finishActivity
     * passes an email subject on.
     */
    @Override
    public void optionSelected(int option) {
        // A local wrapper that shadows the alooma field, so the source property is added only
        // here.
        AloomaWrapper alooma = new AloomaWrapper();
        String value = null;
        
        switch(option) {
    	case 1:
    		value = "didn't find the scheduling";
    		break;
    	case 2:
    		value = "app is not clear";
    		break;
    	case 3:
    		value = "can't find my medication";
    		break;
    	case 4:
    		value = "other";
    		//pop the email page
    		sendFeedback = true;
    		break;
    	}

		if (!TextUtils.isEmpty(value)) {
			alooma.addProperty("source", "add med");
			alooma.trackEventAndDescription("addmed questionnaire", value);
		}
		
		finishActivity();
        
    }

	private boolean sendFeedback;
	
	
	/**
	 * During onboarding this opens MainActivity directly; otherwise it returns through the result.
	 * When feedback was chosen, either way carries the email subject and suppresses the
	 * saved-medicine snackbar. Example: answer 4 outside onboarding sets RESULT_OK with
	 * emailSubject and then finishes.
	 */
	@Override
	public void finishActivity() {
		String emailSubject = getString(R.string.questions_dialog_email_subject);
		if (isfirstTimeOnWizard) {
    		Intent i = new Intent(this, MainActivity.class);
    		i.putExtra(ON_BOARDING_EXPERIMENT, getIntent().getStringExtra(ON_BOARDING_EXPERIMENT));
    		if (sendFeedback) {
    			i.putExtra("emailSubject", emailSubject);
    			i.putExtra("notShowMedSnackBar", true);
    		}
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	finish();
    	} else {
    		if (sendFeedback) {
    			resultData.putExtra("emailSubject", emailSubject);
    			resultData.putExtra("notShowMedSnackBar", true);
    			setResult(RESULT_OK, resultData);    			
    		}
    		finish();
    	}
	}
}
