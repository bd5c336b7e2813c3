package com.google.zxing.client.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's command service (despite the package name): every reminder, item, group, user,
 * doctor, appointment and sync action the screens send arrives here as an intent action and is
 * handled one at a time on the service's worker thread.
 */
public class AlarmService extends IntentService {

    private static final String TAG = "AlarmService";

    public static final String ACTION_LAUNCH_APPOINTMENT_ALARM = "launch_appointment_alarm";
    public static final String ACTION_ADD_FIRST_MEDICINE_NTF = "add_first_medicine_ntf";
    public static final String EXTRA_APPOINTMENT = "appointment";

    /** Hours after the first start when the "add your first medicine" reminder shows. */
    private static final long ADD_FIRST_MEDICINE_DELAY = 24 * 60 * 60 * 1000L;
    private static final int ADD_FIRST_MEDICINE_REQUEST = 7;

    public AlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /** Server and external groups alert the user unless the settings say otherwise. */
    public static boolean loadAlarmExternalGroupDefault(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("external_group_alert_default", true);
    }

    /**
     * Copies the edited parent's settings onto its stored child group, which keeps its own id,
     * server id, start date and child link.
     */
    public static ScheduleGroup getChildGroup(ScheduleGroup child, ScheduleGroup parent, Date childStart) {
        child.setMedicine(parent.getMedicine());
        child.setUser(parent.getUser());
        child.setDoctor(parent.getDoctor());
        child.setConsumptionHours(parent.getConsumptionHours());
        child.setConsumptionHoursString(parent.getConsumptionHoursString());
        child.setQuantityArr(parent.getQuantityArr());
        child.setQuantityString(parent.getQuantityString());
        child.setFoodInstructions(parent.getFoodInstructions());
        child.setFreeInstructions(parent.getFreeInstructions());
        child.setDayConsumption(parent.getDayConsumption());
        child.setEveryXDays(parent.getEveryXDays());
        child.setDays(parent.getDays());
        child.setType(parent.getType());
        child.setDose(parent.getDose());
        child.setScheduled(parent.isScheduled());
        child.setAlertUser(parent.isAlertUser());
        child.setStock(parent.getStock());
        child.setNotes(parent.getNotes());
        child.setReminderType(parent.getReminderType());
        child.setReminderNumber(parent.getReminderNumber());
        child.setStartDate(childStart);
        return child;
    }

    /** Arms a one-shot reminder that asks the user to add a first medicine. */
    public static void scheduleAddFirstMedicineNtf(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_ADD_FIRST_MEDICINE_NTF);
        PendingIntent pi = PendingIntent.getService(context, ADD_FIRST_MEDICINE_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ADD_FIRST_MEDICINE_DELAY, pi);
    }

    /** Arms the appointment's reminder at its reminder time (or its time when it has none). */
    public static void setAppointmentAlarmRequest(Appointment appointment, Context context) {
        long when = appointment.getReminder() != null ? appointment.getReminder().getTimeInMillis()
                : appointment.getDate().getTimeInMillis();
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_LAUNCH_APPOINTMENT_ALARM);
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        PendingIntent pi = PendingIntent.getService(context, appointment.getSerialNumber(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }

    /** One line for a dose: quantity, medicine and time, e.g. "1 x Aspirin 08:00". */
    public static String createSinglePillDetails(ScheduleItem item, Context context) {
        String quantity = item.getQuantity() == (int) item.getQuantity()
                ? String.valueOf((int) item.getQuantity()) : String.valueOf(item.getQuantity());
        String time = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a",
                Locale.getDefault()).format(item.getActualDateTime());
        return quantity + " x " + item.getGroup().getMedicine().getName() + " " + time;
    }
}
