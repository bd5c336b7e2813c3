/*
 * Static Android helpers shared across the app: they build and launch share, email, SMS, dialer,
 * map and browser intents, read and write a ScheduleGroup's comma-separated dose hours and
 * quantities, load med-friend users through DatabaseManager, and do day arithmetic with Calendar
 * and Joda-Time. Dose parsing flows through getHoursAndQuantityArrays, which convertStringToHours
 * calls so that every hour has a quantity, and generateTimeQuantString writes strings in that same
 * comma-separated shape. Most intent launchers catch failures and log, toast or ignore them, while
 * the map and URL openers let them reach the caller. The class keeps no state beyond a log tag.
 */
package com.zallavia.android.base.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class GeneralHelper {

    private static final String tag = "GeneralHelper";

    /**
     * Opens an email chooser addressed to R.string.email_sendto. A null subject builds a default
     * one from the app name, the version and the default user's email; otherwise subject is used,
     * with the version appended only when appendVersionToSubject is true. Any exception while
     * building or launching is logged and shown as a short toast instead of being thrown.
     */
    public static void doSendFeedback(Context ctx, String subject, boolean appendVersionToSubject)
    {
        try
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // message/rfc822 narrows the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");

            // The saved version preference is only a fallback; the installed package's versionName
            // replaces it whenever PackageManager finds the package.
            String curVersionName = Config.loadAppVersionPref(ctx);
            try { curVersionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); };

            // defaultUser is read only on the null-subject branch below.
            User defaultUser = DatabaseManager.getInstance().getDefaultUser();
            // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context such as the application
            // context.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ctx.getString(R.string.email_sendto)});
            if (subject == null)
            {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_inapp_name) + " Feedback (Android Version " + curVersionName + "), " + defaultUser.getEmail());
            }
            else if (appendVersionToSubject)
            {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject + " (Android Version " + curVersionName + ")");
            }
            else
            {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            }

            ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.title_select_email_application)));
        }
        catch (Exception e)
        {
            Mlog.e("doSendFeedback", "Error sending email");

            Toast.makeText(ctx, "Error opening email application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares plain text through a chooser titled title; sub is set as the subject only when
     * non-empty. A non-null requestCode casts ctx to Activity so the result returns through
     * startActivityForResult; a failed cast or launch is ignored.
     */
    public static void openShareZallaViaPickerIntent(String text, String title,String sub, Integer requestCode, Context ctx)
    {
        Intent  sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (!TextUtils.isEmpty(sub))
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, sub);

        try
        {
            if (requestCode != null)
                ((Activity)ctx).startActivityForResult(Intent.createChooser(sendIntent, title), requestCode);
            else
                ctx.startActivity(Intent.createChooser(sendIntent, title));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Like openShareZallaViaPickerIntent but typed text/html, with the subject always set and
     * without FLAG_ACTIVITY_NEW_TASK; any launch failure is ignored.
     */
    public static void openShareEmailPickerIntent(String shareBody, String title,String subject, Context ctx)
    {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.setType("text/html");

        final Intent intent = Intent.createChooser(sharingIntent, title);

        try
        {
            ctx.startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

	//-----------------------------------------//
	//------ AB Test methods Add med SMS ---------------//
	//-----------------------------------------//
    private static Map<String,String> getSmsVariantsMap(Context ctx) {
        // A fresh map from variant key to add-med-friend SMS text is built from resources on each
        // call.
        Map<String,String> map = new HashMap<String, String>();
        map.put("base", ctx.getResources().getString(R.string.abtest_add_medfriend_sms_base));
        map.put("v1", ctx.getResources().getString(R.string.abtest_add_medfriend_sms_1));
        map.put("v2", ctx.getResources().getString(R.string.abtest_add_medfriend_sms_2));
		map.put("v3", ctx.getResources().getString(R.string.abtest_add_medfriend_sms_3));
		map.put("v4", ctx.getResources().getString(R.string.abtest_add_medfriend_sms_4));
		map.put("v5", ctx.getResources().getString(R.string.abtest_add_medfriend_sms_5));
        return map;
    }
	//-----------------------------------------//
	//------ AB Test methods NTF Invite ---------------//
	//-----------------------------------------//
    public static Map.Entry<String, String> getRandomNtfInvitePromoText(Context ctx) {

        // Returns a whole entry so the caller gets both the variant key and its text.
        Map<String, String> map = getRandomNtfInvitePromoMap(ctx);
        List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(map.entrySet());

        // Each entry has an equal chance, so the unspecified HashMap order does not bias the pick;
        // the seed is the current time, so two calls in the same millisecond pick the same entry.
        return list.get(new Random(System.currentTimeMillis()).nextInt(list.size()));
    }

    public static Map<String,String> getRandomNtfInvitePromoMap(Context ctx)
    {
        // Each key put here joins the random draw in getRandomNtfInvitePromoText.
        Map<String,String> map = new HashMap<String, String>();
		map.put("v1", ctx.getResources().getString(R.string.abtest_invite_friends_promo_text_1));
		map.put("v2", ctx.getResources().getString(R.string.abtest_invite_friends_promo_text_2));
		map.put("v8", ctx.getResources().getString(R.string.abtest_invite_friends_promo_text_8));
		map.put("v9", ctx.getResources().getString(R.string.abtest_invite_friends_promo_text_9));
		map.put("v10", ctx.getResources().getString(R.string.abtest_invite_friends_promo_text_10));

        return map;
    }



	/**
	 * Returns one quantity string per entry of hoursArray, taken from the group's quantity string
	 * when the counts match. On a count mismatch (logged, sent to Crashlytics and optionally
	 * toasted) or an empty quantity string, every quantity becomes "1.00". Example: hours
	 * {"08:00","20:00"} with quantities "2,1" gives {"2","1"}; with "2" alone it gives
	 * {"1.00","1.00"}.
	 */
	public static String[] getHoursAndQuantityArrays(ScheduleGroup medicationGroup, String[] hoursArray, boolean showToastOnWarning, Context ctx)
	{
		boolean useDefaultValues = false;
		String[] quantityArray = null;
		if (!TextUtils.isEmpty(medicationGroup.getQuantityString()))
		{
			// String.split drops trailing empty strings, so "1.0,1.0," as written by
			// generateTimeQuantString still yields two entries.
			quantityArray = medicationGroup.getQuantityString().split(",");
			if (hoursArray.length != quantityArray.length)
			{
				Mlog.w("getHoursAndQuantityArrays", "hours and qunatity string arrays don't match!");
				Crashlytics.logException(new Exception("Hours and Quant arrays mismatch. quant=" + Arrays.toString(quantityArray) + ", hours=" + Arrays.toString(hoursArray)));

				// ctx is only needed for the toast; a null ctx just skips it.
				if (showToastOnWarning && ctx != null)
				{
					Toast.makeText(ctx, R.string.addmed_warning_hours_mismatch, Toast.LENGTH_LONG).show();
				}
				useDefaultValues = true;
			}
		}
		else
		{
			Mlog.w("getHoursAndQuantityArrays", "qunatity array is empty");
			useDefaultValues = true;
		}
		if (useDefaultValues)
		{
			// Sized to hoursArray so callers can index both arrays with the same index.
			quantityArray = new String[hoursArray.length];
			Arrays.fill(quantityArray, "1.00");
		}

		return quantityArray;
	}

	/**
	 * Loads the med friends whose server id or email appears in the group's sync accounts string.
	 * Only active, non-pending med friends are considered.
	 */
	public static Set<User> loadMedFriendsFromGroup(ScheduleGroup m, Context ctx)
	{
		Set<User> accounts = new HashSet<User>();
		String syncString = m.getSyncAccounts();
		Mlog.v("addmed", "sync accounts: " + syncString);
		// The friend list is loaded even when syncString is empty; the result is then an empty
		// set.
		List<User> allFriends = loadAllMedFriendsFromDb(ctx);

		if (!TextUtils.isEmpty(syncString))
		{
			for (User user : allFriends)
			{
				// Users with a server id of 0 or less can only match by email.
				if (user.getServerId() > 0)
				{
					// Whole ids only: a server id of 12 does not match a sync string that holds 123.
					if (("," + syncString + ",").indexOf("," + user.getServerId() + ",") >= 0)
						accounts.add(user);
				}

				// Email is matched as a plain substring, without the comma boundaries used for
				// ids; a user matching both ways is added once because accounts is a Set.
				if (!TextUtils.isEmpty(user.getEmail()))
				{
					if (syncString.indexOf(user.getEmail()) >= 0)
						accounts.add(user);
				}
			}
		}

		return accounts;
	}

	/**
	 * Copies DatabaseManager's filtered users into a new list, then removes every user that is not
	 * an active, non-pending med-friend relation.
	 */
	public static List<User> loadAllMedFriendsFromDb(Context ctx)
	{
		List<User> ret = new ArrayList<User>();
		ret.addAll(DatabaseManager.getInstance().getFilteredUsers(ctx));
		for (Iterator<User> iter = ret.iterator(); iter.hasNext();)
		{
			User u = iter.next();
			if (!(u.isMedFriendRelation() && u.isActive() && !u.isPendingUser()))
			{
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				iter.remove();
			}
		}

		return ret;
	}

	/**
	 * Each call both toasts and sends one analytics event.
	 */
	public static void showUserActionNotAvailableToast(Context ctx)
	{
		Toast.makeText(ctx, R.string.user_action_not_allowed, Toast.LENGTH_SHORT).show();
		AnalyticsHelper.sendGA("Development", "New QueueService", "User Action Denied message");
	}

	/**
	 * Joins the food label and the free-text instructions with ", ". Example: a with-food option
	 * plus "morning" gives "<with food label>, morning"; NM_FOOD plus "morning" gives "morning";
	 * empty free text gives the label alone.
	 */
	public static String getInstructionsSummary(ScheduleGroup medicationGroup, Context context)
	{
		StringBuilder ret = new StringBuilder();
		// food instruction NM_FOOD means "none"
		boolean shouldAppendComma = medicationGroup.getFoodInstructions() != Medicine.NM_FOOD;
		if (medicationGroup.getFoodInstructions() != Medicine.NM_FOOD)
			ret.append(getFoodOptionText(medicationGroup.getFoodInstructions(), context));

		if (!TextUtils.isEmpty(medicationGroup.getFreeInstructions()))
		{
			if (shouldAppendComma)
				ret.append(", ");
			ret.append(medicationGroup.getFreeInstructions());
		}

		return ret.toString();
	}

	/**
	 * Maps the three food options to their localized labels and returns "" for any other value.
	 */
	private static String getFoodOptionText(int foodOption, Context context)
	{
		String ret = "";
		switch (foodOption)
		{
			case Medicine.BEFORE_FOOD:
				ret = context.getResources().getString(R.string.label_beforefood);
				break;

			case Medicine.WITH_FOOD:
				ret = context.getResources().getString(R.string.label_withfood);
				break;

			case Medicine.AFTER_FOOD:
				ret = context.getResources().getString(R.string.label_afterfood);
				break;
		}

		return ret;
	}

	/**
	 * Truncates both instants to midnight in Joda's default time zone before comparing, so the
	 * answer follows the device's zone.
	 */
	public static boolean isSameDay(Date date1, Date date2)
	{
		DateTime dateTime1 = new DateTime(date1.getTime());
		DateTime dateTime2 = new DateTime(date2.getTime());
		return dateTime1.withTimeAtStartOfDay().isEqual(dateTime2.withTimeAtStartOfDay());
	}

	/** The same day as date, at the given hour and minute. */
	public static Date createDate(Date date, int hourOfDay, int minute)
	{
		// Seconds and milliseconds of date are kept; only the hour and minute change.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}

	/** The time of date on today plus offsetDays (-1 yesterday, 0 today, 1 tomorrow). */
	public static Date setDay(Date date, int offsetDays)
	{
		// Year, month and day come from now shifted by offsetDays, while hour, minute, second and
		// millisecond come from date. Example: date at 09:30 with offsetDays 1 gives tomorrow at
		// 09:30; Calendar.add carries across month and year ends.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, offsetDays);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * Same midnight comparison as the Date overload, applied to each Calendar's instant.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2)
	{
		DateTime dateTime1 = new DateTime(cal1.getTime());
		DateTime dateTime2 = new DateTime(cal2.getTime());
		return dateTime1.withTimeAtStartOfDay().isEqual(dateTime2.withTimeAtStartOfDay());
	}

	/**
	 * Returns the number of calendar days between the two dates.
	 */
	public static int calcDaysDiff(Date date1, Date date2)
	{
		// Compares local dates only, so times of day are ignored and the result is negative when
		// date2 is earlier. Example: 23:59 one day to 00:01 the next gives 1.
		Days daysDiff = Days.daysBetween(new LocalDate(date1), new LocalDate(date2));
		return daysDiff.getDays();
	}

	/**
	 * Changes the Calendar in place to the saved morning start hour with minutes, seconds and
	 * milliseconds cleared; year, month and day are untouched.
	 */
	public static void setStartDateHours(Calendar date, Context ctx){
		date.set(Calendar.HOUR_OF_DAY, Config.loadMorningStartHourPref(ctx));
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Writes preset dose hours and an equal number of 1.0 quantities for 1 to 6 doses a day; any
	 * other count leaves the group unchanged. The trailing comma in each quantity string is
	 * dropped by the split in getHoursAndQuantityArrays, so the counts still match.
	 */
	public static void generateTimeQuantString(int hoursPerDay, ScheduleGroup group)
	{
		switch (hoursPerDay)
		{
			case 1:
				group.setConsumptionHoursString("08:00");
				group.setQuantityString("1.0,");
				break;

			case 2:
				group.setConsumptionHoursString("08:00,12:00");
				group.setQuantityString("1.0,1.0,");
				break;

			case 3:
				group.setConsumptionHoursString("08:00,12:00,18:00");
				group.setQuantityString("1.0,1.0,1.0,");
				break;

			case 4:
				group.setConsumptionHoursString("08:00,12:00,16:00,20:00");
				group.setQuantityString("1.0,1.0,1.0,1.0,");
				break;

			case 5:
				group.setConsumptionHoursString("08:00,12:00,15:00,18:00,21:00");
				group.setQuantityString("1.0,1.0,1.0,1.0,1.0,");
				break;

			case 6:
				group.setConsumptionHoursString("08:00,11:00,14:00,17:00,20:00,22:00");
				group.setQuantityString("1.0,1.0,1.0,1.0,1.0,1.0,");
				break;
		}
	}

	/**
	 * Fills an empty name from the relation type: med friend, internal, or the literal "???"
	 * otherwise; a null user or a non-empty name is left as is.
	 */
	public static void setDefaultNameIfEmpty(User user, Context ctx)
	{
		String usreName = (user != null) ? user.getName() : null;
		if (user != null && TextUtils.isEmpty(usreName))
		{
			if (user.isMedFriendRelation())
				user.setName(ctx.getString(R.string.label_sync));
			else if (user.isInternalRelation())
				user.setName(ctx.getString(R.string.label_internal));
			else
				user.setName("???");
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in without placing the call; an empty
	 * number opens it blank, and errors are only logged.
	 */
	public static void openDialerIntent(String phoneString, Context context)
	{
		try
		{
			String uri = TextUtils.isEmpty(phoneString) ? "tel:" : "tel:" + phoneString;
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(uri));
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Mlog.e("general", "error openinig Call intent", e);
		}
	}

	/**
	 * Opens the SMS app through the mms-sms type with the address and optional body as extras.
	 * Returns false, toasting when asked, if the activity cannot be started.
	 */
	public static boolean openSmsIntent(String phoneString, String customText, boolean toastErrorIfFails, Context context)
	{
		boolean ret = true;

		try
		{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("address", phoneString);
			if (!TextUtils.isEmpty(customText))
			{
				sendIntent.putExtra("sms_body", customText);
			}
			context.startActivity(sendIntent);
		}
		catch (Exception e)
		{
			Mlog.e("general", "error opennig Sms intent", e);
			if (toastErrorIfFails)
			{
				Toast.makeText(context, R.string.have_no_sms_app,Toast.LENGTH_LONG).show(); //toast the user to install SMS plugin
			}
			ret = false;
		}

		return ret;
	}

	/**
	 * Builds an ACTION_SENDTO mailto: intent with optional subject and body. Returns false,
	 * toasting when asked, if no activity can be started.
	 */
	public static boolean openEmailIntent(String emailString,String subjectString, String storyString, boolean toastErrorIfFails, Context context)
	{
		boolean ret = true;
		try
		{
			String uri = "";
			// indexOf('@') > 0 needs an '@' after the first character, so null, an address without
			// '@' or one starting with '@' opens the composer with no recipient.
			if(emailString!=null && emailString.indexOf('@')>0){
				uri = "mailto:" + emailString  ;
			}else{
				uri = "mailto:"  ;
			}

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData (Uri.parse(uri));
			if (!TextUtils.isEmpty(subjectString) )
			{
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectString);
			}
			if (!TextUtils.isEmpty(storyString) )
			{
				intent.putExtra(Intent.EXTRA_TEXT, storyString );
			}
			context.startActivity(intent);

		}
		catch (Exception e)
		{
			Mlog.e("general", "error openinig Email intent", e);
			if (toastErrorIfFails)
			{
				Toast.makeText(context, R.string.have_no_email_app,Toast.LENGTH_LONG).show(); //toast the user to install an email app
			}
			ret = false;
		}
		return ret;
	}

	public static void openAddressOnMapIntent(String address, Context ctx)
	{
		// Spaces become '+' to form the query; each part is URL-encoded.
		String[] addressArr = address.split(" ");
		// Example: "10 Main St" becomes q=10+Main+St, each word encoded on its own.
		String uriBegin = "http://maps.google.com/maps?q=";
		for (int i=0; i<addressArr.length; i++)
		{
			if(i == addressArr.length-1)
			{
				uriBegin += Uri.encode(addressArr[i]);
			}
			else
			{
				uriBegin += Uri.encode(addressArr[i])+ "+";
			}
		}

		// The built query string is used as is.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uriBegin));
		// Nothing is caught here: a failure to start the activity reaches the caller.
		ctx.startActivity(intent);
	}

	/**
	 * Opens the url in the browser or another app that views it.
	 */
	public static void openUrlIntent(String url, Context ctx)
	{
		// Nothing is caught, so an ActivityNotFoundException reaches the caller when no app can
		// view the Uri.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ctx.startActivity(intent);
	}

	/**
	 * GoodRx coupon links may come without a scheme ("www.goodrx.com/...") or scheme-relative
	 * ("//www.goodrx.com/..."); both get https so a browser can open them.
	 */
	public static String fixHttpGoodRxUrl(String url)
	{
		if (url.startsWith("//")) {
			return "https:" + url;
		}
		// Any url that already has a scheme, http included, is returned unchanged.
		if (!url.contains("://")) {
			return "https://" + url;
		}
		return url;
	}

	public static void triggerFullsyncNotself(Context ctx)
	{
		// At most one full-sync-not-self request is queued from here: if the web-service queue
		// already holds one, only a log line is written.
		if (!DatabaseManager.getInstance().checkWsQueueItemExists(WebRequestType.FULLSYNCNOTSELF))
		{
			Mlog.i(tag, "Enqueue FSnS request");
			// enqueueAndRun both adds the request to the queue and starts processing it.
			WebServiceHelper.createFullSyncNotSelfRequest(ctx).enqueueAndRun(ctx);
		}
		else
		{
			Mlog.i(tag, "Enqueue FSnS request (already exists)");
		}
	}

	public static void postOnEventBus(Object item)
	{
		// Posts item to the single shared bus from BusProvider.
		BusProvider.getInstance().post(item);
	}

	public static void openBloodPressureInvite(Integer resultCode, Context ctx)
	{
		// Shares the main-screen message with the download link; a non-null resultCode becomes the
		// request code, so ctx must then be an Activity to get the result.
		openShareZallaViaPickerIntent(ctx.getString(R.string.msg_share_mainscreen, ctx.getString(R.string.download_link_bloodpressure_unlock)), ctx.getString(R.string.menu_action_share), ctx.getString(R.string.appname_download_link, ctx.getString(R.string.app_inapp_name)), resultCode, ctx);
	}

	/**
	 * Turns each "HH:mm" entry and its quantity into an HoursLineHolder, in order. Example: hours
	 * "08:00,20:00" with quantities "1,0.5" gives (8, 0, 1.0) and (20, 0, 0.5).
	 */
	public static List<HoursLineHolder> convertStringToHours(ScheduleGroup medicationGroup, Context context) {
		List<HoursLineHolder> lines = new ArrayList<HoursLineHolder>();
		String[] hoursArray = medicationGroup.getConsumptionHoursString().split(",");
		// getHoursAndQuantityArrays returns one quantity per hour, so the shared index below stays
		// inside quantArray.
		String[] quantArray = getHoursAndQuantityArrays(medicationGroup, hoursArray,false, context);
		int quantIndex = 0;
		for (String dose : hoursArray) {
			String quant = quantArray[quantIndex++];
			// Spaces around hour and minute are trimmed; an entry without ':' or with non-numeric
			// parts throws.
			String[] hourParts = dose.split(":");
			lines.add(HoursLineHolder.newInstance(Integer.valueOf(hourParts[0].trim()),
					Integer.valueOf(hourParts[1].trim()), Float.valueOf(quant)));
		}

		return lines;
	}

	public static long getTimeFromFirstLaunchInMillis(Context context)
	{
		// The first-launch time comes from the apprater preferences; if it was never stored, the
		// default 0 makes the result the full time since the epoch.
		Long firstLaunch = context.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("date_firstlaunch", 0L);
		Calendar cal = Calendar.getInstance();
		long timeNow = cal.getTimeInMillis();
		return timeNow - firstLaunch;
	}

	public static int getTimeFromFirstLaunchInDays(Context context)
	{
		// Integer division truncates: 47 hours gives 1 day.
		return (int)(GeneralHelper.getTimeFromFirstLaunchInMillis(context) / (1000 * 60 * 60 * 24));
	}
}
