package com.zallavia.android.base.helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the dose dialogs.
 */
public class DateHelper {

    /**
     * @return today at 00:00:00.000, local time.
     */
    public static Date getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }
}
