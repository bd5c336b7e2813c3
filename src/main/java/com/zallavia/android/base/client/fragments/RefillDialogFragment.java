/*
 * Lets the user enter a refill for a ScheduleGroup, either as days until the next stock reminder
 * or as pills on hand, depending on the group's refill type. onCreateDialog reads the group, loads
 * its stored data through DatabaseManager and fills the view fields for the matching type; the OK
 * button then runs onSaveClicked, which reads the same EditText back. Saving stores one kind of
 * stock and clears the other (a days refill sets both pill counts to -1, a pills refill sets the
 * stock to null), updates the database, notifies a host activity that implements
 * StockChangedListener, and posts a feed reload when the refill card is removed.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.RX_TYPE;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.feed.cards.RefillCard;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RefillDialogFragment extends DialogFragment
{
    public static final String tag = RefillDialogFragment.class.getSimpleName();

    private ScheduleGroup group;
    private TextView messageTextMain;
    private TextView messageTextDetails;
    private EditText numberText;
    private TextView dateText;
    private ViewGroup root;
    private StockChangedListener listener;
    private static final String ARG_ITEM = "item";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);


        root = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.refill_screen, null);
        builder.setView(root);

        builder.setTitle(R.string.refill_dialog_title);

        // Read again here because onCreateDialog depends on it; onCreate has normally set it
        // already.
        group = (ScheduleGroup) getArguments().getSerializable(ARG_ITEM);

        initViews();

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onSaveClicked();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, null);

        // An analytics event is sent each time the dialog is built, and another on save.
        AnalyticsHelper.sendGA("App usage", "Refill Dialog", "show dialog");

        return builder.create();
    }

    final void onSaveClicked()
    {
        AnalyticsHelper.sendGA("App usage", "Refill Dialog", "save clicked");
        switch (group.getRefillType()) {
            case DAYS:
                Stock stock = group.getStock();
                Calendar cal = Calendar.getInstance();
                // The entered value is parsed as a float and truncated to an int before it is
                // added to today. For example, "7.9" becomes 7, so the reminder falls seven days
                // from now at the current time of day.
                cal.add(Calendar.DAY_OF_MONTH, (int) StringHelper.getFloatFromString(numberText.getText().toString()));
                stock.setNextStockReminder(cal.getTime());
                onStockDaysChanged(stock);
                break;

            case PILLS:
                float pills = StringHelper.getFloatFromString(numberText.getText()
                        .toString());
                // Keeps two decimals, so an entry such as 12.345 is stored as about 12.35 or
                // 12.34, depending on StringHelper's rounding.
                pills = StringHelper.roundFloatAfterDot(pills, 2);
                // The default pill count is taken from the group unchanged, so only the current
                // count changes.
                int defaultPills = group.getDefaultPills();
                onStockPillsChanged(pills, defaultPills);
                break;

            default:
                break;
        }

        // A reload of the feed from the database is posted only when RefillCard.removeRefillCard
        // returns true for this group. This fragment stays registered on the bus only while the
        // post runs.
        if (RefillCard.removeRefillCard(group)) {
            BusProvider.getInstance().register(RefillDialogFragment.this);
            BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.DB));
            BusProvider.getInstance().unregister(RefillDialogFragment.this);
        }
    }

    private void initViews()
    {
        // fetch data for group:
        try {
            // Fills the group from the database before the views read it. On SQLException the
            // group keeps its in-memory values.
            DatabaseManager.getInstance().getGroupData(group);
        } catch (SQLException e) {
        }

        messageTextMain = (TextView) root.findViewById(R.id.refill_screen_type_message);
        messageTextDetails = (TextView) root.findViewById(R.id.refill_screen_type_days_or_pills);
        dateText = (TextView) root.findViewById(R.id.refill_screen_type_days_date);
        // numberText is shared with onSaveClicked, which parses whatever the user left in it.
        numberText = (EditText) root.findViewById(R.id.refill_screen_qunatity);

        setViewsByRefillType();
    }

    private void setViewsByRefillType()
    {
        RX_TYPE refillType = group.getRefillType();

        switch (refillType) {
            case DAYS:
                setViewsForDaysRefill();
                break;

            case PILLS:
                setViewsForPillsRefill();
                break;

            // NONE seeds 0 current and 60 default pills on the in-memory group and then shows the
            // pills layout. Execution continues into default, which does nothing.
            case NONE: // no refill type set: start from pills refill defaults
                group.setCurrentPills(0);
                group.setDefaultPills(60);
                setViewsForPillsRefill();

            default:
                break;
        }
    }

    private void setViewsForPillsRefill()
    {
        messageTextMain.setText(R.string.addmed_refill_current_pills);
        messageTextDetails.setText(getString(R.string.label_dose_pill).toLowerCase());
        dateText.setVisibility(View.GONE);

        // Negative counts are shown as zero, so the -1 written by a days refill is displayed as
        // "0.0".
        float pills = Math.max(group.getCurrentPills(), 0); // eliminate negative values
        numberText.setText(String.valueOf(pills));
    }

    private void setViewsForDaysRefill()
    {
        messageTextMain.setText(R.string.rx_dialog_next_refill_reminder_in);
        messageTextDetails.setText(getString(R.string.label_days).toLowerCase());
        dateText.setVisibility(View.VISIBLE);
        int daysLeft = 0;

        Stock stock = group.getStock();
        // With no reminder date the field shows 0 days. If getDaysLeft returns null, the stock's
        // default is used instead.
        if (stock.getNextStockReminder() != null) {
            Integer d = StringHelper.getDaysLeft(stock.getNextStockReminder(), getActivity());
            daysLeft = d != null ? d : stock.getDefaultStock();
        }
        numberText.setText(String.valueOf(daysLeft));

        // date text:
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so an overflowing day rolls into the next month. For example, on
        // January 28 with 5 days left, day 33 becomes February 2.
        c.set(Calendar.DAY_OF_MONTH, daysLeft + c.get(Calendar.DAY_OF_MONTH));
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        String date = format.format(c.getTime());
        dateText.setText(date);
    }

    public static RefillDialogFragment newInstance(ScheduleGroup item)
    {
        RefillDialogFragment fragment = new RefillDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group = (ScheduleGroup) getArguments().getSerializable(ARG_ITEM);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The listener is set only if the host activity implements the interface. Otherwise saves
        // still happen but nobody is notified.
        if (activity instanceof StockChangedListener) {
            listener = (StockChangedListener) activity;
        }
    }

    public void onStockPillsChanged(float pills, int defaultPills)
    {
        // Setting the stock to null leaves the group with pill counts only.
        group.setStock(null); // to cancel this stock details
        group.setCurrentPills(pills);
        group.setDefaultPills(defaultPills);
        DatabaseManager.getInstance().updateScheduleGroup(group);

        if (listener != null) {
            listener.onStockChanged();
        }
    }

    public void onStockDaysChanged(Stock stock)
    {
        group.setStock(stock);
        // The -1 values mark the pill data as unused; setViewsForPillsRefill shows them as 0.
        group.setCurrentPills(-1); // to cancel the pills details
        group.setDefaultPills(-1);
        DatabaseManager.getInstance().updateScheduleGroup(group);
        // The stock is added or updated only after the group update has been issued.
        ScheduleHelper.addOrUpdateStock(group);

        if (listener != null) {
            listener.onStockChanged();
        }
    }

    /**
     * Implemented by the host activity so it can refresh after either kind of save.
     */
    public interface StockChangedListener {
        void onStockChanged();
    }
}
