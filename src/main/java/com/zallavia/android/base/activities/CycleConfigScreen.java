/*
 * Lets the user edit a medication's pill and break cycle and returns it to the caller. The
 * CycleData is shared by every view on the screen. It comes from saved state if there is any,
 * otherwise from the intent's ScheduleGroup. A group without a cycle gets a default built from the
 * first contraceptives_types entry. The spinner, date picker and placebo checkbox each change one
 * part of cycleData and then call refreshViews. Save returns the data as the "cycleData" extra
 * with RESULT_OK. The home button returns RESULT_CANCELED with no data.
 */
package com.zallavia.android.base.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.Calendar;

public class CycleConfigScreen extends DefaultFragmentActivityActionBar {

    private TextView datePickerHint;
    private CheckBox placeboChkbox;
    /**
     * The single mutable copy that all listeners edit. It is written to the saved state bundle and
     * the result intent under the same "cycleData" key.
     */
    ScheduleGroup.CycleData cycleData;
    CycleSpinnerAdapter cycleSpinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cycle_config_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(R.string.cycle_configure_title);

        // Each entry is parsed by UIHelper.parseCycleValues into pill days at index 0 and break
        // days at index 1, and is also matched as "pill,break" text by getCycleSelectedIdex.
        final String[] cyclesTypes = getResources().getStringArray(R.array.contraceptives_types);

        // Saved state is checked first, so edits made before a rotation win over the group's
        // original cycle.
        if (savedInstanceState != null) {
            cycleData = (ScheduleGroup.CycleData) savedInstanceState.getSerializable("cycleData");
        } else {
            ScheduleGroup group = (ScheduleGroup) getIntent().getSerializableExtra("group");
            cycleData = group.getCycleData();
            // The default cycle starts on the group's start date with the first type's day counts
            // and placebo off.
            if (cycleData == null) {
                int[] cycleValues = UIHelper.parseCycleValues(cyclesTypes[0]);
                cycleData = new ScheduleGroup.CycleData(group.getStartDate(), cycleValues[0], cycleValues[1], false);
            }
        }

        Spinner cycleSpinner = (Spinner) findViewById(R.id.cycle_config_spinner);
        cycleSpinnerAdapter = new CycleSpinnerAdapter(this, R.layout.cycle_spinner_item, cyclesTypes);
        cycleSpinner.setAdapter(cycleSpinnerAdapter);
        // Falls back to index 0 when the current counts match no entry.
        int cycleSelectedIdex = getCycleSelectedIdex(cycleData, cyclesTypes);
        cycleSpinner.setSelection(cycleSelectedIdex);
        cycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Overwrites both day counts from the chosen entry, leaving firstPillDate and
                // showPlacebo unchanged.
                int[] cycleValues = UIHelper.parseCycleValues(cycleSpinnerAdapter.getItem(position));
                cycleData.pillDaysNum = cycleValues[0];
                cycleData.breakDaysNum = cycleValues[1];
                refreshViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do.
            }

        });

        DatePicker cycleCalendar = (DatePicker) findViewById(R.id.cycle_config_calendar);

        datePickerHint = (TextView) findViewById(R.id.cycle_config_calendar_hint);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(cycleData.firstPillDate);

        // setMaxDate exists only from API 11. On older devices the picker is not limited, while
        // newer ones cannot pick a date after today.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            cycleCalendar.setMaxDate(System.currentTimeMillis());
        }

        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        cycleCalendar.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A fresh Calendar starts at the current moment. Only the date fields are
                // replaced, and GeneralHelper.setStartDateHours then sets the time of day before
                // the value is stored.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                GeneralHelper.setStartDateHours(calendar, getApplication());
                cycleData.firstPillDate = calendar.getTime();
                refreshViews();
            }
        });

        placeboChkbox = (CheckBox) findViewById(R.id.cycle_config_chk_placebo);
        // Set before the listener is attached, so the initial state does not run the listener.
        placeboChkbox.setChecked(cycleData.showPlacebo);
        placeboChkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cycleData.showPlacebo = isChecked;
                refreshViews();
            }
        });

        refreshViews();
    }

    /**
     * Builds the text "pill,break" from the counts, for example "21,7" for 21 pill days and 7
     * break days. It returns the first array index equal to that text, or 0 when none matches.
     */
    private int getCycleSelectedIdex(ScheduleGroup.CycleData cycleData, String[] cyclesTypes) {
        int idx = 0;
        String cycleText = cycleData.pillDaysNum + "," + cycleData.breakDaysNum;
        for (int i = 0; i < cyclesTypes.length; i++) {
            if (cycleText.equals(cyclesTypes[i])) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Shows each stored entry in two forms. The closed spinner shows "pill + break", for example
     * "21 + 7", and the drop-down list shows UIHelper.createCycleString for the same entry.
     */
    class CycleSpinnerAdapter extends ArrayAdapter<String> {

        public CycleSpinnerAdapter(Context context, int resource, String[] values) {
            super(context, resource, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);

            // Set item text
            int[] values = UIHelper.parseCycleValues(getItem(position));
            view.setText(values[0] + " + " + values[1]);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Calls super.getView rather than super.getDropDownView, so drop-down rows are
            // inflated from the same item layout as the closed view.
            TextView view = (TextView) super.getView(position, convertView, parent);

            // Set item text
            view.setText(UIHelper.createCycleString(getItem(position)));
            return view;
        }
    }

    /**
     * Re-syncs the checkbox and the date hint with cycleData. setChecked only calls the listener
     * when the state changes, so calling it from that listener does not loop.
     */
    final void refreshViews() {
        placeboChkbox.setChecked(cycleData.showPlacebo);
        int daysFromStart = GeneralHelper.calcDaysDiff(cycleData.firstPillDate, Calendar.getInstance().getTime());
        // A first pill date 3 days back gives num_days_ago with "3". A result of 0 or less shows
        // the today label instead.
        if (daysFromStart > 0) {
            datePickerHint.setText(getString(R.string.num_days_ago, String.valueOf(daysFromStart)));
        } else {
            datePickerHint.setText(R.string.label_today);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cycle_config_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cycle_config_menu_save:
                onSaveClick();
                break;
            case android.R.id.home:
                // user canceled
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
        }
        // Returns true for every item, including ids that neither case handles.
        return true;
    }

    private void onSaveClick() {
        Intent intent = new Intent();
        // The caller reads the edited cycle back from this extra.
        intent.putExtra("cycleData", cycleData);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save the values
        outState.putSerializable("cycleData", cycleData);
        super.onSaveInstanceState(outState);
    }
}
