/*
 * Loads a user's appointments from the database singleton and turns them into a flat list of rows
 * for an appointment list, where each row is either a section header or one appointment.
 * loadAppointments splits the records into upcoming and past, sorts upcoming earliest first and
 * past latest first, and joins them with upcoming ahead. buildAppointmentsList then walks that
 * order and inserts headers at the start and where the first past appointment begins. Both public
 * list methods share this path; the doctor variant filters by doctor before rows are built.
 */
package com.zallavia.android.base.managerobjects;

import android.content.Context;
import android.content.Intent;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppointmentsManager {

    private static final String TAG = "AppointmentsManager";
    /**
     * listItemType values for AppointmentListAdapterLine: header rows carry TYPE_HEADER and a
     * title, and appointment rows carry TYPE_DATA and an appointment.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_DATA = 0;

    private AppointmentsManager() {
        // hide constructor
    }

    /**
     * buildAppointmentsList relies on the returned order: upcoming ascending, then past
     * descending. Example: with now at noon on the 10th and dates on the 12th, 9th, 11th and 5th,
     * the result is 11th, 12th, 9th, 5th.
     */
    private static List<Appointment>loadAppointments(User user){
        List<Appointment> appointments = new ArrayList<Appointment>();
        appointments = DatabaseManager.getInstance().getAllUserAppointments(user);
        List<Appointment> future = getUpcomingAppointments(appointments);
        List<Appointment> past = getPastAppointments(appointments);
        Collections.sort(future, new AppointmentsComparatorAsc());
        Collections.sort(past, new AppointmentsComparatorDesc());
        appointments = getMergedAppointments(future, past);
        return appointments;
    }

    private static List<Appointment> getUpcomingAppointments(List<Appointment> appointments){
        List<Appointment> appts = new ArrayList<Appointment>();
        Calendar current = Calendar.getInstance();
        for (Appointment appt : appointments){
            // The test is strictly after the moment captured above, so an appointment dated
            // exactly at that instant falls in neither this list nor the past list.
            if (appt.getDate().after(current))
                appts.add(appt);
        }
        return appts;
    }

    private static List<Appointment> getPastAppointments(List<Appointment> appointments){
        List<Appointment> appts = new ArrayList<Appointment>();
        Calendar current = Calendar.getInstance();
        for (Appointment appt : appointments){
            if (appt.getDate().before(current))
                appts.add(appt);
        }
        return appts;
    }

    /**
     * Future entries go first. buildAppointmentsList finds the boundary by the first past date it
     * meets, so this order must be kept.
     */
    private static List<Appointment> getMergedAppointments(List<Appointment> future, List<Appointment>past){
        List<Appointment> all = new ArrayList<Appointment>();
        all.addAll(future);
        all.addAll(past);
        return all;
    }

    private static List<Appointment> getDoctorAppointments(List<Appointment> appointments,
                                                           String doctorSernum){
        List<Appointment> doctorAppointments = new ArrayList<Appointment>();
        for(Appointment appointment : appointments) {
            // Appointments with no doctor are skipped rather than dereferenced; the rest match by
            // string equality of the doctor's id with doctorSernum.
            if ((appointment.getDoctor() != null) && appointment.getDoctor().getId().equals(doctorSernum)){
                doctorAppointments.add(appointment);
            }
        }
        return doctorAppointments;

    }




    private static AppointmentListAdapterLine createHeader(int type, String title) {
        AppointmentListAdapterLine adap = new AppointmentListAdapterLine();
        adap.header = title;
        adap.listItemType = type;
        return adap;
    }

    public static List<AppointmentListAdapterLine> getAppointmentsList(Context activityContext, User user) {

        List<Appointment> appointments = loadAppointments(user);
        List<AppointmentListAdapterLine> appointmentsList = new ArrayList<AppointmentListAdapterLine>();
        appointmentsList = buildAppointmentsList(activityContext, appointments);

        return appointmentsList;
    }

    private static List<AppointmentListAdapterLine> buildAppointmentsList(Context activityContext, List<Appointment> appointments){
        List<AppointmentListAdapterLine> appointmentsList = new ArrayList<AppointmentListAdapterLine>();
        // A null or empty input yields an empty list with no header rows.
        if ((appointments != null) && (appointments.size() > 0)) {

            boolean pastAdded = false;

            Calendar current = Calendar.getInstance();

            // Upcoming entries are placed first, so a past first entry means the list holds only
            // past appointments. That case gets a different opening header, and the loop below
            // still adds the past header before the first row.
            Appointment firstAppointment = appointments.get(0);
            if (firstAppointment.getDate().before(current)) {
                appointmentsList.add(createHeader(TYPE_HEADER,
                        activityContext.getResources().getString(R.string.doctor_details_appointments_empty)));
            } else {
                appointmentsList.add(createHeader(TYPE_HEADER,
                        activityContext.getResources().getString(R.string.upcoming_appointments_title)));
            }

            for (Appointment appointment : appointments) {
                // pastAdded makes the past header appear once, just before the first past
                // appointment in the order.
                if (appointment.getDate().before(current) &&
                        !pastAdded) {
                    pastAdded = true;
                    appointmentsList.add(createHeader(TYPE_HEADER,
                            activityContext.getResources().getString(R.string.past_appointments_title)));

                }
                AppointmentListAdapterLine line = new AppointmentListAdapterLine();
                line.appointment = appointment;
                line.listItemType = TYPE_DATA;

                appointmentsList.add(line);
            }
        }
        return appointmentsList;
    }

    /**
     * Hands the deletion to AlarmService through an intent with action "delete_appointment" and
     * the appointment under the "appointment" extra. The method returns once the service start is
     * requested and does not wait for any result.
     */
    public static void sendDeleteRequestToServer(Context context, Appointment appointment) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("appointment", appointment);
        intent.setAction("delete_appointment");

        context.startService(intent);
    }

    /**
     * Loads and sorts all of the user's appointments before filtering to one doctor, so the
     * filtered list keeps the upcoming-then-past order.
     */
    public static List<AppointmentListAdapterLine> getDoctorAppointmentsList(Context activityContext, User user, String doctorSernum) {
        List<Appointment> appointments = loadAppointments(user);
        appointments = getDoctorAppointments(appointments, doctorSernum);
        List<AppointmentListAdapterLine> appointmentsList = new ArrayList<AppointmentListAdapterLine>();
        appointmentsList = buildAppointmentsList(activityContext, appointments);

        return appointmentsList;
    }

    /**
     * One row of the list: header rows use header and listItemType, and data rows use appointment
     * and listItemType.
     */
    public static class AppointmentListAdapterLine {
        public String header;
        public Calendar date;
        public Appointment appointment;
        public int listItemType;
    }

    /**
     * Orders by date, earliest first. A null appointment or null date on either side compares as
     * equal (0), so the sort leaves such pairs in place.
     */
    static class AppointmentsComparatorAsc implements Comparator<Appointment> {
        @Override
        public int compare(Appointment t,
                           Appointment t2) {
            int retVal = 0;
            if ((t != null) && (t2 != null) &&
                    (t.getDate() != null) && (t2.getDate() != null))
                retVal = t.getDate().compareTo(t2.getDate());
            return retVal;

        }
    }

    /**
     * Uses the same null handling as the ascending comparator but negates the comparison, giving
     * latest first.
     */
    static class AppointmentsComparatorDesc implements Comparator<Appointment> {
        @Override
        public int compare(Appointment t,
                           Appointment t2) {
            int retVal = 0;
            if ((t != null) && (t2 != null) &&
                    (t.getDate() != null) && (t2.getDate() != null))
                retVal = -t.getDate().compareTo(t2.getDate());
            return retVal;

        }
    }
}
