/*
 * Inflates the calendar wizard page into the given container and turns the shared selected days
 * into a list of dates. The page title and layout come from string and layout resources.
 */
package com.zallavia.android.base.client.views.humira;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallavia.android.base.activities.HumiraWizard;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.base.helpers.HumiraData.DayInfo;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarView extends HumiraWizardView{

	@Override
	public View inflateLayout(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		// Inflating with a null parent means the layout root's own layout parameters are not
		// applied. The view takes the container's default parameters when it is added.
		View viewSlot = inflater.inflate(getLayoutResId(), null);
		container.addView(viewSlot);
		
		// The range and selection below are computed but not applied to any calendar widget.
		Calendar minCal = Calendar.getInstance();
		minCal.add(Calendar.YEAR, 1);
		
		Calendar maxCal = Calendar.getInstance();
		maxCal.add(Calendar.MONTH, -1);

		Date selectedDate = new Date();
		List<Date> selectedDates = getSelectedDates();
		if (selectedDates != null){
		}
		
		return viewSlot;
	}

	@Override
	public String getPageName() {
		return activity.getString(R.string.humira_page_title_schedule);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.humira_wizard_calendar;
	}

	public CalendarView(HumiraData data, HumiraWizard activity){
		super(data, activity);
	}
	
	/**
	 * Returns null, not an empty list, when no days are selected. Otherwise it returns one Date
	 * per DayInfo, in selectedDays order, taken from its dateTime through getTime().
	 */
	public List<Date> getSelectedDates(){
		List<Date> datesList = null;
		if (!humiraData.selectedDays.isEmpty()){
			datesList = new ArrayList<Date>();
			
			for (DayInfo d : humiraData.selectedDays){
				datesList.add(d.dateTime.getTime());
			}
		}
		return datesList;
	}
}
