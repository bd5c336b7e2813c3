package com.zallavia.android.base.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;

/**
 * Various helper functions that assist in the time processing.
 */

public class TimeHelper {
    private static final String TAG = TimeHelper.class.getSimpleName();

    public static final long ERROR = -1;

    /**
     * MONTH is fixed at 28 days, not the calendar month.
     */
    public static final long DAY = 1000l * 60 * 60 * 24;
    public static final long WEEK = 1000l * 60 * 60 * 24 * 7;
    public static final long MONTH = 1000l * 60 * 60 * 24 * 28;

    /*****************************************************************************************************/
    /*                                      PUBLIC STATIC METHODS                                        */
    /*****************************************************************************************************/

    /**
     * @param requestedTime time in milliseconds
     * @return time passed in milliseconds since the requested time
     */
    public static long getTimePassedInMilliseconds(long requestedTime) {
        long timePassed = Calendar.getInstance().getTimeInMillis() - requestedTime;
        return timePassed;
    }

    /**
     * Returns the time in ms of the app's first install.
     * @return time in ms from 01.01.1970, ERROR when there is an error
     */
    public static long getTimeFirstLaunchedInMilliseconds(Context ctx) {
        long time = ERROR;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0);
            // Keeps ERROR unless the install time is positive.
            if (packageInfo.firstInstallTime > 0) {
                time = packageInfo.firstInstallTime;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * False when either argument is negative, so an ERROR time never counts as passed.
     */
    public static boolean isMinDurationPeriodPassed(long time, long duration) {
        if (time >= 0
                && duration >= 0) {
            long timePassed = getTimePassedInMilliseconds(time);
            if (timePassed >= duration) {
                return true;
            }
        }
        return false;
    }
}
