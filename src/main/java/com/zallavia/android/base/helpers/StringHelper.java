/*
 * Static helpers that turn the app's stored values into display text, and parse some text back
 * into values. They handle food-instruction codes, weekday bitmasks, comma-separated hour lists,
 * dates, dose amounts, phone numbers, emails and name strings. Day counts divide millisecond
 * differences by DAY, and the date formatters share one chooser that compares a calendar against
 * the current time. Composite texts such as pill names with dosage, schedule summaries and refill
 * notes are assembled from the smaller helpers here. No mutable state is kept: every call builds
 * its own formatters and builders, so calls can come in any order.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zallavia.android.base.client.enums.MedType;
import com.zallavia.android.base.client.enums.MedTypeArray;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Various helper functions for String related data.
 */

public class StringHelper {

    /**
     * Milliseconds in 24 hours. Dividing a millisecond difference by it with integer division
     * truncates toward zero, so 36 hours gives 1 day and minus 36 hours gives -1.
     */
    public static final long DAY = 86400000l;
    /**
     * Seven days in milliseconds, the "more than a week ahead" threshold used by
     * getFormatDateChoice and getFormatDateChoiceNew.
     */
    public static final long WEEK = 604800000l;

    /**
     * Choice codes returned by getFormatDateChoice and getFormatDateChoiceNew and switched on by
     * the date formatters below.
     */
    private static final int DATE_WITH_DAY_NAME = 0;
    private static final int DATE_WITHOUT_DAY_NAME = 1;
    private static final int DATE_WITH_YEAR = 2;
    private static final int DATE_TODAY = 3;
    private static final int DATE_TOMORROW = 4;

    /**
     * Parses and replaces the various instructions enums to their string presentation.
     */
    public static String instructions2String(int instructions, Context ctx) {
        String retInst = "";
        // NM_FOOD and any unrecognised value both give an empty string rather than null, so the
        // result can be appended without a check, as getPillBasicDetails does.
        switch (instructions) {
            case Medicine.BEFORE_FOOD:
                retInst = ctx.getString(R.string.label_before);
                break;
            case Medicine.WITH_FOOD:
                retInst = ctx.getString(R.string.label_with);
                break;
            case Medicine.AFTER_FOOD:
                retInst = ctx.getString(R.string.label_after);
                break;
            case Medicine.NM_FOOD:
                retInst = "";
                break;
            default:
                break;
        }

        return retInst;
    }

    /**
     * Parses the days integer into a string that presents the days
     * that are on.
     * In the case of no days or all days, "[Every day]" string will be returned.
     */
    public static String convertDaysIntToString(int daysInt, Context ctx) {
        String daysStr = "";

        // getShortWeekdays is indexed by the Calendar constants, with SUNDAY at 1 through SATURDAY
        // at 7 and index 0 empty, so bit i of the mask reads weekDays[i + 1] and bit 0 is Sunday.
        String[] weekDays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // No days (0) or all days (1111111 = 127) are shown as every day
        if (daysInt == 0 || daysInt == 127) {
            return ctx.getString(R.string.label_everyday);
        }
        else {
            // Only bits 0 to 6 are read. For example, daysInt 5 (binary 101) has bits 0 and 2 set,
            // which give the Sunday and Tuesday short names, such as "Sun, Tue, " before trimming.
            for (int i = 0; i < 7; i++) {
                //Calculate 2^i
                int temp = (int) Math.pow(2, i);
                if ((daysInt & temp) > 0) {
                    daysStr += weekDays[i + 1] + ", ";
                }
            }
        }

        // Cuts the trailing ", ". This assumes at least one of bits 0 to 6 is set; otherwise
        // daysStr is empty and substring gets a negative end index.
        return daysStr.substring(0, daysStr.length() - 2);
    }

    /*
     * This function converts the days bitmask into a list of integers.
     * The list would hold 0 to 6 for the corresponding days.
     */
    public static List<Integer> convertDaysToIntList(int days) {
        List<Integer> daysIntArr = new ArrayList<Integer>();
        // Zero or a negative mask gives an empty list. Indexes come out in ascending order, so 65
        // (binary 1000001) gives [0, 6].
        if (days > 0) {
            for (int i = 0; i < 7; i++) {
                //Calculate 2^i
                int temp = (int) Math.pow(2, i);
                if ((days & temp) > 0) {
                    daysIntArr.add(i);
                }
            }
        }

        return daysIntArr;
    }

    /*
     * The server holds the time in a different format.
     * The server stores in "x,y,z" format while we use an hour:minute approach.
     */
    public static String serverHourToClient(String serverHours) {
        String clientHours = "";
        // Each comma-separated entry is a decimal hour. For example, "8.5,20.25" becomes "8:30,
        // 20:15", and any entry that Float.valueOf cannot parse throws NumberFormatException.
        String split[] = serverHours.split(",");
        for (String hour : split) {
            float hourValue = Float.valueOf(hour);
            // The fractional part of the hour is turned into minutes and rounded, so 8.75 gives
            // round(0.75 * 60) = 45. The (int) cast in the append below takes the whole hour.
            int minutes = (int) Math.round((hourValue - Math.floor(hourValue)) * 60.0);
            // Pad minutes to two digits
            String sMinutes = String.valueOf(minutes);
            if (minutes < 10) {
                sMinutes = "0" + sMinutes;
            }
            clientHours += String.valueOf((int) hourValue) + ":" + sMinutes + ", ";
        }
        // Drops the trailing ", " left by the loop.
        if (!TextUtils.isEmpty(clientHours)) {
            clientHours = clientHours.substring(0, clientHours.length() - 2);
        }

        return clientHours;
    }

    /**
     * Gives the whole days from now until the group's last scheduled item, as found by
     * DatabaseManager. A last item 36 hours ahead gives 1, and one in the past gives a negative
     * count. Any exception, for example no last item, yields -1.
     */
    public static int getCourseLeftByGroup(ScheduleGroup sGroup, Context context) {
        int days = -1;
        try {
            ScheduleItem lastItem = DatabaseManager.getInstance().getLastGroupItem(sGroup);
            days = (int) ((lastItem.getActualDateTime().getTime() - new Date().getTime()) / DAY);

            Mlog.d("getCourseLeftStringByGroup", "days left for group id " + sGroup.getId() + ": " + days);
        } catch (Exception e) {
            days = -1;
        }
        return days;
    }

    /**
     * Uses the same truncated day arithmetic as getCourseLeftByGroup, but on an item passed in.
     * Any exception, including a null item or date, leaves the result at -1.
     */
    public static int getCourseLeftByItem(ScheduleItem lastItem, Context context) {
        int days = -1;
        try {
            days = (int) ((lastItem.getActualDateTime().getTime() - new Date().getTime()) / DAY);

        } catch (Exception e) {
        }
        return days;

    }

    /**
     * Moves the target to 23:00:00 of its day and now to 00:00:00 of today, then gives the
     * distance in whole days in either direction. A date tomorrow is 47 hours away and gives 1,
     * today gives 0, yesterday is 1 hour away and gives 0, and two days ago gives 1. Any exception
     * returns null, which callers such as getRefillLeftText check for.
     */
    public static Integer getDaysLeft(Date date, Context context) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date now = new Date();
            now.setHours(0);
            now.setMinutes(0);
            now.setSeconds(0);

            // The earlier instant is always subtracted from the later one, so the result is never
            // negative and a past date is counted like a future one.
            Integer days = cal.getTime().compareTo(now) >= 0 ?
                    (int) ((cal.getTime().getTime() - now.getTime()) / DAY) :
                    (int) ((now.getTime() - cal.getTime().getTime()) / DAY);

            Mlog.d("getDaysLeft", "days to " + date + " " + days + " now=" + now);

            return days;

        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Returns the string that describes the dose.
     * The dose index corelates to the item in the strings array.
     */
    public static String getDoseString(int doseIndex, Context ctx) {
        MedType medType;

        // The index selects an entry of the MedTypeArray list. If the index is out of range or the
        // lookup fails in any other way, a MedType built from label_dose_other is used, so the
        // method still returns a label.
        try {
            medType = MedTypeArray.getInstance(ctx).getMedArr().get(doseIndex);

        } catch (Exception e) {
            medType = new MedType(ctx.getString(R.string.label_dose_other), 1f, 100f, 0.5f, true, 1.0f, true);
        }

        return medType.getType();
    }

    /**
     * Formats the number for the region of the device's default locale. A null phone returns null.
     * If PhoneNumberUtils gives back null or empty, which it does when it cannot format the
     * number, the original string is returned unchanged.
     */
    public static String getPhoneDisplayFormat(String phone) {
        String formatted = null;
        if (phone != null) {
            String cc = Locale.getDefault().getCountry();
            formatted = PhoneNumberUtils.formatNumber(phone, cc);
        }

        // Fall back to the original number when it could not be formatted
        return !TextUtils.isEmpty(formatted) ? formatted : phone;
    }

    /**
     * A fixed-length course gives the long form "<daysToTake> <days label> \n(<D> <left label>)"
     * or the short form "<D>d left", where D is the truncated number of days until the last item.
     * A continuous course gives label_continues in the long form and an empty string in the short
     * form. On any exception both forms fall back to "<daysToTake> <days label>".
     */
    public static String getCourseLeftStringByGroup(ScheduleGroup sGroup, boolean shortPhrase, Context context) {
        String courseLeft = "";
        try {
            ScheduleItem lastItem = DatabaseManager.getInstance().getLastGroupItem(sGroup);
            int days = (int) ((lastItem.getActualDateTime().getTime() - new Date().getTime()) / DAY);
            Mlog.d("getCourseLeftStringByGroup", "calculating last item date: " + lastItem.getActualDateTime() + " days left: " + days);

            if (!sGroup.isContinues()) {
                if (!shortPhrase) {
                    courseLeft = String.valueOf(sGroup.getDaysToTake()) + " " + context.getString(R.string.label_days) + " \n(" + days + " " + context.getString(R.string.label_left) + ")";
                } else {
                    courseLeft = days + "d left";
                }
            } else {
                if (!shortPhrase) {
                    courseLeft = context.getString(R.string.label_continues);
                }
            }
        } catch (Exception e) {
            Mlog.e("getCourseLeftStringByGroup", "error getting last item data", e);
            courseLeft = String.valueOf(sGroup.getDaysToTake()) + " " + context.getString(R.string.label_days);
        }

        return courseLeft;
    }

    /**
     * Reverses serverHourToClient's output format: "8:30, 20:15" gives [8.5, 20.25], and each part
     * is trimmed so spaces after commas are accepted. Null or empty input gives a null array, not
     * an empty one. Every entry must contain a colon, or indexing [1] throws.
     */
    public static float[] getHoursArr(String strHours) {
        float[] hoursArr = null;
        if (!TextUtils.isEmpty(strHours)) {
            String split[] = strHours.split(",");
            hoursArr = new float[split.length];
            for (int i = 0; i < split.length; i++) {
                hoursArr[i] = Integer.parseInt(split[i].split(":")[0].trim())
                        + Integer.parseInt(split[i].split(":")[1].trim()) / (float) 60;
            }
        }
        return hoursArr;
    }

    /**
     * Both patterns are read as UTC. An ISO-style "yyyy-MM-ddTHH:mm:ssZ" has its T and Z removed
     * to fit the first pattern, and "MM-dd-yyyy HH:mm" is tried next. If both fail, the current
     * time set at the start is returned. Only ParseException is caught, so a null string throws.
     */
    public static Date string2Date(String strDate) {
        DateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        try {
            strDate = strDate.replace("T", " ");
            strDate = strDate.replace("Z", "");
            date = d.parse(strDate);

        } catch (ParseException e) {
            // Fall back to the alternate date format
            Mlog.w("String2Date", "error parsing string2date - trying failover e=" + e.getMessage());
            DateFormat d2 = new SimpleDateFormat("MM-dd-yyyy HH:mm");
            d2.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                strDate = strDate.replace("T", " ");
                strDate = strDate.replace("Z", "");
                date = d2.parse(strDate);
            } catch (ParseException e1) {
                Mlog.e("String2Date", "error parsing string2date", e1);
            }

        }
        return date;
    }

    /**
     * Null or empty input is rejected before matching. The pattern accepts a local part of
     * letters, digits, underscore, hyphen and plus with optional dot-separated segments. The
     * domain must end in a dot and at least two letters.
     */
    public static boolean validateEmail(String emailAddr) {
        if (!TextUtils.isEmpty(emailAddr)) {
            Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\-[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

            Matcher matcher = pattern.matcher(emailAddr);
            return matcher.matches();
        }
        return false;
    }

    /**
     * Keeps only the ASCII digits 0 to 9, so "(12) 34-5" becomes "12345". Null becomes an empty
     * string.
     */
    public static String formatPhone(String phone) {
        if (phone == null) {
            phone = "";
        }
        phone = phone.trim();
        // remove all non-numerics
        phone = phone.replaceAll("[^0-9]", "");
        return phone;
    }

    /**
     * Returns the last N characters of a string.
     *
     * @param text    the string to clip
     * @param counter the length of the characters to return
     * @return the last N characters of the string
     */
    public static String getLastnCharacters(String text, int counter) {
        // Text must not be null and counter must not be negative. For example, ("abcdef", 2) gives
        // "ef", and a counter at or beyond the length returns the whole text.
        String res = "";
        int len = text.length();
        if (len > counter) {
            res = text.substring(len - counter, len);
        } else {
            res = text;
        }
        return res;
    }

    /**
     * Returns the string without its first N characters,
     * or the whole string when it is not longer than N.
     *
     * @param text    the string to clip
     * @param counter the number of leading characters to skip
     * @return the rest of the string after the first N characters
     */
    public static String getFirstNCharacters(String text, int counter) {
        // ("abcdef", 2) gives "cdef". When the length equals counter, as in ("ab", 2), the whole
        // text comes back rather than an empty string.
        String res = "";
        int len = text.length();
        if (len > counter) {
            res = text.substring(counter);
        } else {
            res = text;
        }
        return res;
    }

    /**
     * dayNum is a Calendar day constant from SUNDAY = 1 to SATURDAY = 7. Index 0 gives an empty
     * name and anything outside 0 to 7 throws. This is one above the 0 to 6 indexes from
     * convertDaysToIntList.
     */
    public static String getDayString(int dayNum, Context context) {
        String dayStr = "";

        String[] days = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        dayStr = days[dayNum];

        return dayStr;
    }

    /**
     * Uses the longer instruction labels. Unlike instructions2String, NM_FOOD has its own text
     * here, and only unknown values give an empty string.
     */
    public static String getFoodInstructionsText(int instIntVal, Context context) {
        String text = "";
        switch (instIntVal) {
            case Medicine.BEFORE_FOOD:
                text = context.getString(R.string.label_beforefood);
                break;
            case Medicine.WITH_FOOD:
                text = context.getString(R.string.label_withfood);
                break;
            case Medicine.AFTER_FOOD:
                text = context.getString(R.string.label_afterfood);
                break;
            case Medicine.NM_FOOD:
                text = context.getString(R.string.label_nmfood);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Splits a string representing two names into two.
     * The first always represents the first name and fails over to the last name.
     */
    public static String[] splitName(String fullName) {
        // After trimming, the first space-separated word becomes name[0] and everything after it,
        // trimmed, becomes name[1]. So "first middle last" gives ["first", "middle last"], a
        // single word gives [word, ""], and null or blank gives ["", ""].
        String[] name = new String[]{"", ""};
        if (!TextUtils.isEmpty(fullName)) {
            fullName = fullName.trim();
            String[] split = fullName.split(" ");
            if (split.length > 0) {
                name[0] = split[0].trim();

                String temp = fullName.substring(name[0].length(), fullName.length());
                name[1] = temp.trim();
            } else {
                name[1] = fullName;
            }
        }
        return name;
    }

    /**
     * Returns the part before the first "@". Input with no "@" makes substring throw, and that
     * case, like a null email, is caught and returns null.
     */
    public static String getInitialFromEmail(String email) {
        String name = null;
        try {
            name = email.substring(0, email.indexOf("@"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * groupSync is a comma-separated list. Every occurrence of the user's trimmed email is removed
     * as a substring, and the list is then rebuilt with blank entries dropped and each entry
     * trimmed, so "a, me ,b" with email "me" gives "a,b". If the email is not found, the input
     * comes back only trimmed, and a null groupSync gives "".
     */
    public static String removeUserInfoFromGroupSync(User user, String groupSync) {
        if (groupSync == null)
            groupSync = "";
        else
            groupSync = groupSync.trim();

        String email = "";
        if (user.getEmail() != null) {
            email = user.getEmail().trim();
        }

        boolean userSyncExists = !TextUtils.isEmpty(groupSync);

        if (userSyncExists) {
            if (groupSync.contains(email)) {
                String removedEmail = groupSync.replace(email, "");
                StringBuilder sb = new StringBuilder();
                String[] split = removedEmail.split(",");
                if (split != null && split.length > 0) {
                    for (int i = 0; i < split.length; i++) {
                        String sync = split[i].trim();
                        if (sync.length() > 0) {
                            sb.append(sync).append(',');
                        }
                    }

                }
                groupSync = sb.toString();
                if (groupSync.endsWith(",")) {
                    groupSync = groupSync.substring(0, groupSync.length() - 1);
                }
            }
        }

        return groupSync;
    }

    /**
     * Milliseconds become whole seconds. The int cast wraps for seconds above Integer.MAX_VALUE.
     */
    public static int dateToUnixtime(Date date) {
        long ms = date.getTime();
        return (int) (ms / 1000);
    }

    public static int calToUnixtime(Calendar cal) {
        long ms = cal.getTimeInMillis();
        return (int) (ms / 1000);
    }

    public static Date unixtimeToDate(int ut) {
        // Widens to long before multiplying by 1000, because an int product would overflow for any
        // seconds value above about 2.1 million.
        long ms = ((long) ut) * 1000;

        return new Date(ms);
    }

    /**
     * Returns a Calendar in the default time zone and locale, set to the given second.
     */
    public static Calendar unixtimeToCal(int ut) {
        long ms = ((long) ut) * 1000;
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(ms);

        return ret;
    }

    /**
     * readLine strips line terminators and nothing is put back, so "a\nb" reads as "ab". Decoding
     * uses the platform default charset, and closing the reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
        } finally {
            if (r != null) {
                r.close();
            }
        }
        return sb.toString();
    }

    /**
     * DataOutputStream.writeBytes writes only the low eight bits of each char, so characters above
     * 255 do not survive. Closing dos also closes out.
     */
    public static void writeStream(String data, OutputStream out) throws IOException {
        DataOutputStream dos = null;

        dos = new DataOutputStream(out);
        dos.writeBytes(data);
        dos.flush();
        dos.close();
    }

    /**
     * Joins server ids with commas in the set's iteration order and drops the last comma. An empty
     * set gives "".
     */
    public static String getUserIdsString(Set<User> nonUserFollowups) {
        StringBuilder sb = new StringBuilder();
        for (User follower : nonUserFollowups) {
            sb.append(follower.getServerId()).append(',');
        }
        return (sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
    }

    /**
     * Each float is printed with Java's default float text, so [8.5, 20.0] gives "8.5,20.0". Null
     * or empty input gives "".
     */
    public static String intArrToString(float[] arr) {
        String ret = "";
        if (arr != null && arr.length > 0) {
            for (float num : arr) {
                ret += num + ",";
            }

            ret = ret.substring(0, ret.length() - 1);
        }

        return ret;
    }

    /**
     * The array must not be empty, because the last character is always cut off. A null element is
     * written as "null".
     */
    public static String stringArrToString(String[] arr) {
        String ret = "";
        for (String num : arr) {
            ret += num + ",";
        }

        ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

    public static String getPillNameWithDosage(Medicine m, ScheduleGroup sg, Context context) {
        StringBuilder result = new StringBuilder();
        result.append(m.getName());
        // The dose part is added only for a positive dose. For example, dose 2.0 gives "Name (2
        // <dose label>)", with the label taken by getDoseString from the group's type index.
        if (sg.getDose() > 0) {
            String printedDose = StringHelper.roundFloatIfNeeded(sg.getDose()) + " " + StringHelper.getDoseString(sg.getType(), context);
            result.append(" (").append(printedDose).append(')');
        }

        return result.toString();
    }

    /**
     * Returns the dosage text of the specific schedule item.
     * Dosage values will return only if exists (not empty/zero).
     * Additionally, the dose text, that presents dosage units (ie tablets, ml),
     * will return also only if it exists.
     */
    public static String getPillDosageText(ScheduleItem si, Context ctx) {
        String dosage = "";
        // A zero or negative dose gives "", and 1.5 gives "1.5 <dose label>" through
        // roundFloatIfNeeded.
        if (si.getDoseValue() > 0) {
            dosage = StringHelper.roundFloatIfNeeded(si.getDoseValue());
            dosage += " " + StringHelper.getDoseString(si.getDoseType(), ctx);
        }
        return dosage;
    }

    /**
     * Returns more details about a specific pill in a specific hour.
     * Details include quantity and food instructions.
     * These details are extracted and shown in a nicely formatted way to the user.
     */

    public static String getPillBasicDetails(ScheduleItem si, ScheduleGroup sg, Context ctx) {
        StringBuilder detail = new StringBuilder();


        // The text starts with ", " because it is meant to follow other text. With no quantity the
        // instruction is appended with no separator, and with NM_FOOD a trailing space stays after
        // the quantity.
        if (si.getQuantity() > 0) {
            String quantity = StringHelper.roundFloatIfNeeded(si.getQuantity());

            String quantity_txt = ctx.getResources().getString(R.string.take_dose_quant, quantity);

            detail.append(", ");
            detail.append(quantity_txt.toLowerCase(Locale.getDefault())).append(' ');
        }

        // Food instruction NM_FOOD has no text, so it is skipped.
        if (sg.getFoodInstructions() != Medicine.NM_FOOD) {
            detail.append(instructions2String(sg.getFoodInstructions(), ctx));
        }

        return detail.toString();
    }

    public static String getRefillLeftText(ScheduleGroup sGroup, Context ctx) {
        if (sGroup != null) {

            ScheduleGroup.RX_TYPE rxType = sGroup.getRefillType();

            // For day-based refills the amount stays 0 while there is no next stock reminder.
            // Otherwise it is getDaysLeft's distance to the reminder, or the stock's default when
            // that returns null.
            if (rxType == ScheduleGroup.RX_TYPE.DAYS) {

                Stock stock = sGroup.getStock();
                int amount = 0;
                if (stock.getNextStockReminder() != null) {

                    Integer daysLeft = StringHelper.getDaysLeft(stock.getNextStockReminder(), ctx);
                    amount = (daysLeft != null) ? daysLeft : stock.getDefaultStock();
                }

                return ctx.getString(R.string.medinfo_refill_days_left, String.valueOf(amount));
            }


            if (rxType == ScheduleGroup.RX_TYPE.PILLS) {
                // The cast drops any fraction, and negative counts are shown as 0.
                int pillsLeft = Math.max((int) sGroup.getCurrentPills(), 0);
                return ctx.getString(R.string.medinfo_refill_pills_left, String.valueOf(pillsLeft));
            }
        }

        // Reached for a null group or a refill type other than DAYS and PILLS.
        return null;
    }

    /**
     * Whole values lose the ".0": 2.0f gives "2" while 2.5f gives "2.5". The int from Math.round
     * is widened to float for the comparison.
     */
    public static String roundFloatIfNeeded(float num) {
        String amount = "" + num;
        if (Math.round(num) == num) {
            amount = "" + Math.round(num);
        } else {
            amount = "" + num;
        }

        return amount;
    }

    /**
     * Scales, rounds and scales back: (1.2345f, 2) gives 123.45, which rounds to 123 and then to
     * 1.23. Math.round on a float returns an int, so scaled values beyond the int range are
     * clamped.
     */
    public static float roundFloatAfterDot(float number, int decimalNum) {
        double tens = Math.pow(10, decimalNum);
        float rounded = (float) ((float) Math.round((float) (number * tens)) / tens);

        return rounded;
    }


    /*-----------------*/
     /*     Dates       */
    /*-----------------*/

    public static String getUserNameOrDefault(User user, Context context) {
        // Falls back to the label_someone string for a null user or an empty name.
        return (user != null && !TextUtils.isEmpty(user.getName())) ? user.getName() : context.getString(R.string.someone);
    }

    public static String formatDateDefault(Date d, Context context) {
        SimpleDateFormat dateFormatter;
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // The chooser compares against the current time. When Config's AM/PM preference is on,
        // each case switches to the 12-hour "hh:mm a" form, and the default branch shares the year
        // format.
        int choice = getFormatDateChoice(cal, Calendar.getInstance());

        switch (choice) {
            case DATE_WITHOUT_DAY_NAME:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
                break;
            case DATE_WITH_DAY_NAME:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("E, MMM dd, HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("E, MMM dd, hh:mm a", Locale.getDefault());
                break;
            default:
            case DATE_WITH_YEAR:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("MMM dd, yyyy, HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault());
                break;
        }
        return dateFormatter.format(cal.getTime()) + "";
    }


    /**
     * Returns the text representing the schedule summary.
     */
    public static String getGroupScheduleSummary(ScheduleGroup sGroup, Context ctx) {
        StringBuilder retString = new StringBuilder();

        int daysInt = sGroup.getDays();
        // 127 sets all seven weekday bits. In that case the summary comes from the cycle data,
        // from every-day, or from every-X-days, and any other mask lists its weekdays through
        // convertDaysIntToString.
        if (daysInt == 127) {

            ScheduleGroup.CycleData cd = sGroup.getCycleData();
            if (cd != null) {
                String cycle = UIHelper.createCycleString(cd.pillDaysNum, cd.breakDaysNum);

                int offset = cd.getOffsetWithinCycle(new Date());
                // The position within the cycle is shown starting from 1, so offsets of 0 or below
                // show as 1.
                if (offset < 1) {
                    offset = 1;
                }

                retString.append(ctx.getResources().getString(R.string.label_medinfo_birth_summary, cycle, String.valueOf(offset)));
            } else if (sGroup.getEveryXDays() == 1) {
                retString.append(capitalizeFirstLetter(ctx.getString(R.string.label_everyday)));
            } else { //Handle every x days
                retString.append(capitalizeFirstLetter(ctx.getResources().getString(R.string.addmed_dayspicker_everyXdays, sGroup.getEveryXDays())));
            }

        } else {
            String days = StringHelper.convertDaysIntToString(sGroup.getDays(), ctx);

            retString.append(capitalizeFirstLetter(ctx.getResources().getString(R.string.addmed_take_for_on_weekdays, days)));
        }

        return retString.toString();
    }

    /**
     * Upper-cases only the first character, using the default locale. Null or empty input is
     * returned as it came.
     */
    public static String capitalizeFirstLetter(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = str.substring(0, 1).toUpperCase() + str.substring(1, str.length());
        }
        return str;
    }

    /**
     * A different calendar year gives the year form. In the same year, a time more than WEEK ahead
     * drops the weekday name. Anything else, including every past time in the same year, gets the
     * weekday name.
     */
    private static int getFormatDateChoice(Calendar cal, Calendar now) {
        int choice;
        if (now.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            choice = DATE_WITH_YEAR;
        } else if (cal.getTimeInMillis() - now.getTimeInMillis() > WEEK) {
            choice = DATE_WITHOUT_DAY_NAME;
        } else {
            choice = DATE_WITH_DAY_NAME;
        }
        return choice;
    }

    public static String getDateFormatNoTime(Context context, Calendar cal) {
        SimpleDateFormat dateFormatter;
        // Only the date is printed, so both preference branches use the same patterns.
        int choice = getFormatDateChoice(cal, Calendar.getInstance());

        switch (choice) {
            case DATE_WITHOUT_DAY_NAME:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("MMM dd", Locale.getDefault()) :
                        new SimpleDateFormat("MMM dd", Locale.getDefault());
                break;
            case DATE_WITH_DAY_NAME:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("E, MMM dd", Locale.getDefault()) :
                        new SimpleDateFormat("E, MMM dd", Locale.getDefault());
                break;
            default:
            case DATE_WITH_YEAR:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()) :
                        new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                break;
        }
        return dateFormatter.format(cal.getTime()) + "";
    }

    public static float getFloatFromString(String str) {
        float num = 0;
        try {
            // Parses the number for the default locale first, so "1,5" reads as 1.5 where the
            // comma is the decimal mark. NumberFormat stops at the first character it cannot use,
            // so "3abc" gives 3. If that parse fails, commas are turned into dots for
            // Float.valueOf, and if both fail the result is 0.
            num = NumberFormat.getInstance().parse(str).floatValue();
        } catch (ParseException e) {
            try {
                Mlog.e("getNumberFromString", "Error - formatting string to float, Trying second attempt");

                num = Float.valueOf(str.toString().replace(",", "."));
            } catch (NumberFormatException e2) {
                Mlog.e("getNumberFromString", "Error - Could not format string to float");
            }
        }

        return num;
    }

    public static String getDateFormat(Context context, Calendar cal) {
        SimpleDateFormat dateFormatter;
        // Differs from formatDateDefault only within the week case, which prints the weekday and
        // time without month and day, for example "E, HH:mm".
        int choice = getFormatDateChoiceNew(cal, Calendar.getInstance());

        switch (choice) {
            case DATE_WITHOUT_DAY_NAME:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
                break;
            case DATE_WITH_DAY_NAME:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("E, HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("E, hh:mm a", Locale.getDefault());
                break;
            default:
            case DATE_WITH_YEAR:
                dateFormatter = !Config.loadAMPMPref(context).booleanValue() ?
                        new SimpleDateFormat("MMM dd, yyyy, HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault());
                break;
        }
        return dateFormatter.format(cal.getTime()) + "";
    }

    /**
     * Applies the same year and WEEK rules as getFormatDateChoice.
     */
    private static int getFormatDateChoiceNew(Calendar cal, Calendar now) {
        int choice;
        if (now.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            choice = DATE_WITH_YEAR;
        } else if (cal.getTimeInMillis() - now.getTimeInMillis() > WEEK) {
            choice = DATE_WITHOUT_DAY_NAME;
        } else {
            choice = DATE_WITH_DAY_NAME;
        }
        return choice;
    }

    public static String getExtendedDateFormat(Context context, Calendar eventTime, Calendar now) {


        // LocalDate drops the time of day and uses the default zone, so days counts calendar days.
        // An event at 00:30 tomorrow seen at 23:50 today gives 1, even though it is under an hour
        // away.
        LocalDate firstDate = new LocalDate(eventTime.getTimeInMillis());
        LocalDate secondDate = new LocalDate(now.getTimeInMillis());

        int days = Days.daysBetween(secondDate, firstDate).getDays();

        String message;
        DateFormat dateFormatter = getTimeFormat(context);

        // 0 uses the same-day message and 1 the tomorrow message, each filled with the event time.
        // Every other count, including negative ones, goes to getDateFormat.
        switch (days) {
            case 0:
                message = String.format(context.getString(R.string.ntf_appointment_msg), dateFormatter.format(eventTime.getTime()));
                break;

            case 1:
                message = String.format(context.getString(R.string.ntf_schedule_tomorrow_msg), dateFormatter.format(eventTime.getTime()));
                break;

            default:
                message = getDateFormat(context, eventTime);
        }

        return message;
    }

    public static DateFormat getTimeFormat(Context context) {

        // The 24-hour pattern prints 14:05, and with the AM/PM preference on the same time prints
        // 02:05 PM. A new formatter is built on every call.
        String format = !Config.loadAMPMPref(context) ?
                "HH:mm" :
                "hh:mm a";

        SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormatter;
    }
}
