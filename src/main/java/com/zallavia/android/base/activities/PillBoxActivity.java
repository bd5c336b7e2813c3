/*
 * Hosts a PillBoxFragment and is the listener for both that fragment and the take dialog. The
 * fragment asks this activity for its inputs: the day through getCurrentTime, the user through the
 * application, and true from doLoadData. It reports pill and overflow-group clicks back here. A
 * pill click opens a TakeDialogFragment, and every outcome of that dialog only dismisses it.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallavia.android.base.client.fragments.PillBoxFragment;
import com.zallavia.android.base.client.fragments.TakeDialogFragment;
import com.zallavia.android.base.client.views.PillBoxQuarter;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Today's pill box of the current user on a screen of its own (the super FAB's "view all meds").
 * A pill opens the take dialog; an overflow group opens the medicine list of its part of the day.
 */
public class PillBoxActivity extends DefaultFragmentActivityActionBar implements PillBoxFragment.OnFragmentInteractionListener,
        TakeDialogFragment.OnPillNotificationAction {

    /**
     * Set in onCreate, either to a new fragment or to the one the manager restored; onPartDayClick
     * reads the quarter's items from it.
     */
    private PillBoxFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pillbox_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only a first start adds the fragment. After recreation the manager has already
        // re-attached one, so that one is looked up instead of stacking a second copy in the
        // container.
        if (savedInstanceState == null) {
            fragment = PillBoxFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().replace(R.id.pillbox_activity_container, fragment).commit();
        } else {
            fragment = (PillBoxFragment) getSupportFragmentManager().findFragmentById(R.id.pillbox_activity_container);
        }
    }

    @Override
    public void onPillClicked(ScheduleItem item, String clickType) {
        // The dialog is keyed by the schedule item's id and shown through the platform fragment
        // manager, not the support one that holds the pill box; clickType plays no part.
        TakeDialogFragment.newInstance(item.getId(), false, false).show(getFragmentManager(), "take_fragment");
    }

    /**
     * The start of the current hour; before the morning start hour the day is still yesterday.
     */
    @Override
    public Calendar getCurrentTime(int index) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        // Example: with a morning start hour of 6, at 03:40 on the 12th this returns 03:00 on the
        // 11th; at 09:15 it returns 09:00 on the 12th.
        if (c.get(Calendar.HOUR_OF_DAY) < Config.loadMorningStartHourPref(this)) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c;
    }

    @Override
    public boolean doLoadData() {
        return true;
    }

    @Override
    public User getCurrentUser() {
        return ((MyApplication) getApplication()).getCurrentUser();
    }

    /**
     * The overflow group's id tells its quarter (see PillBoxQuarter.createOverflowView).
     */
    @Override
    public void onPartDayClick(View view) {
        // Any id other than the three checked below keeps BOTTOM_LEFT.
        PillBoxQuarter.QUARTER quarter = PillBoxQuarter.QUARTER.BOTTOM_LEFT;
        if (view.getId() == R.id.pillbox_hours_icon_night) {
            quarter = PillBoxQuarter.QUARTER.TOP_LEFT;
        } else if (view.getId() == R.id.pillbox_hours_icon_morning) {
            quarter = PillBoxQuarter.QUARTER.TOP_RIGHT;
        } else if (view.getId() == R.id.pillbox_hours_icon_noon) {
            quarter = PillBoxQuarter.QUARTER.BOTTOM_RIGHT;
        }
        Intent intent = new Intent(this, MedicineListScreen.class);
        // Copied into an ArrayList so the Serializable overload of putExtra carries the items to
        // MedicineListScreen.
        intent.putExtra("list", new ArrayList<ScheduleItem>(fragment.getItemsByQuarter(quarter)));
        intent.putExtra("dateString", "");
        intent.putExtra("timeString", "");
        intent.putExtra("title", getTitle().toString());
        startActivity(intent);
    }

    @Override
    public void onPillTaken(TakeDialogFragment frag) {
        // Taken, skipped, snoozed, deleted and rescheduled all end the same way: the dialog is
        // dismissed and this activity does nothing else.
        frag.dismiss();
    }

    @Override
    public void onPillSkipped(TakeDialogFragment frag) {
        frag.dismiss();
    }

    @Override
    public void onPillSnoozed(TakeDialogFragment frag) {
        frag.dismiss();
    }

    @Override
    public int getSnoozeTimeMin() {
        // Zero is what the take dialog gets when it asks for the snooze time in minutes.
        return 0;
    }

    @Override
    public void onPillDeleted(TakeDialogFragment frag) {
        frag.dismiss();
    }

    @Override
    public void onPillReschduled(TakeDialogFragment frag) {
        frag.dismiss();
    }
}
