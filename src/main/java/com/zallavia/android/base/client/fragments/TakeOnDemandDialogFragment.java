/*
 * Shows one recorded on-demand dose: its pill image, medicine name, time taken, and a line of dose
 * and instructions, and lets permitted users delete it. The item comes from the newInstance
 * arguments in onCreate. onCreateView then inflates the layout, and setupViews fills it from the
 * item and its group. Delete sends the item id to AlarmService with a "delete" action and swaps
 * the pill picture for a spinner.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.views.PillView;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TakeOnDemandDialogFragment extends DialogFragment {

    /**
     * Log tag used by the Mlog calls in this class.
     */
    public static final String tag = "take.ondamnd.dialog";
    private ScheduleItem item;
    private static final String ARG_ITEM = "item";
    private Button deleteBtn;
    private ViewGroup root;
    public static final String TRANSATION_TAG = "take_omdemand_fragment";

    public static TakeOnDemandDialogFragment newInstance(ScheduleItem item) {
        TakeOnDemandDialogFragment fragment = new TakeOnDemandDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The key ARG_ITEM matches the one written by newInstance.
            item = (ScheduleItem) getArguments().getSerializable(ARG_ITEM);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)  {
        Mlog.d(tag, "create view");

        root = (ViewGroup)inflater.inflate(R.layout.take_ondemand_dialog, container, false);
        // Looked up before setupViews, which styles it, labels it and decides whether it is shown.
        deleteBtn = (Button)root.findViewById(R.id.take_ondemand_dialog_btn_delete);
        setupViews();
        return root;
    }

    private void setupViews() {
        Typeface BoldTypeface = Typeface.create((String)null, Typeface.BOLD);
        Typeface regularTyopface = Typeface.create((String)null, Typeface.NORMAL);

        FrameLayout pillLayout = (FrameLayout) root.findViewById(R.id.take_ondemand_dialog_pill);
        PillView p = new PillView(item, getActivity());
        pillLayout.addView(p);

        final TextView pillname = (TextView)root.findViewById(R.id.take_ondemand_dialog_pillname);
        pillname.setTypeface(BoldTypeface);
        pillname.setText(item.getGroup().getMedicine().getName());

        deleteBtn.setTypeface(regularTyopface);
        deleteBtn.setText(deleteBtn.getText().toString().toUpperCase(Locale.getDefault()));
        deleteBtn.setText(R.string.label_delete);

        boolean canDelete = false;
        // Deletion is allowed only when the owner is not an internal-not-mine relation and is
        // either an internal relation or the default user; otherwise the button is hidden and gets
        // no listener.
        if (!item.getGroup().getUser().isInternalNotmineRelation()
                && (item.getGroup().getUser().isInternalRelation() || item.getGroup().getUser().isDefaultUser())) {
            canDelete = true;
        }

        if (!canDelete) {
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteBtnClicked();
                }
            });
        }

        String dateFormat = "";
        // The ", dd-MMM" part is added only when the dose was not taken today, so yesterday's dose
        // shows the time plus day and month, and today's shows the time alone.
        if (!GeneralHelper.isSameDay(new Date(), item.getActualDateTime())) {
            dateFormat = ", dd-MMM";
        }
        SimpleDateFormat sdfTime = UIHelper.createTimeFormat(getActivity(), dateFormat);
        TextView takeHours = (TextView)root.findViewById(R.id.take_ondemand_dialog_hours);
        takeHours.setTypeface(regularTyopface);
        takeHours.setText(getString(R.string.label_taken_on_time, sdfTime.format(item.getActualDateTime())));

        TextView instructions = (TextView)root.findViewById(R.id.take_ondemand_dialog_instructions);
        instructions.setTypeface(regularTyopface);

        StringBuilder sb = new StringBuilder();
        String dose = "";
        // Dose text is built only for a positive dose: the rounded number, a space, then the unit
        // word for the group's type.
        if (item.getGroup().getDose() > 0) {
            dose = StringHelper.roundFloatIfNeeded(item.getGroup().getDose()) + " ";
            dose += StringHelper.getDoseString(item.getGroup().getType(), getActivity());
        }

        // When a quantity is set, the dose strength moves next to the name, e.g. "Name (5 mg)",
        // and the instruction line shows the quantity instead. With no dose the name is left as it is.
        if (item.getQuantity() > 0) {
            String quantity = StringHelper.roundFloatIfNeeded(item.getQuantity()) + "";
            if (!TextUtils.isEmpty(dose)) {
                pillname.setText(pillname.getText() + " (" + dose + ")");
            }
            dose = quantity;
        }

        // The format argument is the dose text, or the quantity when one was set, since the
        // quantity branch replaced it.
        if (!TextUtils.isEmpty(dose)) {
            sb.append(getString(R.string.take_dose_quant, dose));
        }

        String instructionsString = StringHelper.instructions2String(item.getGroup().getFoodInstructions(), getActivity());
        // Food instructions follow with a space; free instructions are joined with a comma only
        // when something already precedes them.
        if (!TextUtils.isEmpty(instructionsString)) {
            sb.append(" "+instructionsString);
        }

        if (!TextUtils.isEmpty(item.getGroup().getFreeInstructions())) {
            sb.append((sb.length() > 0 ? ", " : "") + item.getGroup().getFreeInstructions());
        }
        instructions.setText(sb.toString());
    }

    protected void onDeleteBtnClicked() {
        // Disabled first so repeated taps cannot send more delete requests while this one runs.
        deleteBtn.setEnabled(false);
        ViewGroup vg = (ViewGroup)root.findViewById(R.id.take_ondemand_dialog_pill);
        // The pill view is replaced by an indeterminate spinner as progress feedback; the dialog
        // itself stays open.
        vg.removeAllViews();
        ProgressBar pb = new ProgressBar(getActivity());
        pb.setIndeterminate(true);

        vg.addView(pb);
        Intent service = new Intent(getActivity(), AlarmService.class);
        service.putExtra("handledAlarmId", item.getId());
        service.setAction("delete");
        getActivity().startService(service);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Mlog.d(tag, "create dialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutInflater.from(getActivity()).inflate(R.layout.take_ondemand_dialog, null));

        return dialog;
    }

    /**
     * Lets callers see which schedule item this dialog is showing.
     */
    public ScheduleItem getItem() {
        return item;
    }
}
