/*
 * Base for reminder sub-cards: each subclass must inflate and fill its own view, while the
 * callbacks for defaults, options, hours, reminder type, dates and end date do nothing unless
 * overridden.
 */
package com.zallavia.android.base.client.views.addmed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.zallavia.android.base.client.adapters.HoursLineHolder;

public abstract class BaseReminderSubCard {

    public abstract View inflate(LayoutInflater inflater);
    public abstract void setViews();
    
    public void setGroupDefaults() {
        
    }
    
    public void onReminderOptionsSet(int id) {
        
    }
    public void onHourSet(HoursLineHolder holder) {
        
    }
    
    public void onReminderTypeSelected(EveryDayReminderSubCard.ReminderTypeObject reminderTypeObj) {
        
    }
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	
    }
    public void onGroupEndDateSet(String groupEndDate) {
        
    }
    
}
