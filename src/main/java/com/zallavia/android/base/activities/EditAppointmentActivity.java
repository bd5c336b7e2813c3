/*
 * Hosts a form for creating or editing one appointment, and every field change is written straight
 * into a single shared Appointment object. Text watchers, date and time pickers, the doctor
 * spinner and the reminder dialog all update that object and set isDataChanged. On Done, the
 * appointment is sent to AlarmService with an add or update action and a progress indicator is
 * shown. The screen closes only when onAppointmentUpdated reports success. refreshViews redraws
 * the form from the appointment after each picker change, on start, and after a doctor is added in
 * EditDoctorActivity.
 */
package com.zallavia.android.base.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.ConfirmationExitDialogFragment;
import com.zallavia.android.base.client.fragments.ReminderDialogFragment;
import com.zallavia.android.base.client.views.EditTextLayout;
import com.zallavia.android.base.client.views.TextViewDoubleLayout;
import com.zallavia.android.base.client.views.TextViewLayout;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.AppointmentUpdatedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Allows creation and editing of appointments.
 */
public class EditAppointmentActivity extends DefaultFragmentActivityActionBar
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener,
                   ConfirmationExitDialogFragment.DialogListener, ReminderDialogFragment.DialogListener {

    private static final String TAG = "AppointmentDetailsActivity";

    /**
     * Request code for EditDoctorActivity; onActivityResult only takes a doctor from results that
     * carry this code and RESULT_OK.
     */
    public static final int LAUNCH_ADD_DOCTOR = 1;

    /**
     * Bundle keys that carry the reminder choice and its changed flag across recreation.
     */
    private static final String REMINDER_OPTION = "reminderOption";
    private static final String REMINDER_CHANGED = "reminderChanged";

    /**
     * Index into the reminder options arrays that a new appointment starts from.
     */
    private static final int REMINDER_DEFAULT_CHOICE = 0;

    /**
     * The working copy of the appointment. Every edit writes here, it is the payload sent to
     * AlarmService, and it is returned to the caller on success.
     */
    Appointment appointment;

    private SimpleDateFormat timeFormat;

    private TextViewDoubleLayout dateTimeLayout;

    private Spinner doctorSpinner;

    private AppointmentDoctorsSpinnerAdapter doctorsAdapter;

    private EditText title;

    private DateFormat dateFormat;

    private EditTextLayout notesLayout;

    private EditTextLayout locationLayout;

    private TextViewLayout reminderLayout;

    /**
     * Whether the user picked a reminder option or moved the date in this session; kept across
     * recreation.
     */
    private boolean reminderChanged;

    /**
     * Doctors from the database plus two placeholder entries, one at the front and one at the end;
     * rebuilt on every refreshViews.
     */
    private List<Doctor> doctorsList;

    private boolean isNewAppointment;

    /**
     * Position of the trailing add-doctor placeholder, equal to the number of real doctors plus
     * one.
     */
    int addDoctorIdx;

    /**
     * Index into reminder_options_array and reminder_options_values_array, which are read as
     * parallel arrays.
     */
    private int reminderOption;

    /**
     * Minutes subtracted from the appointment time to get the reminder time.
     */
    private int reminderNumber;

    /**
     * Drives the exit confirmation in onBackPressed; any field edit sets it.
     */
    boolean isDataChanged;

    private String activityInitiator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.appointment_screen_new);

        this.setMaterialTransitions();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);


        String[] reminderOptionsTitle = getResources().getStringArray(R.array.reminder_options_array);
        int[] reminderOptionsValues = getResources().getIntArray(R.array.reminder_options_values_array);

        isNewAppointment = false;

        // After recreation, state comes from the bundle; on a fresh launch it comes from the
        // intent extras.
        if (savedInstanceState != null) {
            // use the saved activity state
            appointment = (Appointment) savedInstanceState.getSerializable("appointment");
            isNewAppointment = savedInstanceState.getBoolean("isNewAppointment", false);
            reminderOption = savedInstanceState.getInt(REMINDER_OPTION, REMINDER_DEFAULT_CHOICE);
            reminderChanged = savedInstanceState.getBoolean(REMINDER_CHANGED, false);
        }
        else {
            appointment = (Appointment) this.getIntent().getSerializableExtra("appointment");
            if (getIntent().hasExtra("INITIATOR")) {
                activityInitiator = getIntent().getStringExtra("INITIATOR");
            }

            // A missing appointment extra means this is a new appointment, optionally pre-filled
            // with a doctor passed by the caller.
            if (appointment == null) {
                isNewAppointment = true;
                appointment = new Appointment(true);
                reminderOption = REMINDER_DEFAULT_CHOICE;

                Doctor doctor = (Doctor) this.getIntent().getSerializableExtra("doctor");
                appointment.setDoctor(doctor);
            }
            // appointment existed before
            else {
                // An existing appointment maps its stored reminder back to an option index.
                reminderOption = appointment.parseReminderToOption(this);

            }
            reminderChanged = false;
        }
        // The minutes value is looked up by index, so reminderOption must be a valid index into
        // the values array.
        reminderNumber = reminderOptionsValues[reminderOption];

        title = (EditText) findViewById(R.id.editTextAppointmentTitle);
        // Each watcher trims the text, stores it on the appointment and marks the form dirty;
        // setText calls in refreshViews also trigger these watchers.
        title.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(final Editable s) {
                String newTitle = s.toString().trim();
                appointment.setTitle(newTitle);
                isDataChanged = true;
            }
        });
        title.requestFocus();

        dateTimeLayout = (TextViewDoubleLayout) findViewById(R.id.dateTimeLayout);
        // The left half of the double layout shows and edits the date, and the right half the
        // time.
        dateTimeLayout.getLeftTextView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.requestFocus();
                showDatePicker();
            }
        });

        dateTimeLayout.getRightTextView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.requestFocus();
                showTimePicker();
            }
        });

        locationLayout = (EditTextLayout) findViewById(R.id.locationLayout);
        locationLayout.getEditText().addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(final Editable s) {
                String newLocation = s.toString().trim();
                appointment.setLocation(newLocation);
                isDataChanged = true;
            }
        });

        notesLayout = (EditTextLayout) findViewById(R.id.notesLayout);
        notesLayout.getEditText().addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(final Editable s) {
                String newNotes = s.toString().trim();
                appointment.setNotes(newNotes);
                isDataChanged = true;
            }
        });

        reminderLayout = (TextViewLayout) findViewById(R.id.reminderLayout);
        reminderLayout.setText(reminderOptionsTitle[reminderOption]);
        reminderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.requestFocus();
                onReminderClicked();
            }
        });

        doctorSpinner = (Spinner) findViewById(R.id.spinnerChooseDoctor);
        doctorSpinner.setOnItemSelectedListener(this);

        // Both formats must exist before refreshViews, which uses them to fill the date and time
        // texts.
        timeFormat = UIHelper.createTimeFormat(this, null);
        dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

        refreshViews();

        // Reset because refreshViews fills the text fields, which fires the watchers above and
        // would otherwise leave the form marked dirty.
        isDataChanged = false;
    }

    /**
     * Redraws the title, fields, spinner and date from the appointment. It reloads the doctor list
     * from the database on every call, so doctors added elsewhere appear.
     */
    private void refreshViews() {

        // Main Fields
        if (isNewAppointment) {
            getSupportActionBar().setTitle(R.string.appointment_add);
        }
        else {
            getSupportActionBar().setTitle(getString(R.string.appointment_edit));

            boolean wasDataChanged = isDataChanged;
            title.setText(appointment.getTitle());
            title.setSelection(title.length());

            notesLayout.setText(appointment.getNotes());

            locationLayout.setText(appointment.getLocation());

            // Filling the fields just marked the data changed through the watchers, so the flag is
            // restored to its earlier value.
            isDataChanged = wasDataChanged;
        }


        // Set DoctorSpinner Adapter
        doctorsAdapter = new AppointmentDoctorsSpinnerAdapter(this, loadDoctorsList());
        doctorSpinner.setAdapter(doctorsAdapter);
        // Selects the spinner row whose list entry equals the appointment's doctor; the
        // placeholders occupy positions 0 and addDoctorIdx.
        if (appointment.getDoctor() != null) {
            // select spinner by doctor
            doctorSpinner.setSelection(doctorsList.indexOf(appointment.getDoctor()));
        }

        Calendar date = appointment.getDate();
        // A new appointment defaults to one week ahead at the current time; for example, created
        // on a Monday at 14:05, it defaults to the next Monday at 14:05. The calendar is stored on
        // the appointment, so later pickers edit it in place.
        if (date == null) { // no date set yet
            date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_WEEK, 7);
            appointment.setDate(date);
        }

        dateTimeLayout.setTextRight(timeFormat.format(date.getTime()));
        dateTimeLayout.setTextLeft(dateFormat.format(date.getTime()));
    }

    /**
     * refreshViews runs again here as well as in onCreate, so the form also redraws when the
     * activity returns to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance().startActivity(this);
        refreshViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.getInstance().stopActivity(this);
    }

    /**
     * Opens at the appointment's current hour and minute. The dialog uses 24-hour mode exactly
     * when the AM/PM preference is off.
     */
    final void showTimePicker() {
        UIHelper.hideKeyboard(this);

        Calendar date = appointment.getDate();
        new TimePickerDialog(EditAppointmentActivity.this, EditAppointmentActivity.this,
                       date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
                !Config.loadAMPMPref(this)).show();
    }

    /**
     * Calendar.MONTH is zero-based, which matches what DatePickerDialog expects and later returns.
     */
    final void showDatePicker() {
        UIHelper.hideKeyboard(this);

        Calendar date = appointment.getDate();
        new DatePickerDialog(EditAppointmentActivity.this, EditAppointmentActivity.this, date.get(Calendar.YEAR),
                             date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Only year, month and day change; the hour and minute already on the appointment's calendar
     * are kept.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar date = appointment.getDate();

        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, monthOfYear);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        appointment.setDate(date);
        setReminder();
        reminderChanged = true;

        refreshViews();

        isDataChanged = true;
    }

    /**
     * Only the hour and minute change, and seconds are zeroed so the reminder, computed in whole
     * minutes, lands on an exact minute.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar date = appointment.getDate();

        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, 0);
        appointment.setDate(date);
        reminderChanged = true;
        setReminder();

        refreshViews();

        isDataChanged = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appointment_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's cancel icon goes through onBackPressed, so it gets the same
            // unsaved-changes check.
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.done:
                // The analytics label for an add includes the launching screen when the caller
                // passed an INITIATOR extra.
                if (isNewAppointment) {
                    AnalyticsHelper.sendGA("App usage", "Appointment", "add" +
                            (activityInitiator != null ? " (from " + activityInitiator + ")" : ""));
                    onSaveNewAppointment();
                }
                else {
                    AnalyticsHelper.sendGA("App usage", "Appointment", "edit");
                    onSaveExistingAppointment();
                }
                UIHelper.hideKeyboard(this);
                break;
        }
        return true;
    }

    /**
     * Saving is asynchronous: the appointment is handed to AlarmService and the screen stays open
     * under a progress indicator until onAppointmentUpdated reports the outcome.
     */
    private void onSaveExistingAppointment() {
        // Title cannot be empty
        if (TextUtils.isEmpty(appointment.getTitle()))
            appointment.setTitle(getResources().getString(R.string.appointment_title_default));

        // The reminder is recomputed from the final date and the current option before the
        // appointment is sent.
        setReminder();

        final Intent i = new Intent(this, AlarmService.class);
        i.putExtra("appointment", appointment);
        i.setAction("update_appointment");
        this.startService(i);

        showProgress();
    }

    /**
     * The chosen option comes back through onReminderOptionClick.
     */
    final void onReminderClicked() {
        UIHelper.hideKeyboard(this);
        new ReminderDialogFragment().show(this.getFragmentManager(), "reminder_dialog");
    }

    /**
     * Same flow as onSaveExistingAppointment, but with the add_appointment action.
     */
    private void onSaveNewAppointment() {
        // Title cannot be empty
        if (TextUtils.isEmpty(appointment.getTitle()))
            appointment.setTitle(getResources().getString(R.string.appointment_title_default));

        setReminder();
        Mlog.d("onSaveNewAppointment", "title: " + appointment.getTitle());

        final Intent i = new Intent(this, AlarmService.class);
        i.putExtra("appointment", appointment);
        i.setAction("add_appointment");
        this.startService(i);

        showProgress();
    }

    /**
     * Derives the reminder time from the appointment date; for example, an appointment at 10:00
     * with reminderNumber 30 gets a reminder at 09:30 on the same day. A fresh Calendar is used so
     * the appointment's own date is not shifted.
     */
    private void setReminder() {
        // With a chosen value of 0 or less the reminder is cleared to null.
        if (reminderNumber > 0) {
            Calendar date = Calendar.getInstance();
            date.setTime(appointment.getDate().getTime());
            date.add(Calendar.MINUTE, -reminderNumber);
            appointment.setReminder(date);
        }
        else {
            appointment.setReminder(null);
        }
    }

    /**
     * Ends the progress started by a save; on success it returns the appointment to the caller
     * with RESULT_OK and closes.
     */
    @Subscribe
    public void onAppointmentUpdated(final AppointmentUpdatedEvent event) {
        Mlog.v("alarmservice.", "got AppointmentUpdatedEvent");

        hideProgress();

        // On failure the screen stays open with its edits intact, so the user can retry Done.
        if (!event.successs) {
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("appointment", appointment);
            this.setResult(RESULT_OK, intent);

            this.supportFinishAfterTransition();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The result of hideProgress is saved under restoreProgress, so a save in flight during
        // recreation is recorded in the bundle.
        outState.putBoolean("restoreProgress", hideProgress());

        outState.putSerializable("appointment", appointment);
        outState.putBoolean("isNewAppointment", isNewAppointment);
        outState.putInt(REMINDER_OPTION, reminderOption);
        outState.putBoolean(REMINDER_CHANGED, reminderChanged);

        super.onSaveInstanceState(outState);
    }

    /**
     * Position 0 is the no-doctor placeholder and position addDoctorIdx is the add-doctor entry;
     * every other position is a real doctor.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;

        Mlog.d(TAG, "spinner onItemSelected");

        switch (spinner.getId()) {
            case R.id.spinnerChooseDoctor:
                Mlog.d(TAG, "click on new doctor");
                if (position == 0) {
                    appointment.setDoctor(null);
                }
                else if (position == addDoctorIdx) {
                    // The doctor is cleared before EditDoctorActivity opens; onActivityResult sets
                    // the new doctor only if one is created.
                    appointment.setDoctor(null);
                    addNewDoctor();
                }
                else {
                    Doctor doctor = doctorsAdapter.getItem(position);
                    appointment.setDoctor(doctor);
                }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Renders the doctor list with special rows for the first placeholder and for addDoctorIdx.
     * getView draws the closed spinner and getDropDownView draws the open list.
     */
    class AppointmentDoctorsSpinnerAdapter extends ArrayAdapter<Doctor> {

        private int layoutId = R.layout.simple_doctor_line;

        public AppointmentDoctorsSpinnerAdapter(Context context, List<Doctor> doctors) {
            super(context, R.layout.simple_doctor_line, doctors);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                LayoutInflater i = LayoutInflater.from(this.getContext());
                row = i.inflate(layoutId, null);
            }

            TextView tv = (TextView) row.findViewById(R.id.simple_doctor_spinner_text);
            ImageView iv = (ImageView) row.findViewById(R.id.simple_doctor_spinner_avatar);

            if (position == 0) {
                tv.setText(R.string.appointment_choose_doctor);
                // Heights are converted from dp; for example, 56 dp at a density of 2.0 gives a
                // row height of 112 px.
                tv.setHeight((int) (56 * getResources().getDisplayMetrics().density));
                tv.setGravity(Gravity.CENTER);
                int padding = (int) (4 * getResources().getDisplayMetrics().density);
                tv.setPadding(padding, 0, padding, 0);
                iv.setVisibility(View.GONE);
            }
            else if (position == addDoctorIdx) {
                // When the add-doctor entry is selected, the closed spinner shows nothing in its
                // place.
                tv.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
            }
            else {
                Doctor doctor = this.getItem(position);
                tv.setText(doctor.getName());
                iv.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), getContext()));
            }

            return row;
        }

        @Override
        public View getDropDownView(int position, View row, ViewGroup parent) {
            // Any drawing of the open drop-down list marks the form as changed.
            isDataChanged = true;

            if (row == null) {
                LayoutInflater i = LayoutInflater.from(this.getContext());
                row = i.inflate(layoutId, null);
            }

            TextView tv = (TextView) row.findViewById(R.id.simple_doctor_spinner_text);
            ImageView iv = (ImageView) row.findViewById(R.id.simple_doctor_spinner_avatar);

            if (position == 0) {
                tv.setText(R.string.appointment_spinner_none);
                iv.setImageDrawable(UIHelper.getAvatarDrawable(
                        getResources().getResourceName(R.drawable.ic_no_doctor), getContext()));
            }
            else if (position == addDoctorIdx) {
                tv.setText(R.string.add_doctor_title);
                iv.setImageDrawable(UIHelper.getAvatarDrawable(
                        getResources().getResourceName(R.drawable.ic_add_doctor), getContext()));
            }
            else {
                Doctor doctor = this.getItem(position);
                tv.setText(doctor.getName());
                // Rows are recycled between positions, so visibility is set explicitly when a
                // doctor row is drawn.
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), getContext()));
            }

            return row;
        }
    }

    /**
     * Builds the spinner's backing list. With three saved doctors, for example, position 0 is the
     * blank placeholder, positions 1 to 3 are the sorted doctors, and addDoctorIdx is 4, giving
     * five entries.
     */
    private List<Doctor> loadDoctorsList() {
        User user = getApplicationContext().getDefaultUser();
        doctorsList = DatabaseManager.getInstance().getAllUserDoctors(user);

        Collections.sort(doctorsList, new Doctor.DoctorsComparator());

        Doctor noDoctorFake = new Doctor();
        Doctor addDoctorFake = new Doctor();

        doctorsList.add(0, noDoctorFake);
        // Taken after the front placeholder is inserted, so it always points past the last real
        // doctor.
        addDoctorIdx = doctorsList.size();
        doctorsList.add(addDoctorIdx, addDoctorFake);

        return doctorsList;
    }

    /**
     * Launches EditDoctorActivity for a result under LAUNCH_ADD_DOCTOR, tagged so that screen
     * knows it was opened from an appointment.
     */
    private void addNewDoctor() {
        (new AloomaWrapper()).trackEvent("add doctor", "edit appointment");
        Intent intent = new Intent(this, EditDoctorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sentFrom", "appointment");
        this.startActivityForResult(intent, LAUNCH_ADD_DOCTOR);
    }

    /**
     * Called when the user confirms leaving; returns RESULT_CANCELED and discards the edits held
     * in appointment.
     */
    @Override
    public void onConfirmExitClicked() {
        this.setResult(RESULT_CANCELED);
        this.supportFinishAfterTransition();
    }

    /**
     * The doctor created in EditDoctorActivity is set on the appointment, and refreshViews reloads
     * the list so that doctor appears and is selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((EditAppointmentActivity.LAUNCH_ADD_DOCTOR == requestCode) && (resultCode == RESULT_OK)) {
            UIHelper.hideKeyboard(this);

            Doctor doctor = (Doctor) data.getSerializableExtra("doctor");
            appointment.setDoctor(doctor);
            refreshViews();
        }
    }

    /**
     * With unsaved changes, the first back press asks for confirmation instead of leaving.
     */
    @Override
    public void onBackPressed() {
        UIHelper.hideKeyboard(this);

        if (isDataChanged) {
            // The flag is cleared before the dialog shows, so if the dialog is dismissed another
            // back press leaves without asking.
            isDataChanged = false;
            ConfirmationExitDialogFragment exitDialog = ConfirmationExitDialogFragment.newInstance();
            exitDialog.show(this.getFragmentManager(), "confirm_exit");
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Updates the label, the minutes value and the option index from the chosen position, then
     * recomputes the reminder right away with reminderChanged set.
     */
    @Override
    public void onReminderOptionClick(int option) {
        String[] reminderOptionsTitle = getResources().getStringArray(R.array.reminder_options_array);
        int[] reminderOptionsValues = getResources().getIntArray(R.array.reminder_options_values_array);

        reminderLayout.setText(reminderOptionsTitle[option]);

        reminderNumber = reminderOptionsValues[option];

        reminderOption = option;
        reminderChanged = true;

        isDataChanged = true;

        setReminder();
    }

    /**
     * The slide-up transition is used only when the launching intent sets slideFromBottom.
     */
    @Override
    public void setMaterialTransitions() {
        if (getIntent().getBooleanExtra("slideFromBottom", false)) {
            this.setMaterialTransitions(Gravity.BOTTOM);
        }
    }

}
