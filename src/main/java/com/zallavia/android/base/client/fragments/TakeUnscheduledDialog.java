/*
 * Records an unscheduled dose for a schedule group at a chosen date, time and quantity.
 * onCreateDialog reads the group and a "take now" flag from the arguments, restores the quantity
 * and dates after re-creation, and wires the pickers through setupContentView. onOkBtnClicked
 * joins the selected date with the picker's hour and minute and starts AlarmService with
 * "add_item_to_scheduled_group". The item is marked pending when that moment is in the future and
 * taken otherwise, and a TakeDialogListener host is then told. onSaveInstanceState writes the same
 * keys that onCreateDialog reads.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.views.PlusMinusView;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TakeUnscheduledDialog extends DialogFragment {

    public static final String tag = "take.unscheduled.dialog";
    private ScheduleGroup group;
    private PlusMinusView numberTextWidget;
    private TakeDialogListener listener;
    private TimePicker timePicker;
    /**
     * Both calendars start at the moment the dialog is built; selectedTime seeds the time picker
     * and selectedDate seeds the date picker.
     */
    private Calendar selectedTime;
    Calendar selectedDate;
    private DatePicker datePicker;
    private TextView datePickerPreview, datePickerHeader;
    /**
     * When true, the dialog is the "take now" form: the pickers and their headers are hidden, and
     * the button reads take instead of add.
     */
    private boolean sentFromAddNow = false;


    public interface TakeDialogListener {
        public void onUnscheduledItemTakeClick(Calendar takeDate, float quantity, ScheduleGroup forGroup);
    }

    /**
     * Format for the collapsed date preview: day, short month name and four-digit year in the
     * default locale.
     */
    private SimpleDateFormat dateFormat;
    /**
     * One unit by default, used unless a saved state supplies another value.
     */
    private float quantity = 1;

    /**
     * Builds the arguments this dialog reads: the group and whether it is the "take now" form
     * (pickers hidden, the dose is recorded now). The day and index of the signature are not
     * read; the dialog's date comes from its own picker.
     */
    public Bundle setDialogArgs(Date day, ScheduleGroup group, int index, boolean sentFromAddNow) {
        Bundle args = new Bundle();
        args.putSerializable("group", group);
        args.putBoolean("sentFromAddNow", sentFromAddNow);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        group = (ScheduleGroup)getArguments().getSerializable("group");
        sentFromAddNow = getArguments().getBoolean("sentFromAddNow");

        selectedTime = Calendar.getInstance();
        selectedDate = Calendar.getInstance();
        // Reset on each build so a fresh dialog starts at one unit; saved state then overrides it.
        quantity = 1;
        // After re-creation the saved values bring back the quantity and both calendars, under the
        // keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            quantity = savedInstanceState.getFloat("quantity");
            long selecteTime = savedInstanceState.getLong("selectedTime");
            selectedTime.setTimeInMillis(selecteTime);
            long selectedInSavedInstanceDate = savedInstanceState.getLong("selectedDate");
            selectedDate.setTimeInMillis(selectedInSavedInstanceDate);
        }

        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
        builder.setTitle(R.string.take_unscheduled_title);
        final LayoutInflater li = LayoutInflater.from(getActivity());
        View view = li.inflate(R.layout.take_unscheduled_dialog, null);
        builder.setView(view);

        timePicker = (TimePicker)view.findViewById(R.id.take_unscheduled_time);
        datePicker = (DatePicker)view.findViewById(R.id.take_unscheduled_date_picker);
        datePickerPreview = (TextView)view.findViewById(R.id.take_unscheduled_date_preview);
        datePickerHeader = (TextView)view.findViewById(R.id.take_unscheduled_setdate_header);
        // The time picker's state is saved and restored with the view hierarchy. The date picker
        // is left out of parent-driven saving and is rebuilt from selectedDate by init in
        // setupContentView.
        timePicker.setSaveFromParentEnabled(true);
        timePicker.setSaveEnabled(true);
        datePicker.setSaveFromParentEnabled(false);
        datePicker.setSaveEnabled(true);

        numberTextWidget = (PlusMinusView) view.findViewById(R.id.take_unscheduled_qunatity);
        numberTextWidget.setValue(quantity);
        setupContentView();
        builder.setPositiveButton((sentFromAddNow)?R.string.button_action_take:R.string.take_unscheduled_btn_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOkBtnClicked();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);

        // The hidden pickers keep their initial values. So "take now" opened at 14:37:52 records
        // 14:37 with seconds cleared, which is not in the future and is sent as taken.
        if (sentFromAddNow) {
            timePicker.setVisibility(View.GONE);
            datePicker.setVisibility(View.GONE);
            view.findViewById(R.id.take_unscheduled_time_header).setVisibility(View.GONE);
            datePickerHeader.setVisibility(View.GONE);
            datePickerPreview.setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TakeDialogListener) {
            // Stays null unless the host implements TakeDialogListener; onOkBtnClicked checks it
            // before calling.
            listener = (TakeDialogListener)activity;
        }
    }

    private void setupContentView() {
        // Uses 24-hour mode unless the user's AM/PM preference is set.
        timePicker.setIs24HourView(!Config.loadAMPMPref(getActivity()));
        timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
        datePicker.init(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The new calendar starts from the current clock, so only its year, month and day
                // matter; onOkBtnClicked overwrites hour, minute, second and millisecond.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                selectedDate = c;
            }
        });
        datePickerPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandDatePicker();
            }
        });
        datePickerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandDatePicker();
            }
        });
        // Starts collapsed, showing only the formatted date; tapping the preview or the header
        // swaps it for the full picker.
        collapseDatePicker();
        updateViews();
    }

    private void collapseDatePicker() {
        datePickerPreview.setVisibility(View.VISIBLE);
        datePicker.setVisibility(View.GONE);
    }

    final void expandDatePicker() {
        datePickerPreview.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
    }

    private void updateViews() {
        // Filled once from selectedDate while the content view is set up.
        datePickerPreview.setText(dateFormat.format(selectedDate.getTime()));
    }

    /**
     * called when ok button is clicked
     */
    final void onOkBtnClicked() {
        quantity = numberTextWidget.getValue();

        // Cloned so that selectedDate itself does not take on the picker's time.
        Calendar possibleTime = (Calendar) selectedDate.clone();
        possibleTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
        possibleTime.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());
        // Seconds and milliseconds are zeroed so the recorded time matches the minute shown on the
        // picker.
        possibleTime.set(Calendar.SECOND, 0);
        possibleTime.set(Calendar.MILLISECOND, 0);


        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.putExtra("handledScheduledGroup", group);
        intent.putExtra("quantity", quantity);
        intent.putExtra("time", possibleTime.getTime());
        // Example: tomorrow at 08:00 is after now and gives "pending"; a moment already past gives
        // "taken".
        boolean isFuture = possibleTime.after(Calendar.getInstance());
        String status = (isFuture)? "pending" : "taken";
        intent.putExtra("status", status);


        intent.setAction("add_item_to_scheduled_group");
        getActivity().startService(intent);

        // The listener gets the same time, quantity and group that were put in the intent.
        if (listener != null) {
            listener.onUnscheduledItemTakeClick(possibleTime, quantity, group);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read from the widget so a quantity entered but not yet confirmed survives re-creation.
        quantity = numberTextWidget.getValue();
        outState.putFloat("quantity", quantity);
        outState.putLong("selectedTime", selectedTime.getTimeInMillis());
        outState.putLong("selectedDate", selectedDate.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    /**
     * showQuantity is stored as the sentFromAddNow flag, so passing true builds the "take now"
     * form.
     */
    public static TakeUnscheduledDialog newInstance(ScheduleGroup group, boolean showQuantity) {
        Bundle args = new Bundle();
        args.putSerializable("group", group);
        args.putBoolean("sentFromAddNow", showQuantity);
        TakeUnscheduledDialog dialog = new TakeUnscheduledDialog();
        dialog.setArguments(args);

        return dialog;
    }

}
