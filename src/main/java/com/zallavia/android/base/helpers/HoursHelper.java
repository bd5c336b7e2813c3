/*
 * Builds and converts daily dose schedules held as HourLine entries of hour, minute and quantity.
 * getDefaultConsumptionHours picks either fixed-step spacing (getIntervalConsumptionsHours) or an
 * even spread of a dose count (getFrequencyConsumptionHours) over a window; both measure the
 * window with hoursBetween and keep times on the clock modulo 24. The other helpers turn HourLine
 * lists into "HH:mm" text, locale-formatted text, fractional hours and quantity arrays, and parse
 * comma-separated hours and quantities back into HourLines. Fractional hours are used throughout,
 * so 8.5 means 08:30.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HoursHelper {

    private static final String TAG = HoursHelper.class.getSimpleName();

    /**
     * For FREQUENCY, interval is read as the number of doses per day; otherwise it is the step in
     * hours between doses. Both use the 08:00 to 20:00 window with quantity 1.
     */
    public static ArrayList<HourLine> getDefaultConsumptionHours(IntervalType intervalType, float interval) {
        if (intervalType == IntervalType.FREQUENCY) {
            return getDefaultFrequencyConsumptionHours(interval);
        } else {
            return getDefaultIntervalConsumptionsHours(interval);
        }
    }

    /**
     * Counts stepped doses including both ends of the window, e.g. 8 to 20 every 4 hours gives
     * 12/4 + 1 = 4 (8, 12, 16, 20). A full-day window skips the +1, since the last step would land
     * back on the start: every 6 hours gives 24/6 = 4.
     */
    private static int getIntervalsTimesInAPeriod(float startHour, float endHour, float interval) {
        float diff = hoursBetween(startHour, endHour);
        if (diff == 24) {
            return (int) (diff / interval);
        } else {
            return (int) (diff / interval) + 1;
        }
    }

    /**
     * Returns the spacing in hours between doses: the window is cut into frequency - 1
     * gaps so doses land on both ends, e.g. 3 doses over 8 to 20 gives 12/2 = 6 (8, 14, 20). A
     * full day has no separate end dose, so 3 doses give 24/3 = 8.
     */
    private static float getFrequencyInterval(float startHour, float endHour, float frequency) {
        float diff = hoursBetween(startHour, endHour);
        if (diff == 24) {
            return (diff / frequency);
        } else {
            return (diff / (frequency - 1));
        }
    }


    /**
     * Measures forward on a 24-hour clock: equal ends mean a whole day, and an end before the
     * start wraps past midnight, e.g. 20 to 5 gives (24 - 20) + 5 = 9.
     */
    private static float hoursBetween(float startHour, float endHour) {
        float diff;
        if (startHour == endHour) { //same time
            diff = 24;
        } else if (endHour < startHour) { //for example 20:00 - 5:00 (intervals)
            diff = (24 - startHour) + endHour;
        } else {
            diff = endHour - startHour;
        }

        return diff;
    }

    public static ArrayList<HourLine> getDefaultIntervalConsumptionsHours(float interval) {
        return getIntervalConsumptionsHours(8, 20, interval, 1);
    }

    public static ArrayList<HourLine> getDefaultFrequencyConsumptionHours(float interval) {
        return getFrequencyConsumptionHours(8, 20, interval, 1);
    }


    /**
     * Steps from startHour by interval, wrapping past midnight, e.g. 20 to 8 every 6 hours gives
     * 20, 2 and 8. Minutes are rounded from the fractional part, so a 1.5-hour step from 8 gives
     * 09:30.
     */
    public static ArrayList<HourLine> getIntervalConsumptionsHours(float startHour, float endHour, float interval, float defaultQuantity) {

        ArrayList<HourLine> hourLines = new ArrayList<>();

        // Reducing both ends modulo 24 lets inputs such as 26 count as 2 before the window is
        // measured.
        float curHour = startHour % 24;
        float endHourInRange = endHour % 24;

        int maxHours = getIntervalsTimesInAPeriod(curHour, endHourInRange, interval);

        for (int i = 0; i < maxHours; i++) {
            int hour = (int) Math.floor(curHour);
            int min = Math.round((curHour - hour) * 60);
            HourLine hourLine = new HourLine(hour, min, defaultQuantity);
            hourLines.add(hourLine);
            curHour = (curHour + interval) % 24;
        }

        Mlog.d(TAG, "Hours list = " + hourLines.toString());

        return hourLines;
    }

    /**
     * Produces exactly frequency entries spread evenly over the window, with minutes snapped to
     * five-minute marks. E.g. 5 doses over 8 to 19: spacing 11/4 = 2.75, giving 08:00, 10:45,
     * 13:30, 16:15 and 19:00.
     */
    public static ArrayList<HourLine> getFrequencyConsumptionHours(float startHour, float endHour, float frequency, float defaultQuantity) {


        ArrayList<HourLine> hourLines = new ArrayList<>();
        float curHour = startHour % 24;
        float endHourInRange = endHour % 24;


        float interval = getFrequencyInterval(curHour, endHourInRange, frequency);

        for (int i = 0; i < frequency; i++) {
            int hour = (int) Math.floor(curHour);

            float hourFraction = curHour - hour;

            int minOut = convertFractionToMinutes(hourFraction);

            // A fraction of 0.923 or more snaps to 60 minutes, which is carried into the hour, so
            // 10.95 becomes 11:00.
            if (minOut == 60) {
                hour++;
                minOut = 0;
            }

            HourLine line = new HourLine(hour, minOut, defaultQuantity);
            hourLines.add(line);
            curHour = (curHour + interval) % 24;
        }

        Mlog.d(TAG, "Hours list = " + hourLines.toString());

        return hourLines;
    }

    /**
     * Maps a fraction of an hour to a five-minute mark by fixed bands, e.g. 0.75 lies in 0.710 to
     * 0.781 and gives 45; the band for 30 is wider, 0.426 to 0.568. From 0.923 upward it returns
     * 60, which the caller carries into the hour.
     */
    private static int convertFractionToMinutes(float frac) {

        if (frac >= 0 && frac < 0.071) {
            return 0;
        } else if (frac >= 0.071 && frac < 0.142) {
            return 5;
        } else if (frac >= 0.142 && frac < 0.213) {
            return 10;
        } else if (frac >= 0.213 && frac < 0.284) {
            return 15;
        } else if (frac >= 0.284 && frac < 0.355) {
            return 20;
        } else if (frac >= 0.355 && frac < 0.426) {
            return 25;
        } else if (frac >= 0.426 && frac < 0.568) {
            return 30;
        } else if (frac >= 0.568 && frac < 0.639) {
            return 35;
        } else if (frac >= 0.639 && frac < 0.710) {
            return 40;
        } else if (frac >= 0.710 && frac < 0.781) {
            return 45;
        } else if (frac >= 0.781 && frac < 0.852) {
            return 50;
        } else if (frac >= 0.852 && frac < 0.923) {
            return 55;
        } else {
            return 60;
        }
    }

    /**
     * Converts hours string (format HH:mm) to float value
     */
    private static float getHourToFloatValue(String hour) {
        int fhour = 0;
        int fmin = 0;
        {
            // The text must hold a colon with integers on both sides, otherwise indexing or
            // parsing throws; "07:30" gives 7 + 30/60 = 7.5.
            String[] spl = hour.split(":");
            fhour = Integer.valueOf(spl[0].trim());
            fmin = Integer.valueOf(spl[1].trim());
        }

        float fMinutes = ((float) fmin)/60f;

        return fhour + fMinutes;
    }


    public static ArrayList<Float> convertStringHoursArrayToFloat(ArrayList<String> hours) {
        ArrayList<Float> hoursFloat = new ArrayList<>();

        for (String hour : hours) {
            Float hourFloat = getHourToFloatValue(hour);
            hoursFloat.add(hourFloat);
        }

        return hoursFloat;
    }

    public static float[] convertStringHoursArrayToPrimitiveFloat(ArrayList<String> hours) {
        float[] hoursFloat = new float[hours.size()];

        for (int i = 0; i < hours.size(); i++) {
            Float hourFloat = getHourToFloatValue(hours.get(i));
            hoursFloat[i] = hourFloat.floatValue();
        }

        return hoursFloat;
    }

    /**
     * Round-trips each line through its "HH:mm" text from getHour and parses it back, e.g. a line
     * at 20:15 gives 20.25.
     */
    public static float[] convertHoursLineArrayToPrimitiveFloat(ArrayList<HourLine> hours) {
        float[] hoursFloat = new float[hours.size()];

        for (int i = 0; i < hours.size(); i++) {
            Float hourFloat = getHourToFloatValue(hours.get(i).getHour());
            hoursFloat[i] = hourFloat.floatValue();
        }

        return hoursFloat;
    }

    public static String[] convertHoursLineArrayToStringArray(ArrayList<HourLine> hours) {
        String[] hoursStr = new String[hours.size()];

        for (int i = 0; i < hours.size(); i++) {
            hoursStr[i] = hours.get(i).getHour();
        }

        return hoursStr;
    }

    /**
     * Formats in the device's default locale with "HH:mm", or with "hh:mm a" (e.g. 02:45 PM) when
     * the AM/PM preference from Config is on. Each time comes from getTime, which puts the line's
     * hour on today's date.
     */
    public static String[] convertHoursToLocale(Context context, ArrayList<HourLine> hours) {
        String[] hoursStr = new String[hours.size()];
        SimpleDateFormat parser = null;

        if (!Config.loadAMPMPref(context)) {
            parser =
                    new SimpleDateFormat("HH:mm");
        } else {
            parser =
                    new SimpleDateFormat("hh:mm a");
        }

        for (int i = 0; i < hours.size(); i++) {
            hoursStr[i] = parser.format(hours.get(i).getTime());
        }

        return hoursStr;
    }

    public static float[] getQuantitiesFloatArray(ArrayList<HourLine> hoursLines) {
        float[] qntrs = new float[hoursLines.size()];

        for (int i = 0; i < hoursLines.size(); i++) {
            float quantity = hoursLines.get(i).getQuantity();

            qntrs[i] = quantity;
        }

        return qntrs;
    }

    public static String[] getQuantitiesStringArray(ArrayList<HourLine> hoursLines) {
        String[] qntrs = new String[hoursLines.size()];

        for (int i = 0; i < hoursLines.size(); i++) {
            String quantity = hoursLines.get(i).getStringQuantity();

            qntrs[i] = quantity;
        }

        return qntrs;
    }

    public static String getQuantitiesString(ArrayList<HourLine> hoursLines) {
        return StringHelper.stringArrToString(getQuantitiesStringArray(hoursLines));
    }

    public static String getHoursString(ArrayList<HourLine> hoursLines) {
        return StringHelper.stringArrToString(convertHoursLineArrayToStringArray(hoursLines));
    }

    /**
     * Pairs comma-separated "H:mm" times with comma-separated quantities by position. Every line
     * starts at 1.0, so lines past the end of the quantity list keep 1.0, while the quantity list
     * must not be longer than the hours list, since get(i) would then be out of range. A length
     * mismatch is only logged, not rejected.
     */
    public static ArrayList<HourLine> convertConsumptionInfoToData(String resHours, String resQuantities) {
        ArrayList<HourLine> hoursLines = new ArrayList<>();
        String[] hours = resHours.split(",");

        for (String hourStr : hours) {
            String[] spl = hourStr.split(":");

            int hour = Integer.valueOf(spl[0].trim());
            int min = Integer.valueOf(spl[1].trim());

            HourLine line = new HourLine(hour, min, 1.0f);
            hoursLines.add(line);
        }


        String[] quantitiesStr = resQuantities.split(",");
        for (int i = 0; i < quantitiesStr.length; i++) {
            Float quantity = Float.valueOf(quantitiesStr[i]);
            hoursLines.get(i).setQuantity(quantity);
        }

        if (hours.length != quantitiesStr.length) {
            Mlog.w(TAG, "Possible wrong way of using convertConsumptionInfoToData function");
        }

        return hoursLines;
    }

    public static class HourLine {
        private int hour;
        private int minutes;
        private float quantity;


        public HourLine(int hour, int minutes, float quantity) {
            this.hour = hour;
            this.minutes = minutes;
            this.quantity = quantity;
        }

        @Override
        public String toString() {
            return "Hour=" + hour + " Min=" + minutes + " Quantity=" + quantity;
        }

        /**
         * Locale.ENGLISH keeps the text as plain "HH:mm" whatever the device locale, e.g. 08:05.
         */
        public String getHour() {
            final Date time = getTime();
            final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            return format.format(time);
        }

        /**
         * Today's date at hour:minutes with seconds and milliseconds cleared, in the default time
         * zone.
         */
        public Date getTime() {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minutes);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            Date time = new Date();
            time.setTime(c.getTimeInMillis());

            return time;
        }

        public int getHourValue() {
            return hour;
        }

        public int getMinutesValue() {
            return minutes;
        }

        public float getQuantity() {
            return quantity;
        }

        public void setQuantity(float quantity) {
            this.quantity = quantity;
        }

        /**
         * e.g. 14:45 gives 14 + 45/60 = 14.75.
         */
        public float getHourToFloat() {
            float minutesAsHourFraction = ((float)getMinutesValue())/60f;

            return getHourValue()+minutesAsHourFraction;
        }

        public String getStringQuantity() {
            return String.format(Locale.ENGLISH, "%.2f", getQuantity());
        }
    }

    public enum IntervalType {
        FREQUENCY(), INTERVAL();
    }
}
