/*
 * Lists appointments for the application's default user, either all of them or only those for one
 * doctor, as chosen by the arguments. AppointmentsManager builds the row list, and
 * AppointmentsListAdapter shows it with a data view that matches the mode. The list is reloaded in
 * onStart and on each successful AppointmentUpdatedEvent, which arrives only between onResume and
 * onPause. Tapping a row of item type 0 opens AppointmentDetailsActivity for that row's
 * appointment.
 */
package com.zallavia.android.base.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zallavia.android.base.activities.AppointmentDetailsActivity;
import com.zallavia.android.base.client.adapters.AppointmentsListAdapter;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.AppointmentUpdatedEvent;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.managerobjects.AppointmentsManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AppointmentsListFragment extends ListFragment {

    public final static int APPOINTMENTS_ACTIVITY = 0;
    public final static int DOCTOR_ACTIVITY = 1;
    public final static String ARG_APPOINTMENTS_TYPE = "appointments_type";
    public final static String ARG_DOCTOR_ID = "doctor_id";

    private User user;
    private AppointmentsListAdapter adapter;
    private ListView listView;

    /**
     * Any type other than APPOINTMENTS_ACTIVITY is stored as DOCTOR_ACTIVITY, so 5 becomes 1;
     * doctorId is always stored but read only in doctor mode.
     */
    public static AppointmentsListFragment newInstance(int type, String doctorId) {
        AppointmentsListFragment frag = new AppointmentsListFragment();

        Bundle args = new Bundle();
        if (type == APPOINTMENTS_ACTIVITY) {
            args.putInt(ARG_APPOINTMENTS_TYPE, APPOINTMENTS_ACTIVITY);
        } else {
            args.putInt(ARG_APPOINTMENTS_TYPE, DOCTOR_ACTIVITY);
        }
        args.putString(ARG_DOCTOR_ID, doctorId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.appointments_list, container, false);
        // The cast assumes the application object is MyApplication; the default user fetched here
        // is reused by refreshViews.
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        user = app.getDefaultUser();
        List<AppointmentsManager.AppointmentListAdapterLine> list = new ArrayList<AppointmentsManager.AppointmentListAdapterLine>();
        Bundle bundle = getArguments();
        // A missing type key falls back to the list of all appointments.
        int activityType = bundle.getInt(ARG_APPOINTMENTS_TYPE, APPOINTMENTS_ACTIVITY);

        if (activityType == APPOINTMENTS_ACTIVITY) {
            list = AppointmentsManager.getAppointmentsList(getActivity(), user);
            // The two modes differ only in the data source and in the data-view object handed to
            // the adapter.
            adapter = new AppointmentsListAdapter(getActivity(), "no_doctor", new AppointmentsListAdapter.appointmentsDataView());
        } else {
            String doctorId = bundle.getString(ARG_DOCTOR_ID);
            list = AppointmentsManager.getDoctorAppointmentsList(getActivity(), user, doctorId);
            adapter = new AppointmentsListAdapter(getActivity(), "no_doctor", new AppointmentsListAdapter.appointmentsDoctorDataView());
        }

        adapter.setData(list);
        setListAdapter(adapter);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AppointmentsManager.AppointmentListAdapterLine line = adapter.getItem(position);
        // item type 0 is an appointment row
        if (line.listItemType == 0) {
            Appointment appointment = line.appointment;
            Intent intent = new Intent(getActivity(), AppointmentDetailsActivity.class);
            intent.putExtra("appointment", appointment);
            startActivity(intent);
        }
    }

    /**
     * Depends on the adapter created in onCreateView, which runs before onStart. The rows are
     * rebuilt from the manager each time: clear empties the adapter, addAll refills it, and
     * setData then gives it the same list.
     */
    private void refreshViews() {
        adapter.clear();

        List<AppointmentsManager.AppointmentListAdapterLine> list = new ArrayList<AppointmentsManager.AppointmentListAdapterLine>();
        Bundle bundle = getArguments();
        int activityType = bundle.getInt(ARG_APPOINTMENTS_TYPE, APPOINTMENTS_ACTIVITY);

        if (activityType == APPOINTMENTS_ACTIVITY) {
            list = AppointmentsManager.getAppointmentsList(getActivity(), user);
            adapter.addAll(list);
        } else {
            String doctorId = bundle.getString(ARG_DOCTOR_ID);
            list = AppointmentsManager.getDoctorAppointmentsList(getActivity(), user, doctorId);
            adapter.addAll(list);
        }

        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register and unregister are paired around the resumed state; an update posted while
        // paused is missed, and a later stop-and-start cycle reloads through onStart.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onAppointmentUpdated(AppointmentUpdatedEvent event) {
        Mlog.v("alarmservice.", "got AppointmentUpdatedEvent");
        Mlog.v(AppointmentsListFragment.class.getName(), "got AppointmentUpdatedEvent list fragment");
        // On failure the user sees a toast and the list keeps its previous rows.
        if (!event.successs) {
            Toast.makeText(getActivity(), R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
        } else {
            refreshViews();
        }
    }
}
