/*
 * Lets the user pick a time of day and, optionally, a quantity, then reports both to a listener.
 * newInstance packs the listener id, start time, quantity and a show-quantity flag into the
 * arguments, and onCreateDialog loads them into the TimePicker and PlusMinusView. Both buttons
 * look up the listener from listenerResId: -1 means the activity, -2 the target fragment, and any
 * other value a view id in the activity. Whatever is found must implement HoursPickerCallback. On
 * Set, the chosen hour, minute and quantity go into a HoursLineHolder, and dismiss is called only
 * when the listener returns true.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.views.PlusMinusView;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A fragment showing a time and quantity picker (used, for example, when adding a new alarm slot)
 */
public class HoursPickerDialog extends DialogFragment {

	/**
	 * Assigned in onCreateDialog; onSetClicked reads it later, so the two share this state.
	 */
	private TimePicker timePicker;
	private PlusMinusView quantityWidget;
	/**
	 * Starts at 1 but is overwritten from the arguments in onCreateDialog.
	 */
	private float qunatity = 1;
	/**
	 * Copied from the arguments so onSetClicked knows whether the quantity widget was visible.
	 */
	private boolean showQuantityPicker;

	/**
	 * listenerResId selects who receives the result: -1 for the activity, -2 for the target
	 * fragment, otherwise a view id.
	 */
	public static HoursPickerDialog newInstance(int listenerResId, Date date, float quantity, boolean showQuantityPicker) {

		Bundle args = new Bundle();
		args.putInt("listenerResId", listenerResId);

		// set current time
		if (date != null) {
			args.putLong("time", date.getTime());
		} else {
			// Only hour and minute matter, because onCreateDialog reads back just those two
			// fields.
			Calendar cal = Calendar.getInstance();
			// set default initial 9:00
			cal.set(Calendar.HOUR_OF_DAY, 9);
			cal.set(Calendar.MINUTE, 0);
			// set millis
			args.putLong("time", cal.getTimeInMillis());
		}

		// A zero or negative quantity is replaced with 1; for example, -2 is stored as 1.
		if (quantity > 0) {
			// The key "qunatity" must match the key onCreateDialog reads.
			args.putFloat("qunatity", quantity);
		} else {
			args.putFloat("qunatity", 1);
		}

		args.putBoolean("showQuantityPicker", showQuantityPicker);

		HoursPickerDialog fragment = new HoursPickerDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);

        builder.setTitle(R.string.addmed_set_time_and_quantity);
		builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onSetClicked();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onCancelClicked();
				dialog.cancel();
			}
		});

		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View rootView = inflater.inflate(R.layout.hours_picker, null);
		builder.setView(rootView);

		timePicker = (TimePicker) rootView.findViewById(R.id.hours_picker_time);
		// When the AM/PM preference is on, the picker shows a 12-hour clock; otherwise it shows
		// 24-hour.
		timePicker.setIs24HourView(!Config.loadAMPMPref(getActivity()));

		quantityWidget = (PlusMinusView) rootView.findViewById(R.id.hours_picker_quant_widget);

		Calendar cal = Calendar.getInstance();
		// The stored millis are converted back in the default time zone, and only the hour and
		// minute are pushed into the picker.
		cal.setTimeInMillis(getArguments().getLong("time"));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		// set current qunatity
		qunatity = getArguments().getFloat("qunatity");
		showQuantityPicker = getArguments().getBoolean("showQuantityPicker");

		if (!showQuantityPicker) {
			rootView.findViewById(R.id.hours_picker_quant_text).setVisibility(View.GONE);
			rootView.findViewById(R.id.hours_picker_quant_widget).setVisibility(View.GONE);
		} else {
			quantityWidget.setValues(qunatity, 0.25F, 10000.0F, 0.25F);
		}

		return builder.create();
	}

	/**
	 * Uses the same listener lookup as onSetClicked. A value other than -1 or -2 is looked up with
	 * findViewById, so that view must implement the callback.
	 */
	protected void onCancelClicked() {
		HoursPickerCallback callback;
		int listenerResId = getArguments().getInt("listenerResId");

		if (listenerResId == -1) {
			//			activity
			callback = (HoursPickerCallback) getActivity();
		} else if (listenerResId == -2) {
			// fragment
			callback = (HoursPickerCallback) getTargetFragment();
		} else {
			// view
			callback = (HoursPickerCallback) getActivity().findViewById(listenerResId);
		}

		// The return value is ignored; the negative button cancels the dialog itself after this
		// call.
		callback.onHourSetCancel();
	}

	protected void onSetClicked() {
		HoursPickerCallback callback;
		int listenerResId = getArguments().getInt("listenerResId");

		if (listenerResId == -1) {
			//			activity
			callback = (HoursPickerCallback) getActivity();
		} else if (listenerResId == -2) {
			// fragment
			callback = (HoursPickerCallback) getTargetFragment();
		} else {
			// view
			callback = (HoursPickerCallback) getActivity().findViewById(listenerResId);
		}

		// The widget is read only when shown; otherwise the stored quantity is kept.
		if (showQuantityPicker) {
			qunatity = quantityWidget.getValue();
		}

		// Hour and minute come from the picker at click time. dismiss is called only when the
		// listener accepts the value.
		if (callback.onHourSet(HoursLineHolder.newInstance(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), qunatity))) {
			this.getDialog().dismiss();
		}
	}

	/**
	 * Interface for HoursPickerDialog to communicate with its listener
	 */
	public interface HoursPickerCallback {
		/**
		 * Returns whether the chosen hour was accepted, which decides whether onSetClicked
		 * dismisses the dialog.
		 */
		public boolean onHourSet(HoursLineHolder hour);

		public boolean onHourSetCancel();
	}

}
