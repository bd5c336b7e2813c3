/*
 * Shows a ScheduleGroup passed in the "group" extra: pill icon, name with dose, calendar text,
 * food instructions and a sorted list of dose times. Tapping a time opens HoursPickerDialog.
 * onHourSet replaces the edited line, keeping its quantity, and the list is rebuilt. lineToEdit
 * carries the tapped line from openTimePicker to the picker callbacks, so a callback assumes a tap
 * came first. The OK action writes the hours back into the group and returns its hours string,
 * quantity string and server id to the caller.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.fragments.HoursPickerDialog;
import com.zallavia.android.base.client.fragments.HoursPickerDialog.HoursPickerCallback;
import com.zallavia.android.base.client.views.addmed.AddMedHoursCard;
import com.zallavia.android.base.client.views.addmed.AddMedHoursCard.HoursComparator;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GroupReviewActivity extends FragmentActivity implements HoursPickerCallback {
    public static final String tag = "protocol.review.group";

    private ScheduleGroup group;
    private ViewGroup hoursContainer;
    private List<HoursLineHolder> hoursList;
    /**
     * Set by openTimePicker, restored in onCreate after recreation, and cleared by either picker
     * callback; onHourSet reads its quantity, so it must not be null at that point.
     */
    private HoursLineHolder lineToEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol_group_review);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.title_review_medicine);

        group = (ScheduleGroup) getIntent().getSerializableExtra("group");
        if (savedInstanceState != null && savedInstanceState.containsKey("group")) {
            group = (ScheduleGroup) savedInstanceState.getSerializable("group");
        }
        hoursList = new ArrayList<HoursLineHolder>();
        populateGroupData();
        if (savedInstanceState != null && savedInstanceState.getInt("lineToEdit", -1) >= 0) {
            lineToEdit = hoursList.get(savedInstanceState.getInt("lineToEdit"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AddMedHoursCard.saveHoursToGroupData(group, hoursList);
        outState.putSerializable("group", group);
        if (lineToEdit != null) {
            outState.putInt("lineToEdit", hoursList.indexOf(lineToEdit));
        }
    }

    private void populateGroupData() {
        // 1. Icon
        ImageView pillImage = (ImageView) findViewById(R.id.group_review_pill);
        Bitmap pillBitmap = UIHelper.createPillBitmap(group.getMedicine().getShape(), group.getMedicine().getColor(), this);
        pillImage.setImageBitmap(pillBitmap);

        // 2. Pill name
        TextView pillName = (TextView) findViewById(R.id.group_review__pillname);
        String mediName = group.getMedicine().getName();
        // A dose of zero or less leaves only the medicine name; otherwise the rounded dose and the
        // dose-type word follow it in parentheses.
        String doseStr = (group.getDose() > 0) ? " (" + StringHelper.roundFloatIfNeeded(group.getDose()) + " " + StringHelper.getDoseString(group.getType(), this) + ")" : "";
        String fullStr = mediName + doseStr;
        pillName.setText(fullStr);

        // 3. Interval
        TextView planIntervalText = (TextView) findViewById(R.id.group_review_info_calendar);
        // The interval text comes from ProtocolReviewActivity's shared helper, so both screens
        // describe calendars the same way.
        String protocolCalendterText = ProtocolReviewActivity.createCalendarText(group, this);
        planIntervalText.setText((protocolCalendterText));

        // 3. Instructions
        TextView instructionsText = (TextView) findViewById(R.id.group_review_info_instructions);
        String instructionsString = StringHelper.instructions2String(group.getFoodInstructions(), this);
        // An empty instruction string clears the field rather than leaving the layout's default
        // text.
        if (!TextUtils.isEmpty(instructionsString)) {
            instructionsText.setText(instructionsString);
        } else {
            instructionsText.setText(null);
        }

        // 4. hours list
        hoursContainer = (ViewGroup) findViewById(R.id.group_review_hours_container);
        hoursContainer.removeAllViews();
        // Replaces the empty list made in onCreate with lines parsed from the group's stored
        // hours.
        hoursList = GeneralHelper.convertStringToHours(group, this);
        refreshHoursList();
    }

    final void openTimePicker(HoursLineHolder hourLine) {
        lineToEdit = hourLine;
        // The picker starts from the tapped line's time and quantity; -1 and false are passed as
        // they stand.
        HoursPickerDialog dialod = HoursPickerDialog.newInstance(-1, hourLine.time, hourLine.qunatity, false);
        dialod.show(getFragmentManager(), HoursPickerDialog.class.getSimpleName());
    }

    @Override
    public boolean onHourSet(HoursLineHolder hourSet) {
        // The old line is removed and the picked one added, so the count stays the same and
        // re-sorting puts the new time in order.
        hoursList.remove(lineToEdit);
        // keep quantity values
        hourSet.qunatity = lineToEdit.qunatity;
        lineToEdit = null;
        hoursList.add(hourSet);
        refreshHoursList();
        return false;
    }

    @Override
    public boolean onHourSetCancel() {
        lineToEdit = null;
        return false;
    }

    private void refreshHoursList() {
        hoursContainer.removeAllViews();
        // Sorting before rebuilding keeps the rows ordered by HoursComparator after each edit.
        Collections.sort(hoursList, new HoursComparator());
        for (HoursLineHolder hourLine : hoursList) {
            View hourLineView = createHourLineView(hourLine);
            hoursContainer.addView(hourLineView);
        }
    }

    private View createHourLineView(HoursLineHolder line) {
        DateFormat hourFormat = UIHelper.createTimeFormat(this, null);
        View view = LayoutInflater.from(this).inflate(R.layout.cardview_hour_line, null);
        TextView hourText = (TextView) view.findViewById(R.id.cardview_hour_line_time);
        hourText.setText(hourFormat.format(line.time));
        TextView quantText = (TextView) view.findViewById(R.id.cardview_hour_line_quant);
        // The quantity uses two decimals in the default locale, so 1.5 shows as "1.50", or "1,50"
        // in locales that use a decimal comma.
        String quantityString = String.format(Locale.getDefault(), "%.2f", line.qunatity);
        quantText.setText("(" + getResources().getString(R.string.take_dose_quant, quantityString).toLowerCase(Locale.getDefault()) + ")");
        // The tag holds the holder object itself, so the click listener passes the same instance
        // that onHourSet later removes from hoursList.
        view.setTag(line);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HoursLineHolder line = (HoursLineHolder) v.getTag();
                openTimePicker(line);
            }
        });

        return view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_review_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_group_review_ok:
                if (hoursList != null) {
                    // Writes the edited lines into the group first, so the strings read from it on
                    // the next lines include the changes.
                    AddMedHoursCard.saveHoursToGroupData(group, hoursList);
                    Intent result = new Intent();
                    // The extras use the keys "hoursStr", "qunatityStr" and "groupServerId", and a
                    // receiver must use the same spellings.
                    result.putExtra("hoursStr", group.getConsumptionHoursString());
                    result.putExtra("qunatityStr", group.getQuantityString());
                    result.putExtra("groupServerId", group.getServerId());
                    setResult(RESULT_OK, result);
                }

                // The screen closes even if hoursList is null, in which case no result is set and
                // the caller sees RESULT_CANCELED.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
