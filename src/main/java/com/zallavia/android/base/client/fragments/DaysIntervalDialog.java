/*
 * Lets the user pick an "every X days" interval of at least 2 with minus and plus buttons, and
 * previews the weekday names of the first four matching dates from a start date. The start date,
 * the starting interval and a view id for the listener come in the fragment arguments. Set passes
 * the chosen interval to the callback and dismisses the dialog. Cancel, like any other
 * cancellation, reaches onCancel, which calls onDaysIntervalCancel. The callback is looked up
 * again on each use: a view in the activity with the given id, or else the activity itself.
 */
package com.zallavia.android.base.client.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DaysIntervalDialog extends DialogFragment {
    private TextView numberText;
    private ImageButton btnMinus;
    private ImageButton btnPlus;
    private TextView exampleText;

    private Date startDate;
    /**
     * Current interval; newInstance and the minus button keep it at 2 or more, while plus has no
     * upper limit.
     */
    int number = 2;

    public interface DaysIntervalCallback {
        public void onDaysIntervalSet(int everyXDays);
        public void onDaysIntervalCancel();
    }

    public static DaysIntervalDialog newInstance(int listenerResId, Date startDate, int everyXDays) {
        Bundle args = new Bundle();
        args.putInt("listenerResId", listenerResId);
        args.putLong("startDate", startDate.getTime());
        // Raises any value below 2, e.g. 0 or 1, to 2 before it is stored.
        args.putInt("everyXDays", (everyXDays < 2) ? 2 : everyXDays);
        DaysIntervalDialog frg = new DaysIntervalDialog();
        frg.setArguments(args);
        return frg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        startDate = new Date();
        // Falls back to the current time if the arguments hold no start date.
        startDate.setTime(getArguments().getLong("startDate", System.currentTimeMillis()));
        number = getArguments().getInt("everyXDays");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.addmed_set_days_interval);

            builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    onSetClicked();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onCancelClicked();
                }
            });

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.days_interval_picker, null);
        builder.setView(v);

        numberText = (TextView) v.findViewById(R.id.days_interval_picker_qunatity);
        btnMinus = (ImageButton) v.findViewById(R.id.days_interval_picker_qunat_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrementing from 2 gives 1, which is raised back to 2, so the minimum holds.
                number--;
                if (number < 2) {
                    number = 2;
                }
                updateViews();
            }
        });
        btnPlus = (ImageButton) v.findViewById(R.id.days_interval_picker_qunat_plus);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number++;
                updateViews();
            }
        });
        exampleText = (TextView) v.findViewById(R.id.days_interval_picker_example);

        updateViews();

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getCallback().onDaysIntervalCancel();
    }

    @SuppressLint("SimpleDateFormat")
    final void updateViews() {
        String intervalText = getResources().getString(R.string.addmed_dayspicker_everyXdays, String.format(Locale.getDefault(), "%d", number)).toLowerCase(Locale.getDefault());
        numberText.setText(intervalText);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        StringBuilder s = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // Collects four short weekday names spaced number days apart, e.g. a Monday start with
        // number 3 gives Mon, Thu, Sun, Wed.
        for (int i = 0; i < 4; i++) {
            s.append(sdf.format(cal.getTime())).append(", ");
            cal.add(Calendar.DAY_OF_MONTH, number);
        }
        // Drops the trailing ", " left by the loop before adding ", ...", so the preview reads
        // "Mon, Thu, Sun, Wed, ...".
        exampleText.setText(s.substring(0, s.length() - 2) + ", ...");
    }

    protected void onCancelClicked() {
        // cancel() goes through onCancel, so this button reports onDaysIntervalCancel the same way
        // as any other cancellation of the dialog.
        getDialog().cancel();
    }

    protected void onSetClicked() {
        // Dismissing rather than cancelling keeps onCancel, and with it the cancel callback, from
        // running after a set.
        getCallback().onDaysIntervalSet(number);
        getDialog().dismiss();
    }

    private DaysIntervalCallback getCallback() {
        int listenerId = getArguments().getInt("listenerResId");
        View rootView = getActivity().findViewById(listenerId);
        // If the activity has a view with listenerResId, that view must implement
        // DaysIntervalCallback; otherwise the activity must, or the cast throws
        // ClassCastException.
        return (rootView != null) ? (DaysIntervalCallback) rootView : (DaysIntervalCallback) getActivity();
    }
}
