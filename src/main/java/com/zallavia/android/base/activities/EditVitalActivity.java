/*
 * Lets the user add a new vital measurement or edit or delete an existing one, using one of three
 * input layouts (pain slider, blood pressure pair, or a single generic value) chosen by the vital
 * type handler passed in the intent. Text watchers and the slider write every change straight into
 * the shared vitalsItem, and refreshViews copies vitalsItem back into the widgets after loading
 * and after each date or time pick. Saving checks the visible fields, writes to the database (and
 * queues a web request), refreshes the vital levels card and returns a snack
 * message. Deletion passes through a confirm dialog, a service call and a VitalsItemUpdatedEvent
 * before the screen closes.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.client.views.EditTextLayout;
import com.zallavia.android.base.client.views.TextViewDoubleLayout;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.eventbus.VitalsItemUpdatedEvent;
import com.zallavia.android.base.feed.cards.VitalLevelsCard;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.pain.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditVitalActivity extends DefaultFragmentActivityActionBar implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    public static final String TAG = EditVitalActivity.class.getSimpleName();

    /**
     * Built in onCreate from UIHelper; refreshViews uses it to format the time half of the
     * date/time row.
     */
    private SimpleDateFormat timeformat;
    /**
     * True when editing an existing item, either loaded from the intent or restored from saved
     * state; it controls the title, the delete button, slider seeding and whether save inserts or
     * updates.
     */
    private boolean updateMode = false;

    /**
     * Holds the form's state: listeners write into it, refreshViews reads from it, and
     * onSaveInstanceState stores it across recreation.
     */
    private VitalsItem vitalsItem;
    /**
     * Read from the "vital item type" extra on every creation and never restored from saved state.
     * The layout choice, labels, unit text and card refresh all depend on it, so the intent must
     * always carry it.
     */
    private VitalsTypeHandler vitalsItemType;

    private EditTextLayout notesLayout;
    private TextViewDoubleLayout dateTimeLayout;
    /**
     * Looked up for every vital type, but its watcher is attached only in the generic case.
     */
    MaterialEditText valueText;
    /**
     * The systolic and diastolic fields are assigned only in the blood pressure branch and stay
     * null otherwise.
     */
    private MaterialEditText systolicValText;
    private MaterialEditText diastolicValText;
    /**
     * Assigned only for pain vitals, so only pain code paths may use the slider fields.
     */
    private SeekBar seekBar;

    TextView seekBarValueText;
    private TextView typeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_vital);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(getString(R.string.title_add_measurement));

        // Saved state is checked first, so a recreated screen keeps the user's in-progress edits
        // instead of reloading the original item from the intent.
        if (savedInstanceState != null) {
            vitalsItem = (VitalsItem) savedInstanceState.getSerializable("vitalsItem");
            updateMode = savedInstanceState.getBoolean("updateMode");
        }
        // The intent item is used only when nothing was restored, and its presence alone is what
        // turns on edit mode.
        if (vitalsItem == null && getIntent().hasExtra("vitalsItem")) {
            vitalsItem = (VitalsItem) getIntent().getSerializableExtra("vitalsItem");
            updateMode = true;
        }

        if (updateMode) {
            // Edit mode swaps the title and reveals the delete button, which stays hidden when
            // adding.
            getSupportActionBar().setTitle(getString(R.string.title_edit_measurements));
            Button deleteButton = (Button) findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClicked();
                }
            });
        }

        vitalsItemType = (VitalsTypeHandler) getIntent().getSerializableExtra("vital item type");
        // A new item gets the current time, a fresh id and the handler's vital type. It holds no
        // entered value until a listener or save writes one.
        if (vitalsItem == null) {// if vitalsItem is null, we're in add mode.
            vitalsItem = new VitalsItem();
            vitalsItem.setTimestamp(System.currentTimeMillis());
            vitalsItem.setNewUniqueId();
            vitalsItem.setType(vitalsItemType.getVitalType());
        }

        valueText = (MaterialEditText) findViewById(R.id.vital_details_value);
        typeText = (TextView) findViewById(R.id.vital_details_valtype);
        notesLayout = (EditTextLayout) findViewById(R.id.vital_details_txt_notes);
        dateTimeLayout = (TextViewDoubleLayout) findViewById(R.id.dateTimeLayout);

        dateTimeLayout.getRightTextView().setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        dateTimeLayout.getLeftTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });

        valueText.setHint(vitalsItemType.getDisplayName());
        valueText.setFloatingLabelText(vitalsItemType.getDisplayName());

        // Exactly one of the three input wraps is made visible, and only that one gets listeners
        // attached.
        if (isPainLevel()) {
            findViewById(R.id.vital_details_pain_wrap).setVisibility(View.VISIBLE);
            findViewById(R.id.vital_details_generic_wrap).setVisibility(View.GONE);
            findViewById(R.id.vital_details_bp_wrap).setVisibility(View.GONE);
            seekBar = (SeekBar) findViewById(R.id.vital_details_pain_seek_bar);
            seekBarValueText = (TextView) findViewById(R.id.vital_details_pain_current_value);
            seekBarValueText.setText(String.valueOf(seekBar.getProgress()));

            // add mode is set to 0, unless it's in update mode
            if (!updateMode) {
                // In add mode the item starts with the slider's current progress, so saving
                // without touching the slider still stores a value.
                vitalsItem.setValue((float) seekBar.getProgress());
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekBarValueText.setText(String.valueOf(progress));
                    onPainValueChanged(progress);
                }
            });
        } else if (!isBloodPressureVital()) {
            findViewById(R.id.vital_details_generic_wrap).setVisibility(View.VISIBLE);
            findViewById(R.id.vital_details_bp_wrap).setVisibility(View.GONE);
            findViewById(R.id.vital_details_pain_wrap).setVisibility(View.GONE);
            // Each edit clears any error left by validationAndSave and pushes the parsed number
            // into vitalsItem.
            valueText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable editable) {
                    valueText.setError(null);
                    onValueChanged(editable.toString());
                }
            });

        } else {
            findViewById(R.id.vital_details_bp_wrap).setVisibility(View.VISIBLE);
            findViewById(R.id.vital_details_generic_wrap).setVisibility(View.GONE);
            findViewById(R.id.vital_details_pain_wrap).setVisibility(View.GONE);
            systolicValText = (MaterialEditText) findViewById(R.id.vital_details_bg_value_systolic);
            // Both blood pressure fields share one float in vitalsItem; each watcher rebuilds that
            // float from its own field plus the other half already stored.
            systolicValText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable editable) {
                    onBpSystolicValueChanged(editable.toString());
                }
            });

            diastolicValText = (MaterialEditText) findViewById(R.id.vital_details_bg_value_diastolic);
            diastolicValText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable editable) {
                    onBpDiastolicValueChanged(editable.toString());
                }
            });
        }


        notesLayout.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming makes whitespace-only notes count as empty, and onNotesTextChanged
                // stores those as null.
                String text = editable.toString().trim();
                onNotesTextChanged(text);
            }
        });

        timeformat = UIHelper.createTimeFormat(this, null);


        // Runs after every listener is attached, so the setText calls it makes feed back through
        // the watchers and store the same values again.
        refreshViews();
    }

    private boolean isBloodPressureVital() {
        return VitalsType.BLOOD_PRESSURE.equals(vitalsItemType.getVitalType());
    }

    private boolean isPainLevel() {
        return VitalsType.PAIN.equals(vitalsItemType.getVitalType());
    }

    /**
     * Text that is not a float, such as an empty field, "-" or ".", leaves the previous value in
     * vitalsItem rather than clearing it.
     */
    final void onValueChanged(String text) {
        try {
            float value = Float.valueOf(text);
            vitalsItem.setValue(value);
        } catch (NumberFormatException e) {}
    }

    /**
     * Example: typing "120" reads the diastolic half out of the stored value and stores
     * combineBpValues(120, diastolic). Text that is not an integer, such as "" or "12.5", is
     * ignored, so clearing the field keeps the old systolic half.
     */
    final void onBpSystolicValueChanged(String text) {
        try {
            int systolic = Integer.valueOf(text);
            int diastolic = VitalsType.getDiastolicBpValue(vitalsItem.getValue());
            float value = VitalsType.combineBpValues(systolic, diastolic);
            vitalsItem.setValue(value);
        } catch (NumberFormatException e) {}
    }
    final void onPainValueChanged(int value) {
        try {
            vitalsItem.setValue((float) value);
        } catch (NumberFormatException e) {}
    }
    /**
     * Mirror of the systolic handler: the systolic half is read from the stored value and
     * recombined with the newly typed diastolic.
     */
    final void onBpDiastolicValueChanged(String text) {
        try {
            int diastolic = Integer.valueOf(text);
            int systolic = VitalsType.getSystolicBpValue(vitalsItem.getValue());
            float value = VitalsType.combineBpValues(systolic, diastolic);
            vitalsItem.setValue(value);
        } catch (NumberFormatException e) {}
    }
    /**
     * Empty notes are stored as null, never as an empty string.
     */
    final void onNotesTextChanged(String text) {
        if (!TextUtils.isEmpty(text)) {
            vitalsItem.setNotes(text);
        } else {
            vitalsItem.setNotes(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop.
        AnalyticsHelper.getInstance().startActivity(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.getInstance().stopActivity(this);
    }

    /**
     * Copies vitalsItem into the widgets. In pain add mode the first test fails, so control falls
     * to the second branch and fills the hidden generic field while the slider keeps its layout
     * default.
     */
    private void refreshViews() {
        // refresh value
        if (isPainLevel() && updateMode) { // add mode is set to 0, unless it's in update mode
            // setProgress may fire the slider listener, which writes the same value back into
            // vitalsItem.
            seekBar.setProgress((int) vitalsItem.getValue());
            seekBarValueText.setText(String.valueOf(seekBar.getProgress()));
        } else if (!isBloodPressureVital()) {
            setEditTextNumericValue(StringHelper.roundFloatIfNeeded(vitalsItem.getValue()), valueText);
        } else {
            // These locals shadow the fields but refer to the same views that onCreate found by
            // id.
            EditText systolicValText = (EditText) findViewById(R.id.vital_details_bg_value_systolic);
            setEditTextNumericValue(String.valueOf(VitalsType.getSystolicBpValue(vitalsItem.getValue())), systolicValText);
            EditText diastolicValText = (EditText) findViewById(R.id.vital_details_bg_value_diastolic);
            setEditTextNumericValue(String.valueOf(VitalsType.getDiastolicBpValue(vitalsItem.getValue())), diastolicValText);
        }

        // The item's Calendar supplies both halves of the row: the time through timeformat and the
        // date with no time part.
        Calendar time = vitalsItem.getDate();
        dateTimeLayout.setTextRight(timeformat.format(time.getTime()));
        dateTimeLayout.setTextLeft(StringHelper.getDateFormatNoTime(this, time));

        typeText.setText(vitalsItemType.getUnitName(this));

        notesLayout.setText(vitalsItem.getNotes());
    }

    /**
     * A value of exactly "0" leaves the field blank so its hint shows; any other value is inserted
     * with the cursor moved to the end. Example: a blood pressure half of 0 becomes "0" and the
     * field stays empty.
     */
    private void setEditTextNumericValue(String value, EditText editText) {
        if ("0".equalsIgnoreCase(value)) {
            editText.setText(null);
        } else {
            editText.setText(value);
            editText.setSelection(editText.getText().toString().length());
        }
    }

    /**
     * Blood pressure needs both fields non-empty and marks each empty one with an error; pain
     * always saves because the slider always holds a value; any other type needs non-empty generic
     * text. Only length is checked, so text like "." still reaches save.
     */
    private void validationAndSave() {
        String msg = getString(R.string.enter_value);
        if (isBloodPressureVital()) {
            if (systolicValText.getText().length() == 0 && diastolicValText.getText().length() == 0) {
                systolicValText.setError(msg);
                diastolicValText.setError(msg);
            } else if (systolicValText.getText().length() == 0) {
                systolicValText.setError(msg);
            } else if (diastolicValText.getText().length() == 0) {
                diastolicValText.setError(msg);
            } else {
                save();
            }
        } else if (isPainLevel()) {
            save();
        } else {
            if (valueText.getText().toString().length() == 0) {
                valueText.setError(msg);
            } else {
                save();
            }
        }
    }

    /**
     * save details still saved in the vitalsItem field. need to set the
     * entered value
     */
    private void save() {
        // For non-pain types the generic field is parsed once more; a failed parse is ignored and
        // keeps whatever the watchers stored.
        if (!isPainLevel()) {
            try {
                float value = Float.valueOf(valueText.getText().toString());
                vitalsItem.setValue(value);
            } catch (NumberFormatException e) {
                if (!isBloodPressureVital()) {
                    valueText.setError(getString(R.string.enter_value));
                    return;
                }
            }
        }

        // New items are inserted, edited items updated; both are queued for upload, where the
        // server keeps one measurement per id.
        if (!updateMode) {
            DatabaseManager.getInstance().addVitalsItem(vitalsItem);
        } else {
            DatabaseManager.getInstance().updateVitalsItem(vitalsItem);
        }
        WebServiceHelper.createAddVitalsRequest(vitalsItem, this).enqueueAndRun(this);

        // update the vital levels card.
        VitalLevelsCard.updateVitalLevelsCard(this, vitalsItemType.getVitalType());

        // The caller gets the message in the "snackMessage" extra together with RESULT_OK.
        String msg = getString(R.string.snack_measurement_added, vitalsItemType.getDisplayName());
        Intent i = new Intent();
        i.putExtra("snackMessage", msg);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Both pickers start from the item's current date and time. The 24-hour flag is the inverse of
     * the stored AM/PM preference, and results arrive through onTimeSet and onDateSet.
     */
    final void showTimePicker() {
        Calendar now = vitalsItem.getDate();
        TimePickerDialog timeDialog = new TimePickerDialog(this, this,
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                !Config.loadAMPMPref(this));
        timeDialog.setTitle(getString(R.string.title_timedialog));
        timeDialog.show();
    }
    final void showDatePicker() {
        Calendar now = vitalsItem.getDate();
        DatePickerDialog datepicker = new DatePickerDialog(this, this,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datepicker.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vital_details_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save validates first and leaves the screen open if a field is missing; the navigation
        // icon finishes without saving. Every item is reported as handled.
        switch (item.getItemId()) {
            case R.id.action_save:
                validationAndSave();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    final void onDeleteClicked() {
        ConfirmDeleteVitalDialog dialog = new ConfirmDeleteVitalDialog();
        // The message id must be set before show so onCreateDialog can build the dialog from it.
        dialog.setTextResId(R.string.msg_delete_measurement_sure);
        dialog.show(getFragmentManager(), "confirm_delete");
    }

    final void onDeleteVitalConfirmed() {
        // Deletion is handed to a service with the item in "vitals_item". The screen stays open
        // with progress shown until onVitalsItemUpdated reports the result.
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("vitals_item", vitalsItem);
        intent.setAction("ACTION_DELETE_VITAL_ITEM");
        startService(intent);
        showProgress();
    }

    /**
     * Handles the result of the delete request. Progress is always hidden; on failure a retry
     * toast shows and the screen stays open; on success the levels card and the feed reload and
     * the item is returned to the caller in "vitals_item".
     */
    @Subscribe
    public void onVitalsItemUpdated(VitalsItemUpdatedEvent event) {
        Mlog.v("alarmservice.", "got VitalsItemUpdatedEvent");
        hideProgress();
        if (!event.successs) {
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
        } else {
            VitalLevelsCard.updateVitalLevelsCard(this, vitalsItemType.getVitalType());
            BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.DB));

            Intent i = new Intent();
            i.putExtra("vitals_item", vitalsItem);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the two keys that onCreate reads first, so edits and mode survive recreation.
        outState.putSerializable("vitalsItem", vitalsItem);
        outState.putBoolean("updateMode", updateMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Static nested dialog that confirms deletion. The positive button casts its host to
     * EditVitalActivity, so it must only be shown from this activity.
     */
    @SuppressLint("ValidFragment")
    public static class ConfirmDeleteVitalDialog extends DialogFragment {
        private int textResId;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // On recreation setTextResId is not called again, so the message id has to come back
            // from saved state.
            if (savedInstanceState != null) {
                textResId = savedInstanceState.getInt("textResId");
            }

            builder.setTitle(R.string.msg_sure);
            builder.setMessage(textResId);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EditVitalActivity) getActivity()).onDeleteVitalConfirmed();
                }
            });

            return builder.create();

        }

        public void setTextResId(int textResId) {
            this.textResId = textResId;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // We save the message we want to display.
            outState.putInt("textResId", textResId);
            super.onSaveInstanceState(outState);
        }

        public ConfirmDeleteVitalDialog() {
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute change; the date and the other fields of the item's Calendar stay
        // as they were, and the widgets then refresh.
        Calendar now = vitalsItem.getDate();
        now.set(Calendar.HOUR_OF_DAY, hourOfDay);
        now.set(Calendar.MINUTE, minute);
        vitalsItem.setDate(now);
        refreshViews();

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based like Calendar.MONTH, so it is set without adjustment.
        Calendar now = vitalsItem.getDate();
        now.set(Calendar.YEAR, year);
        now.set(Calendar.MONTH, month);
        now.set(Calendar.DAY_OF_MONTH, day);
        vitalsItem.setDate(now);
        refreshViews();
    }
}
