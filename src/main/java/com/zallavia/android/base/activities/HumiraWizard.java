package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.fragments.DaysIntervalDialog;
import com.zallavia.android.base.client.fragments.HoursPickerDialog;
import com.zallavia.android.base.client.views.humira.CalendarView;
import com.zallavia.android.base.client.views.humira.ConditionsView;
import com.zallavia.android.base.client.views.humira.HumiraWizardView;
import com.zallavia.android.base.client.views.humira.ReminderView;
import com.zallavia.android.base.client.views.humira.ScheduleView;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.base.helpers.HumiraData.DayInfo;
import com.zallavia.android.pain.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Page-by-page editor of a Humira plan: condition, dose days, schedule and reminder time. It gets
 * the plan and the condition id as extras and gives them back with RESULT_OK after the last page.
 * The dialogs the pages open report to this activity, which writes the value into the plan and
 * refreshes the page.
 */
public class HumiraWizard extends DefaultFragmentActivityActionBar implements HoursPickerDialog.HoursPickerCallback,
        DaysIntervalDialog.DaysIntervalCallback, ScheduleView.QuantityPicker.QuantityPickerCallback {

    public static final String EXTRA_HUMIRA_DATA = "humiraData";
    public static final String EXTRA_CONDITION_ID = "conditionId";
    private static final String STATE_PAGE = "page";

    private HumiraData humiraData;
    private String conditionId;
    private ScheduleView scheduleView;
    private ReminderView reminderView;
    private List<HumiraWizardView> pages;
    private int currentPage;
    private ViewGroup pageContainer;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        humiraData = (HumiraData) source.getSerializable(EXTRA_HUMIRA_DATA);
        conditionId = source.getString(EXTRA_CONDITION_ID);

        setContentView(R.layout.humira_wizard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        scheduleView = new ScheduleView(humiraData, this);
        reminderView = new ReminderView(humiraData, this);
        pages = Arrays.asList(new ConditionsView(humiraData, conditionId, this), new CalendarView(humiraData, this),
                scheduleView, reminderView);

        pageContainer = (ViewGroup) findViewById(R.id.humira_wizard_page_container);
        nextButton = (Button) findViewById(R.id.humira_wizard_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == pages.size() - 1) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_HUMIRA_DATA, humiraData);
                    data.putExtra(EXTRA_CONDITION_ID, conditionId);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    showPage(currentPage + 1);
                }
            }
        });
        showPage(savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE) : 0);
    }

    final void showPage(int page) {
        currentPage = page;
        pageContainer.removeAllViews();
        HumiraWizardView view = pages.get(page);
        view.inflateLayout(pageContainer);
        getSupportActionBar().setTitle(view.getPageName());
        nextButton.setText(page == pages.size() - 1 ? R.string.button_done : R.string.button_next);
    }

    @Override
    public void onBackPressed() {
        if (currentPage > 0) {
            showPage(currentPage - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_HUMIRA_DATA, humiraData);
        outState.putString(EXTRA_CONDITION_ID, conditionId);
        outState.putInt(STATE_PAGE, currentPage);
    }

    /**
     * @param index position of the tapped row in the condition list
     */
    public void onConditionSelected(int index) {
        conditionId = HumiraData.getConditionIdByIndex(index, this);
    }

    @Override
    public boolean onHourSet(HoursLineHolder hour) {
        Calendar picked = Calendar.getInstance();
        picked.setTime(hour.time);
        humiraData.reminderTime.set(Calendar.HOUR_OF_DAY, picked.get(Calendar.HOUR_OF_DAY));
        humiraData.reminderTime.set(Calendar.MINUTE, picked.get(Calendar.MINUTE));
        reminderView.refreshViews();
        return true;
    }

    @Override
    public boolean onHourSetCancel() {
        return true;
    }

    @Override
    public void onDaysIntervalSet(int everyXDays) {
        humiraData.continueTreatInfo.setEveryXdays(everyXDays, humiraData);
        scheduleView.refreshViews();
    }

    @Override
    public void onDaysIntervalCancel() {
    }

    /**
     * The picker edits a copy: the day is found again by its date. The continuation's picker
     * carries the continuation's start date.
     */
    @Override
    public void onQuantitySet(DayInfo dayInfo) {
        for (DayInfo day : humiraData.selectedDays) {
            if (day.dateTime.getTimeInMillis() == dayInfo.dateTime.getTimeInMillis()) {
                day.quantity = dayInfo.quantity;
                scheduleView.refreshViews();
                return;
            }
        }
        if (humiraData.continueTreatInfo != null) {
            humiraData.continueTreatInfo.quantity = dayInfo.quantity;
        }
        scheduleView.refreshViews();
    }
}
