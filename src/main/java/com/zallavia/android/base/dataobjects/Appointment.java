/*
 * Persistent appointment record, stored by ORMLite in its own table and mapped to JSON by Gson.
 * The appointment date and the reminder are both kept as epoch milliseconds, with 0 meaning unset,
 * and become Calendar values only at the getters and setters. The gap between date and reminder is
 * matched against three fixed intervals to pick a reminder option. getDateFormat picks a display
 * pattern from how far the date lies from now and from the user's 12/24-hour preference.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

@DatabaseTable(tableName="zallaviaAppointment")
public class Appointment implements Serializable {
	/**
	 * The title, notes and location setters cut input to these lengths, while summary has no
	 * limit.
	 */
	private static final int	NOTES_MAX_LENGTH = 2048;
	private static final int TITLE_MAX_LENGTH = 512;
	private static final int LOCATION_MAX_LENGTH = 200;

	public static final String APPOINTMENT_ID = "id";
	public static final String USER_ID = "userId";
	/**
	 * The reminder lookups compare the date-to-reminder gap exactly, to the millisecond, against
	 * MIN_10, MIN_30 and DAY_1.
	 */
	public static final long MIN_10 = 10*60*1000;
	public static final long MIN_30 = 30*60*1000;
	public static final long DAY_1 = 24*60*60*1000;
	public static final long WEEK = 7 * DAY_1;
	public static final long YEAR = 7 * DAY_1;
	/**
	 * This is the column ORMLite gives the foreign doctor field, since its default foreign column
	 * name is the field name plus "_id".
	 */
	public static final String DOCTOR_FIELDNAME = "doctor_id";

	/**
	 * These are indexes into the reminder_options_array resource, and 0 is the fallback for any
	 * gap not listed.
	 */
	public static final int REMINDER_INTERVAL_CHOICE_DEFAULT = 0;
	public static final int REMINDER_INTERVAL_CHOICE_MIN_10 = 1;
	public static final int REMINDER_INTERVAL_CHOICE_MIN_30 = 2;
	public static final int REMINDER_INTERVAL_CHOICE_DAY_1 = 3;
	/**
	 * These are the return codes of getFormatDateChoice, and each one selects a date pattern in
	 * getDateFormat.
	 */
	public static final int DATE_WITH_DAY_NAME = 0;
	public static final int DATE_WITHOUT_DAY_NAME = 1;
	public static final int DATE_WITH_YEAR = 2;

	@DatabaseField(id = true, columnName = APPOINTMENT_ID)
	@SerializedName("id")
	private String id;

	@DatabaseField
	@SerializedName("serialNumber")
	private int serialNumber;

	/**
	 * ORMLite stores only the doctor's id here, in the doctor_id column.
	 */
	@DatabaseField(foreign = true)
	private Doctor doctor;

	@DatabaseField
	@SerializedName("date")
	private long date;

	@DatabaseField
	@SerializedName("title")
	private String title;

	/**
	 * Epoch milliseconds of the reminder instant itself, not the lead time before the appointment.
	 */
	@DatabaseField
	@SerializedName("reminder")
	private long reminder;

	@DatabaseField
	@SerializedName("notes")
	private String notes;

	@DatabaseField
	@SerializedName("summary")
	private String summary;

	@DatabaseField
	@SerializedName("location")
	private String location;

	@DatabaseField
	@SerializedName("userId")
	private int userId;

	public Appointment() {}

	/**
	 * Takes the default user's server id, so that user must exist; a random UUID string id is
	 * assigned only when asked.
	 */
	public Appointment(boolean doAutoGenerateId) {
		new Appointment();

		if (doAutoGenerateId)
			setNewUniqueId();

		this.userId = DatabaseManager.getInstance().getDefaultUser().getServerId();
	}

	public String getId() { return id; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getTitle() { return title; }
	/**
	 * The title must be non-null, and anything longer than 512 characters keeps only its first
	 * 512.
	 */
	public void setTitle(String title) { this.title = ((title.length() > TITLE_MAX_LENGTH) ? title.substring(0, TITLE_MAX_LENGTH) : title ); }
	public Doctor getDoctor() { return doctor; }
	public void setDoctor(Doctor doctor) { this.doctor = doctor; }
	public Calendar getReminder() { return longToCalendar(this.reminder); }
	public void setReminder(Calendar reminder) { this.reminder = calendarToLong(reminder); }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes =  ((notes.length() > NOTES_MAX_LENGTH ) ?  notes.substring(0, NOTES_MAX_LENGTH) : notes ); }

	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }

	public Calendar getDate() { return longToCalendar(date); }
	public void setDate(Calendar date) { this.date = calendarToLong(date); }
	public int getSerialNumber() { return serialNumber; }
	public void setSerialNumber(int serialNumber) { this.serialNumber = serialNumber; }

	public void setId(String id) { this.id = id; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = ((location.length() > LOCATION_MAX_LENGTH) ? location.substring(0, LOCATION_MAX_LENGTH) : location); }

	private void setNewUniqueId() { this.id = UUID.randomUUID().toString(); }

	/**
	 * Zero or any negative value comes back as null, and calendarToLong turns null back into 0, so
	 * an unset time round-trips as 0.
	 */
	public static Calendar longToCalendar(long milliseconds) {
		Calendar cal = null;

		if ( milliseconds > 0 ) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(milliseconds);
		}
		return cal;
	}

	public static long calendarToLong(Calendar cal) {
		long val = 0;
		if ( cal != null )
			val = cal.getTimeInMillis();
		return val;
	}

	/**
	 * Example: a reminder 30 minutes before the date gives a gap of 1,800,000 ms, which equals
	 * MIN_30, so options[2] is returned. A null reminder counts as 0, which leaves the whole date
	 * value as the gap, and that falls to the default label.
	 */
	public String formatReminderToString(Context context){
		long val = calendarToLong(getDate()) - calendarToLong(getReminder());

		String[] options = context.getResources().getStringArray(R.array.reminder_options_array);

		if ( val == MIN_10 ){
			return options[REMINDER_INTERVAL_CHOICE_MIN_10];
		}else if ( val == MIN_30 ){
			return options[REMINDER_INTERVAL_CHOICE_MIN_30];
		}else if ( val == DAY_1 ){
			return options[REMINDER_INTERVAL_CHOICE_DAY_1];
		}
		return options[REMINDER_INTERVAL_CHOICE_DEFAULT];
	}

	/**
	 * Uses the same gap matching as formatReminderToString but returns the option index instead of
	 * its label.
	 */
	public int parseReminderToOption(Context context){
		long val = calendarToLong(getDate()) - calendarToLong(getReminder());
		context.getResources().getStringArray(R.array.reminder_options_array);

		if ( val == MIN_10 ){
			return REMINDER_INTERVAL_CHOICE_MIN_10;
		}else if ( val == MIN_30 ){
			return REMINDER_INTERVAL_CHOICE_MIN_30;
		}else if ( val == DAY_1 ){
			return REMINDER_INTERVAL_CHOICE_DAY_1;
		}
		return REMINDER_INTERVAL_CHOICE_DEFAULT;
	}

	/**
	 * The date must be set, because it is formatted directly. In each case a true
	 * Config.loadAMPMPref selects the 12-hour "hh:mm a" pattern and false selects 24-hour "HH:mm",
	 * all in the default locale.
	 */
	public String getDateFormat(Context context){

		String dateInfo;
		SimpleDateFormat dSdf;
		Locale locale = Locale.getDefault();

		Calendar appointmentDate = getDate();
		Calendar today = Calendar.getInstance();

		switch (getFormatDateChoice(appointmentDate, today)) {
			case DATE_WITH_DAY_NAME:
				if ( ! Config.loadAMPMPref(context) )
					dSdf = new SimpleDateFormat("E, MMM dd, HH:mm", locale);
				else
					dSdf = new SimpleDateFormat("E, MMM dd, hh:mm a", locale);
				break;
			case DATE_WITHOUT_DAY_NAME:
				if ( ! Config.loadAMPMPref(context) )
					dSdf = new SimpleDateFormat("MMM dd, HH:mm", locale);
				else
					dSdf = new SimpleDateFormat("MMM dd, hh:mm a", locale);
				break;
			case DATE_WITH_YEAR:
			default:
				if ( ! Config.loadAMPMPref(context) )
					dSdf = new SimpleDateFormat("MMM dd, yyyy, HH:mm", locale);
				else
					dSdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", locale);
				break;
		}

		dateInfo = "" + dSdf.format(appointmentDate.getTime());

		return  dateInfo;
	}

	/**
	 * A different calendar year gives DATE_WITH_YEAR. Within the same year, a date at most WEEK ms
	 * after now gives DATE_WITH_DAY_NAME, and so does any past date, because the difference is
	 * then negative. For example, an appointment 4 days ahead shows its day name, while one 20
	 * days ahead gets DATE_WITHOUT_DAY_NAME.
	 */
	private int getFormatDateChoice(Calendar appointmentDate, Calendar today ){
		int intDateFormat = DATE_WITHOUT_DAY_NAME;

		if ( today.get(Calendar.YEAR) != appointmentDate.get(Calendar.YEAR) ) {
			intDateFormat =  DATE_WITH_YEAR;
		} else if ( calendarToLong(appointmentDate) - calendarToLong(today) <= WEEK ){
			intDateFormat =  DATE_WITH_DAY_NAME;
		}
		return  intDateFormat;
	}
}
