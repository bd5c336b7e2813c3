/*
 * Gathers a user's medication schedule and vital measurements for a date range into a
 * ReportObject, and fills HTML templates for an emailed medication list. generateReportObject
 * reads groups, scheduled items and vitals from DatabaseManager and converts times to seconds.
 * getReportTemplate and getMedLineTemplate load raw HTML resources as single strings.
 * populateMedListLine takes the line template and replaces its $med_name and $med_details
 * placeholders with one group's name and schedule summary.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.ReportGroup;
import com.zallavia.android.base.dataobjects.ReportMedItem;
import com.zallavia.android.base.dataobjects.ReportObject;
import com.zallavia.android.base.dataobjects.ReportReminderItem;
import com.zallavia.android.base.dataobjects.ReportVital;
import com.zallavia.android.base.dataobjects.ReportVitalItem;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReportEmailHelper
{
	public static ReportObject generateReportObject(String userName, User user, Calendar startCal, Calendar endCal,
                                                    Doctor reportDoctor, boolean doctorNotes, Context context) {

		DatabaseManager manager = DatabaseManager.getInstance();

        List<ScheduleGroup> groups = manager.getUserGroupsForPdfReport(user);
		ReportObject rObj = new ReportObject();
		rObj.userId = user.getServerId();
        rObj.userName = userName;
		// Report times are whole seconds: 90,500 ms becomes 90, with the fraction dropped.
		rObj.reportStartDate = startCal.getTimeInMillis()/1000;
		rObj.reportEndDate = endCal.getTimeInMillis()/1000;
		rObj.timeZone = TimeZone.getDefault().getID();
		rObj.medications = new ArrayList<ReportGroup>();
		rObj.groups = new ArrayList<ScheduleGroup>();
		rObj.format = Config.loadAMPMPref(context) ? 12 : 24;

		//Iterate and extract all data
		for (ScheduleGroup group: groups) {
			ReportGroup rGroup = new ReportGroup();
			List <ScheduleItem> items = manager.getActiveScheduleItemsByGroupBetweenDates(group.getId(), startCal.getTime(), endCal.getTime());
			// A group with no active items in the range is left out of both report lists.
			if ( items == null || items.isEmpty() ) continue;

			List<ReportMedItem> adherence = new ArrayList<ReportMedItem>();
			for (ScheduleItem item : items) {
				ReportMedItem rItem = new ReportMedItem();
				// Only a status of "taken", in any letter case, counts as 1; any other status,
				// including null, gives 0.
				boolean taken = "taken".equalsIgnoreCase(item.getStatus()) ? true : false;
				rItem.dt = item.getOriginalDateTime().getTime()/1000;
				rItem.st = taken ? 1 : 0;

				if ( !TextUtils.isEmpty( item.getNotes() ) )
				{
					rItem.notes = item.getNotes();
				}
				rItem.q = item.getQuantity();

				adherence.add(rItem);
			}
			if (adherence.isEmpty()){
				continue;
			}
			rGroup.name = group.getMedicine().getName();
			rGroup.shape = group.getMedicine().getShape();
			// Marks a group whose doctor equals the report's doctor; a group without a doctor is
			// never marked.
			if (group.getDoctor() != null && group.getDoctor().equals(reportDoctor)) {
				rGroup.doctor = true;
			} else {
				rGroup.doctor = false;
			}

			// A scheduled group gets mt "1" and one reminder per parsed hour with its quantity. An
			// as-needed group gets mt "0" and no reminder list.
			if (group.isScheduled()) {
				rGroup.reminders = new ArrayList<ReportReminderItem>();
				rGroup.mt = "1";
				List<HoursLineHolder> hoursList = GeneralHelper.convertStringToHours(group, context);
				for (HoursLineHolder hour : hoursList) {
					ReportReminderItem rTime = new ReportReminderItem();
					rTime.h = hour.time.getTime()/1000;
					rTime.q = hour.qunatity;
					rGroup.reminders.add(rTime);
				}
			} else {
				rGroup.mt = "0";
			}

			String color = group.getMedicine().getColor();
			String color2 = null;
			// For "red_blue" this gives color "red" and color2 "blue". Both "red_null" and "red_"
			// leave color2 unset. A first part of "null" keeps the whole string as color, and a
			// '_' at index 0 skips the split.
			if (color != null && color.indexOf('_') > 0) { // color may hold two parts separated by '_'
				String[] split = color.split("_", -1);
				color = !TextUtils.isEmpty(split[0]) && !"null".equals(split[0]) ? split[0] : color;
				color2 = !TextUtils.isEmpty(split[1]) && !"null".equals(split[1]) ? split[1] : null;
			}
			rGroup.color = color;
			if (color2 != null) {
				rGroup.color2 = color2;
			}
			// Dosage text is set only for a positive dose: the dose number as formatted by
			// StringHelper, a space and the dose-type word.
			if (group.getDose() > 0) {
				rGroup.dosage = StringHelper.roundFloatIfNeeded(group.getDose()) + " " + StringHelper.getDoseString(group.getType(), context);
			}
			rGroup.adherence = adherence;
			rObj.medications.add(rGroup);
			// groups and medications grow together, so index i in one list matches index i in the
			// other.
			rObj.groups.add(group);
		}

		// Vital measurements are built only when doctorNotes is true; otherwise measurements is
		// not assigned here.
		if (doctorNotes) {
			rObj.measurements = new ArrayList<ReportVital>();

			List<VitalsItem> uniqueUserVitalsTypes = manager.getAllUserVitalTypes();

			for (VitalsItem vItem : uniqueUserVitalsTypes) {

				VitalsType vitalType =  vItem.getType();
				VitalsTypeHandler handler = Config.findVitalTypeHandler(context, vitalType);

				ReportVital rVital = new ReportVital();
				rVital.name = handler.getDisplayName();
				rVital.units = new ArrayList<String>();
				// Blood pressure lists the unit twice, once for each value, matching the systolic
				// and diastolic pair that each item carries below.
				if (VitalsType.BLOOD_PRESSURE.equals(handler.getVitalType())) {
					rVital.units.add(handler.getUnitName(context));
					rVital.units.add(handler.getUnitName(context));
				} else {
					rVital.units.add(handler.getUnitName(context));
				}
				rVital.items = new ArrayList<ReportVitalItem>();

				// Unlike the report fields, this query takes the range in milliseconds.
				List<VitalsItem> vitalItems = manager.getVitalsItemsByTypeAndDate(vitalType, startCal.getTimeInMillis(), endCal.getTimeInMillis());
				for (VitalsItem item : vitalItems) {
					ReportVitalItem rItem = new ReportVitalItem();
					rItem.dt = item.getTimestamp()/1000;
					rItem.note = item.getNotes();
					rItem.v = new ArrayList<Float>();
					if (VitalsType.BLOOD_PRESSURE.equals(handler.getVitalType())) {
						// A blood pressure reading is stored as one value and is split here into
						// its systolic and diastolic parts.
						rItem.v.add((float) VitalsType.getSystolicBpValue(item.getValue()));
						rItem.v.add((float) VitalsType.getDiastolicBpValue(item.getValue()));
					} else {
						rItem.v.add(item.getValue());
					}
					rVital.items.add(rItem);
				}

				rObj.measurements.add(rVital);
			}
		}

		return rObj;
	}

	public static String getReportTemplate(Context mContext){
		StringBuilder template = new StringBuilder();

		InputStream is;
		try {
				is = mContext.getResources().openRawResource(R.raw.report_email_html_template);

				BufferedReader in = new BufferedReader(new InputStreamReader(is));

				String str;
				// readLine drops line endings and the lines are joined directly, so "<p>" and
				// "</p>" on two lines become "<p></p>". On an IOException the text read so far is
				// returned.
				while ((str=in.readLine()) != null) {
		     		 	template.append(str);
		     	}
				in.close();
		} catch (IOException e) {
			Mlog.e("report", "getReportTemplate", e);
		}

		return template.toString();
	}

	public static String getMedLineTemplate(Context mContext){

		StringBuilder fileContent = new StringBuilder();
		String str;

		InputStream is;
		try {
				is = mContext.getResources().openRawResource(R.raw.report_email_line_html_template);

				BufferedReader in = new BufferedReader(new InputStreamReader(is));

				// Reads the same way as the report template: line breaks are dropped, and an
				// IOException returns whatever was read so far.
				while ((str=in.readLine()) != null) {
		     		 	fileContent.append(str);
		     	}
				in.close();
		} catch (IOException e) {
			Mlog.e("report", "getMedLineTemplate",  e);
		}

		return fileContent.toString();
	}

	public static String populateMedListLine(ScheduleGroup group, String medLineTemplate, boolean isAsNeeded, Context context){

		String medLine= new String(medLineTemplate);

		String itemName = StringHelper.getPillNameWithDosage(group.getMedicine(), group, context);

		if (isAsNeeded) {
			itemName = "<b>" + itemName + "</b>";
		}

		// String.replace swaps every occurrence of the placeholder, not just the first one.
		medLine = medLine.replace("$med_name", itemName);

		StringBuilder itemDetails = null;
		try	{
			itemDetails = new StringBuilder();
			// An as-needed group gets only the lowercased on-demand label and no times-of-day
			// part.
			if (!group.isScheduled())	{
				itemDetails.append( context.getString(R.string.label_ondemand).toLowerCase());
			}
			else
			{
				// 127: all seven weekdays selected
				if (group.getDays() == 127) {
					ScheduleGroup.CycleData cycle = group.getCycleData();
					// With cycle data, the summary shows the pill-day and break-day counts and
					// today's offset within the cycle. Without it, the text is "every day" for an
					// interval of 1, or the every-X-days wording.
					if (cycle != null) {
						itemDetails.append(context.getString(R.string.cycle_summary,
								UIHelper.createCycleString(cycle.pillDaysNum, cycle.breakDaysNum), String.valueOf(cycle.getOffsetWithinCycle(new Date()))));
					} else {
						if (group.getEveryXDays() == 1) {
							itemDetails.append(context.getString(R.string.label_everyday).toLowerCase(Locale.getDefault()));
						} else {
							itemDetails.append(context.getString(R.string.addmed_dayspicker_everyXdays, group.getEveryXDays()).toLowerCase(Locale.getDefault()));
						}
					}
				} else {
					itemDetails.append(context.getString(R.string.addmed_take_for_on_weekdays,
							StringHelper.convertDaysIntToString(group.getDays(), context)));
				}

				if (!TextUtils.isEmpty(group.getConsumptionHoursString())) {
					// The count of comma-separated hours picks the wording: "08:00,20:00" gives 2,
					// hence twice a day, and 3 or more use the counted times-a-day string.
					String[] timesOfDay = group.getConsumptionHoursString().split(",");
					if (timesOfDay != null && timesOfDay.length > 0) {
						switch (timesOfDay.length) {
						case 1:
							itemDetails.append(", ").append(context.getString(R.string.once_a_day).toLowerCase());
							break;
						case 2:
							itemDetails.append(", ").append(context.getString(R.string.twice_a_day).toLowerCase());
							break;
						default:
							itemDetails.append(", ").append(context.getString(R.string.times_a_day, timesOfDay.length).toLowerCase());
						}
					}
				}
			}

		} catch (Exception e) {
			// On any exception the details keep whatever was appended before it, and that partial
			// text still fills $med_details.
			Mlog.e("", "email med line", e);
		}
		
		medLine = medLine.replace("$med_details", itemDetails.toString());

		return medLine;
	}
}
