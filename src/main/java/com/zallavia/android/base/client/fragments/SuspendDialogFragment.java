/*
 * Shows a dialog that suspends an active schedule group or resumes a suspended one, and hands the
 * chosen action to AlarmService. The group arrives serialized in the arguments. It is reloaded
 * from DatabaseManager when the dialog is built, and again when the positive button runs
 * onOkBtnClicked. For a suspended group that is not continuous, initDurationLayout shows a
 * day-count picker and a no-end checkbox that edit the in-memory group. onOkBtnClicked sets that
 * copy aside, reloads, and moves the no-end choice onto the fresh group before starting the
 * service. A host activity that implements SuspendResumeListener is told which action was sent.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.views.PlusMinusView;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ShowProgressEvent;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.util.Date;

public class SuspendDialogFragment extends DialogFragment {
    private static final String TAG = SuspendDialogFragment.class.getSimpleName();
    private static final String ARG_ITEM = "item";
    private PlusMinusView numberTextWidget;
    /**
     * Gate checked by onOkBtnClicked before any database or service work is done.
     */
    private boolean legalnNumber = true;
    ScheduleGroup group;
    AlertDialog.Builder builder;
    /**
     * daysleft keeps the day count read when the picker opened so that unchecking no-end can
     * restore it; number holds the current count.
     */
    int daysleft, number;
    /**
     * Stays null unless the host activity implements SuspendResumeListener, so every use checks
     * for null first.
     */
    private SuspendResumeListener callback;

    public interface SuspendResumeListener {
        public void onSuspendGroupClicked();

        public void onResumeGroupClicked();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // The key matches the one newInstance writes, so this is the serialized copy of the group.
        group = (ScheduleGroup)getArguments().getSerializable(ARG_ITEM);
        // On SQLException the reload is skipped and the dialog works from the serialized copy in
        // the arguments.
        try {
            group = DatabaseManager.getInstance().getGroupData(group);
        }
        catch(SQLException e){}

        builder = new AlertDialog.Builder(getActivity(),  R.style.MaterialTheme_Dialog);
        final LayoutInflater li = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) li.inflate(R.layout.suspend_dialog, null);

        builder.setView(layout);

        TextView textWidget = (TextView) layout.findViewById(R.id.suspend_resume_message);
        String btnText = getString(R.string.suspend_button_text);

        // Only ACTIVE and SUSPENDED change the dialog; any other status keeps the layout's default
        // message and the suspend label.
        ScheduleGroup.GroupStatus status = group.getStatus();
        switch (status) {
            case ACTIVE:
                textWidget.setText(R.string.suspend_dialog_text);
                btnText = getString(R.string.suspend_button_text);
                break;
            case SUSPENDED:
                builder.setTitle(R.string.resume_dialog_title);
                btnText = getString(R.string.resume_button_text);

                // A continuous suspended group needs no duration, so it is resumed at once through
                // onOkBtnClicked without waiting for a button tap.
                if(group.isContinues()) {
                    onOkBtnClicked();
                    dismiss();
                }
                else {
                    initDurationLayout(layout, textWidget);
                }
                break;
        }

        // The positive button runs the same onOkBtnClicked path; the negative button has no
        // listener and only closes the dialog.
        builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOkBtnClicked();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);

        return builder.create();
    }

    private void initDurationLayout(final ViewGroup layout, TextView textWidget) {
        textWidget.setText(R.string.resume_not_continues);
        // Seeds the picker with the group's remaining days, e.g. 12 days left shows 12, and that
        // 12 is what unchecking no-end brings back.
        daysleft = group.getDaysToTake();
        number = daysleft;

        final LinearLayout item = (LinearLayout)layout.findViewById(R.id.suspend_resume_end_date);
        item.setVisibility(View.VISIBLE);
        final LinearLayout numberPicker = (LinearLayout) layout.findViewById(R.id.suspend_resume_end_date_picker);
        final int numberMin = getArguments().getInt("numberMin");

        final LinearLayout container = (LinearLayout)layout.findViewById(R.id.suspend_resume_picker_container);
        numberTextWidget = (PlusMinusView) numberPicker.findViewById(R.id.number_picker_qunatity);
        numberTextWidget.setValue(number);

        final CheckBox noEndCheckBox = (CheckBox)layout.findViewById(R.id.suspend_resume_no_end);
        // Checking "no end" marks the group continuous with a fixed 30 days and hides the picker;
        // unchecking restores the day count read when the dialog opened. These changes are made
        // to the in-memory group, and onOkBtnClicked carries the no-end choice to the reloaded group.
        noEndCheckBox.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox)view;
                if (cb.isChecked())
                {
                    group.setContinues(true);
                    group.setDaysToTake(30);
                    container.setVisibility(View.GONE);
                }
                else
                {
                    group.setContinues(false);
                    number = daysleft;
                    container.setVisibility(View.VISIBLE);
                }
                builder.setView(numberPicker);
            }
        });
    }

    /**
     * Stores the group under ARG_ITEM so it survives fragment re-creation and is read back in
     * onCreateDialog.
     */
    public static SuspendDialogFragment newInstance(ScheduleGroup group) {
        SuspendDialogFragment f = new SuspendDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, group);
        f.setArguments(args);

        return f;
    }

    /**
     * called when ok button is clicked
     */
    final void onOkBtnClicked() {
        if(legalnNumber) {
            try {
                // Captured before the reload because the reload replaces group, and only this copy
                // carries the no-end edits made by the checkbox.
                final ScheduleGroup edited = group;
                // The action is chosen from the status stored in the database, not from the copy
                // the dialog opened with.
                group = DatabaseManager.getInstance().getGroupData(group);
                final Intent service = new Intent(getActivity(), AlarmService.class);
                service.putExtra("sendResultEvent", false);
                // The fragment is registered only around this post and unregistered right after,
                // so it receives no later bus events.
                BusProvider.getInstance().register(this);
                BusProvider.getInstance().post(new ShowProgressEvent());
                BusProvider.getInstance().unregister(this);

                switch (group.getStatus()) {
                    case ACTIVE:
                        // suspend group
                        service.setAction("suspend_group");
                        service.putExtra("handledScheduledGroup", group);

                        if (callback != null) {
                            callback.onSuspendGroupClicked();
                        }

                        break;

                    case SUSPENDED:

                        // Example: checking no-end set the copy to continuous with 30 days, and
                        // those two values are moved onto the reloaded group here.
                        if (edited.isContinues()) {
                            group.setContinues(true);
                            group.setDaysToTake(edited.getDaysToTake());
                        }

                        // when resuming we need to refresh daysleft and startdate
                        if (!group.isContinues())
                        {
                            // For a fixed-length resume the start date becomes now and the length
                            // comes from the picker, e.g. 7 on the picker gives a run of 7 days
                            // starting today.
                            Date date = new Date();
                            group.setStartDate(date);
                            number = (int)numberTextWidget.getValue();
                            group.setDaysToTake(number);
                        }

                        service.putExtra("handledScheduledGroup", group);
                        service.setAction("resume_group");

                        if (callback != null) {
                            callback.onResumeGroupClicked();
                        }

                        break;

                }

                // When the status is neither ACTIVE nor SUSPENDED, the intent is started without
                // an action.
                getActivity().startService(service);
            }
            catch(SQLException e){
                Toast.makeText(getActivity(), R.string.toast_error_tryagain, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SuspendResumeListener) {
            callback = (SuspendResumeListener) activity;
        }
    }
}
