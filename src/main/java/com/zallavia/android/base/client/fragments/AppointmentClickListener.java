/*
 * Opens the appointments screen when the day badge is clicked, passing this listener's appointment
 * server id as the selected appointment; it takes the context from the fragment's layout and
 * starts the activity through the fragment's activity.
 */
package com.zallavia.android.base.client.fragments;

import android.content.Intent;
import android.view.View;

import com.zallavia.android.base.activities.ApiAppointmentsActivity;
import com.zallavia.android.base.dataobjects.ApiAppointment;

class AppointmentClickListener implements View.OnClickListener {
    final PillBoxFragment fragment;
    final ApiAppointment firstApt;
    
    AppointmentClickListener(PillBoxFragment fragment, ApiAppointment firstApt) {
        this.fragment = fragment;
        this.firstApt = firstApt;
    }
    
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.layout.getContext(), ApiAppointmentsActivity.class);
        intent.putExtra("selectedAppointmentId", firstApt.getServerId());
        fragment.getActivity().startActivity(intent);
    }
}
