/*
 * Turns JSON from the server into the app's data objects (users, schedule groups with their
 * medicine and schedule items, doctors, appointments and vitals), and most of these methods also
 * store the results through the DatabaseManager singleton. jsonToGroup is the central path: it
 * finds or creates the group, copies its fields, resolves the owner with jsonToUser, the medicine
 * with jsonToMedicine and the items with jsonToItem, and then inserts or updates everything.
 * addGroupsFromJsonAndSave runs jsonToGroup over an array and links each group to its child group
 * by server id. The user-list methods each parse with jsonToUser, then set relation type and flags
 * before saving. Errors are mostly logged through Mlog and become null, partly filled or skipped
 * results instead of being thrown.
 */
package com.zallavia.android.base.helpers;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.enums.GroupState;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.CycleData;
import com.zallavia.android.base.dataobjects.ScheduleGroup.GroupStatus;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.User.RELATION_TYPE;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The key constants below are the JSON field names read from server
 * objects, and the methods are called with whatever JSON the caller fetched.
 */
public class JsonHelper {

	// json xml tags, server variables
	public static final String XML_NODE_SERVER_MEDICINEID = "id";
	/**
	 * Keys read from the nested medicine object by jsonToMedicine, except XML_NODE_CONDITION_ID,
	 * which jsonToGroup reads from the group object. "daysToTake", "type" and "dose" also appear
	 * as group keys, but they are read from a different object, so they do not clash.
	 */
	public static final String XML_NODE_MEDICINE = "medicine";
	public static final String XML_NODE_SHAPE = "shape";
	public static final String XML_NODE_IMAGE_URL = "imageUrl";
	public static final String XML_NODE_INFO = "info";
	public static final String XML_NODE_INFO_URL = "infoUrl";
	public static final String XML_NODE_COMMERCIALNAME = "commercialName";
	public static final String XML_NODE_EXTID = "extId";
	public static final String XML_NODE_NDCCODE = "ndcCode";
	public static final String XML_NODE_DAYSTOTAKE = "daysToTake";
	public static final String XML_NODE_DOSE = "dose";
	public static final String XML_NODE_TYPE = "type";
	public static final String XML_NODE_FOOD = "food";
	public static final String XML_NODE_CONDITION_ID = "condition_id";
	public static final String XML_NODE_COLOR = "color";
	public static final String XML_NODE_BARCODE = "barcode";
	public static final String XML_NODE_ADULTMINDAY = "adultMinDay";
	public static final String XML_NODE_ADULTMAXDAY = "adultMaxDay";

    // user json tags

    public static final String USER_FIRST_NAME = "fname";
    /**
     * Keys read by jsonToUser. The e-mail is sent under "account", and numeric fields such as id,
     * birth year, gender and weight are read with getString and then parsed as decimal integers.
     */
    public static final String USER_LAST_NAME = "lname";
    public static final String USER_EMAIL = "account";
    public static final String USER_PHONE = "phone";
    public static final String USER_SERVER_ID = "id";
    public static final String USER_PASSWORD = "passwordMD5";
    public static final String USER_AVATAR = "avatar";
    public static final String USER_FACEBOOK_ID = "facebookid";
    public static final String USER_BIRTH_YEAR = "birthYear";
    public static final String USER_COUNTRY = "country";
    public static final String USER_GENDER = "gender";
    public static final String USER_WEIGHT_TYPE = "weightType";
    public static final String USER_WEIGHT_VAL = "weight";
    public static final String USER_INVITE_CODE = "inviteCode";
    public static final String USER_PROMO_CODE = "promoCode";
    public static final String USER_ZIP_CODE = "zipCode";
    public static final String USER_PLATFORM_ID = "platformId";
    public static final String USER_AUTHTOKEN = "authToken";
    public static final String USER_WATCH = "watch";

    public static final String USER_INVITED_OBJ = "inviter";

	/**
	 * Log tag for Mlog. Most methods append their own name to it.
	 */
	public static final String tag = "json.helper";
	
	/**
	 * Keys read by jsonToItem. "clientId" becomes the local row id for items of internal groups,
	 * and "id" is always the server id.
	 */
	public static final String XML_NODE_SCHEDULE_CLIENT_ID = "clientId";
	public static final String XML_NODE_SCHEDULE_SERVER_ID = "id";
	public static final String XML_NODE_SCHEDULE_ACTUALDATETIME = "actualDateTime";
	public static final String XML_NODE_SCHEDULE_ORIGINALDATETIME = "originalDateTime";
	public static final String XML_NODE_SCHEDULE_QUANTITY = "quantity";
	public static final String XML_NODE_SCHEDULE_STATUS = "status";
	public static final String XML_NODE_SCHEDULE_NOTES = "notes";
	public static final String XML_NODE_SCHEDULE_SNOOZECOUNTER = "snoozeCounter";
	public static final String XML_NODE_SCHEDULE_DOSE_TYPE = "doseType";
	public static final String XML_NODE_SCHEDULE_DOSE = "doseValue";
	public static final String XML_NODE_SCHEDULE_ITEM_TYPE = "type";

	/**
	 * Keys read by jsonToGroup from each group object. Both "id" and "groupClientId" must be
	 * present and hold integers, or the whole group fails to parse.
	 */
	public static final String XML_NODE_GROUP_SERVER_ID = "id";
	public static final String XML_NODE_GROUP_CLIENT_ID = "groupClientId";
	public static final String XML_NODE_GROUP_USER = "user";
	public static final String XML_NODE_GROUP_CONSUMPTION_HOURS_STRING = "consumptionHoursString";
	public static final String XML_NODE_GROUP_REMINDER_TYPE = "reminderType";
	public static final String XML_NODE_GROUP_REMINDER_NUMBER = "reminderNumber";
	public static final String XML_NODE_GROUP_DAYS = "daysToTake";
	public static final String XML_NODE_GROUP_DAY_CONSUMPTION = "dayConsumption";
	public static final String XML_NODE_GROUP_FOOD_INSTRUCTIONS = "foodInstructions";
	public static final String XML_NODE_GROUP_FREE_INSTRUCTIONS = "freeInstructions";
	public static final String XML_NODE_GROUP_DOSE = "dose";
	public static final String XML_NODE_GROUP_STATUS = "status";
	public static final String XML_NODE_GROUP_START_DATE = "startDate";
	public static final String XML_NODE_GROUP_TYPE = "type";
	public static final String XML_NODE_GROUP_CONTINUES = "continues";
	public static final String XML_NODE_GROUP_WHAT_DAYS = "days";
	public static final String XML_NODE_GROUP_EVERY_X_DAYS = "everyXDays";
	public static final String XML_NODE_GROUP_QUANTITY_STRING = "quantityString";
	/**
	 * "rxRefill" and "rxRefillEvery" are only used together. A Stock is created only when both are
	 * present and the "every" value parses to a non-zero integer.
	 */
	public static final String XML_NODE_GROUP_NEXT_STOCK_REMINDER = "rxRefill";
	public static final String XML_NODE_GROUP_NEXT_STOCK_REMINDER_EVERY = "rxRefillEvery";
	public static final String XML_NODE_GROUP_PROTOCOL_ID = "protocolId";
	public static final String XML_NODE_GROUP_CHANGING_DOSE_END_VALUE = "changingDoseValEnd";
	public static final String XML_NODE_GROUP_CHANGING_DOSE_START = "changingDoseDateStart";
	public static final String XML_NODE_GROUP_CHANGING_DOSE_INCREMENT = "changingDoseValIncrement";
	public static final String XML_NODE_GROUP_CHANGING_DOSE_INTERVAL = "changingDoseDaysInterval";
	public static final String XML_NODE_GROUP_CYCLE_PILL_DAYS = "cycleDaysToTake";
	public static final String XML_NODE_GROUP_CYCLE_BREAK_DAYS = "cycleDaysToStop";
	public static final String XML_NODE_GROUP_CYCLE_IS_PLACEEBO = "cycleShowPlacebo";
	public static final String XML_NODE_GROUP_DOCTOR = "doctorId";
	public static final String XML_NODE_CUSTOM_SCHEDULE_TYPE = "customScheduleType";
	public static final String XML_NODE_CUSTOM_SCHEDULE_DATA = "customSchedule";
	public static final String XML_NODE_GROUP_LAST_ACTIVE_ITEM = "lastActiveItem";

	// pills stock data
	public static final String XML_NODE_GROUP_CURRENT_PILLS = "rxRefillPillsCurrent";
	/**
	 * The current pill count is parsed as a float and the refill amount as an int. Both are
	 * skipped when present but empty.
	 */
	public static final String XML_NODE_GROUP_NEXT_STOCK_REFILL_PILLS_EVERY = "rxRefillPillsEvery";

    // group child objects tags
    public static final String XML_NODE_GROUP_CHILD_SERVER_ID = "childGroupInt";
    /**
     * "childGroupInt" holds the server id of a linked child group, which addGroupsFromJsonAndSave
     * resolves later. When "scheduled" is false, the group is taken as as-needed.
     */
    public static final String XML_NODE_GROUP_CHILD_SCHEDULED = "scheduled";

    public static final String FULLSYNC_GROUP_ITEMS = "groupItems";

	// appointments vars
	private static final String XML_NODE_APPOINTMENT_ID = "id";
	/**
	 * Appointment keys, private to this class. "date" and "reminder" are multiplied by 1000 before
	 * being passed to Appointment.longToCalendar, and "address" fills the appointment's location.
	 */
	private static final String XML_NODE_APPOINTMENT_USER_ID = "userId";
	private static final String XML_NODE_APPOINTMENT_DOCTOR_ID = "doctorId";
	private static final String XML_NODE_APPOINTMENT_TITLE = "title";
	private static final String XML_NODE_APPOINTMENT_SUMMARY = "summary";
	private static final String XML_NODE_APPOINTMENT_NOTES = "notes";
	private static final String XML_NODE_APPOINTMENT_LOCATION = "address";
	private static final String XML_NODE_APPOINTMENT_DATE = "date";
	private static final String XML_NODE_APPOINTMENT_REMINDER = "reminder";



	/**
	 * parse user from json
	 * 
	 * @param jsonObj
	 * @param context
	 * @return
	 */
	public static User jsonToUser(JSONObject jsonObj, Context context) {
		// Builds a User from whichever optional keys are present. The object is created before any
		// read, so a parse failure still returns a partly filled user and never null. Only
		// JSONException is caught: an unparsable numeric string makes Integer.parseInt throw
		// NumberFormatException out of this method.
		User user = null;
		try {
			user = new User();
			// The last name is read only when the first-name key exists. A missing last name
			// becomes an empty string.
			if (jsonObj.has(USER_FIRST_NAME)) {
				String fname = jsonObj.optString(USER_FIRST_NAME, "");
				String lname = jsonObj.optString(USER_LAST_NAME, "");
				user.setFirstName(fname);
				user.setLastName(lname);
			}
			if (jsonObj.has(USER_PHONE)) {
				user.setPhone(jsonObj.getString(USER_PHONE));
			}
			if (jsonObj.has(USER_PASSWORD)) {
				user.setPasswordMD5(jsonObj.getString(USER_PASSWORD));
			}
			if (jsonObj.has(USER_EMAIL)) {
				user.setEmail(jsonObj.getString(USER_EMAIL));
			}
			if (jsonObj.has(USER_SERVER_ID)) {
				// getString also accepts a JSON number, so both 42 and "42" give 42. A value like
				// "42.0" fails parseInt.
				user.setServerId(Integer.parseInt((jsonObj
						.getString(USER_SERVER_ID))));
			}
			if (jsonObj.has(USER_AVATAR)) {
				user.setImageName(jsonObj.getString(USER_AVATAR));
			}
            if (jsonObj.has(USER_FACEBOOK_ID)) {
                user.setFacebookId(jsonObj.getString(USER_FACEBOOK_ID));
            }

            if (jsonObj.has(USER_BIRTH_YEAR)) {
                user.setBirthYear(Integer.parseInt((jsonObj.getString(USER_BIRTH_YEAR))));
            }
            if (jsonObj.has(USER_COUNTRY)) {
                user.setCountry((jsonObj.getString(USER_COUNTRY)));
            }
            if (jsonObj.has(USER_GENDER)) {
                user.setGender(Integer.parseInt(jsonObj.getString(USER_GENDER)));
            }
            if (jsonObj.has(USER_WEIGHT_VAL)) {
                user.setWeight(Integer.parseInt(jsonObj.getString(USER_WEIGHT_VAL)));
            }
            if (jsonObj.has(USER_WEIGHT_TYPE)) {
                user.setWeightType(Integer.parseInt(jsonObj.getString(USER_WEIGHT_TYPE)));
            }
            if (jsonObj.has(USER_INVITE_CODE)) {
                user.setInviteCode((jsonObj.getString(USER_INVITE_CODE)));
            }
            if (jsonObj.has(USER_PROMO_CODE)) {
                user.setPromoCode((jsonObj.getString(USER_PROMO_CODE)));
            }
            if (jsonObj.has(USER_ZIP_CODE)) {
                user.setZipCode((jsonObj.getString(USER_ZIP_CODE)));
            }

            // A color index is requested from UIHelper on every parse and used for both background
            // and color. This includes parses that jsonToGroup later replaces with a stored user.
            int colorIndex = UIHelper.getNextColorIndex(context);
            user.setBackgroundId(colorIndex);
            user.setColorId(colorIndex);

            if (jsonObj.has(USER_PLATFORM_ID)) {
                user.setPlatformId(Integer.parseInt(jsonObj.getString(USER_PLATFORM_ID)));
            }
            if (jsonObj.has(USER_WATCH)) {
                // A value that getBoolean cannot read as a boolean throws JSONException. That
                // stops parsing here, so the user is returned without the auth token and without
                // the active and default flags set below.
                user.setIsWatchUser(jsonObj.getBoolean(USER_WATCH));
            }

            if (jsonObj.has(USER_AUTHTOKEN)) {
                user.setAuthToken(jsonObj.getString(USER_AUTHTOKEN));
            }

			// These flags are set on every successfully parsed user. Callers may set them again or
			// add a relation type.
			user.setActive(true);
			user.setDefaultUser(false);
		} catch (JSONException e) {
			Mlog.e(tag, "error parsing User json", e);
		}
		return user;
	}

	/**
	 * returns group according to json server id
	 * 
	 * @param jsonObj
	 * @param byServerID
	 *            - true to look the group up by server id, false by client id
	 * @param context
	 * @return
	 */
	public static ScheduleGroup jsonToGroup(JSONObject jsonObj,
			boolean byServerID, Context context) {
		// Stays null until the lookup below, so an exception before that point makes this method
		// return null.
		ScheduleGroup group = null;
		try {
			Mlog.v(tag + ".jsonToGroup", "group create start");
            // Both ids are parsed before anything else. If either key is missing or not an
            // integer, the outer handlers catch the exception and the method returns null.
            int groupServerId = Integer.parseInt(jsonObj.getString(XML_NODE_GROUP_SERVER_ID));

            int groupClientId = Integer.parseInt(jsonObj.getString(XML_NODE_GROUP_CLIENT_ID));

			// group with this server id already exists in db
			boolean existingGroup = true;
			// existingGroup is cleared when the server-id lookup finds no group or throws.
			if (byServerID) {
				try {
                    // Any exception from the server-id lookup is treated the same as not finding
                    // the group.
                    group = DatabaseManager.getInstance().getScheduleGroupByServerId(groupServerId);
				} catch (Exception e) {
					group = null;
				}
				if (group == null) {
					group = new ScheduleGroup();
					existingGroup = false;
				}
			} else {
                // In the client-id path, existingGroup stays true and no new group is created. The
                // group found here is what all the following setters update.
                Mlog.v(tag + ".jsonToGroup", "searching by clientid = " + groupClientId);
				try {
					group = DatabaseManager.getInstance().getScheduleGroupById(
                            groupClientId);
				} catch (Exception e) {
					group = null;
				}
			}

			// updating group data
			if (jsonObj.has(XML_NODE_GROUP_SERVER_ID)) {
				// Sets the server id on both found and new groups, so a new group carries the id
				// it was searched by.
				group.setServerId(Integer.parseInt(jsonObj
						.getString(XML_NODE_GROUP_SERVER_ID)));
			}
			
			
			if (jsonObj.has(XML_NODE_GROUP_CONSUMPTION_HOURS_STRING)) {
				String consumptionHoursString = jsonObj
						.getString(XML_NODE_GROUP_CONSUMPTION_HOURS_STRING);
				if (!TextUtils.isEmpty(consumptionHoursString)) {
					// Hours are converted from server format with StringHelper.serverHourToClient
					// before storing. An empty string keeps whatever hours the group already had.
					consumptionHoursString = StringHelper.serverHourToClient(consumptionHoursString);
					group.setConsumptionHoursString(consumptionHoursString);
				}
			}
			
			if (jsonObj.has(XML_NODE_GROUP_REMINDER_TYPE)) {
				String reminderType = jsonObj.getString(XML_NODE_GROUP_REMINDER_TYPE);
				// group with reminder values only
				if (!TextUtils.isEmpty(reminderType)) {
					// An empty reminder type keeps the group's current value, which the check
					// below can still replace.
					group.setReminderType(Integer.parseInt(reminderType));
				}
			}
			
			if (jsonObj.has(XML_NODE_GROUP_REMINDER_NUMBER)) {
				String reminderNumberStr = jsonObj.getString(XML_NODE_GROUP_REMINDER_NUMBER);
				// group with reminder values only
				if (!TextUtils.isEmpty(reminderNumberStr)) {
					group.setReminderNumber(Float.parseFloat(reminderNumberStr));
				}
			}
			// reminder values missing: derive them from the hours string
			if ((group.getReminderType() == -1 || group.getReminderNumber() == -1) && !TextUtils.isEmpty(group.getConsumptionHoursString())) {
				// Falls back to frequency reminders with one reminder per consumption hour. For
				// example, if ScheduleHelper splits the hours string into three hours,
				// reminderNumber becomes 3.
				group.setReminderType(ScheduleGroup.REMINDER_TYPE_FREQUENCY);
				// The application context must be an Application instance, because it is cast
				// before being passed to ScheduleHelper.
				ScheduleHelper scheduleHelper = new ScheduleHelper((Application) context.getApplicationContext());
				group.setReminderNumber(scheduleHelper.getConsumptionHoursArrFromString(group.getConsumptionHoursString()).length);
			}
			
			if (jsonObj.has(XML_NODE_GROUP_DAYS)) {
				String daysToTake = jsonObj.getString(XML_NODE_GROUP_DAYS);
				if (!TextUtils.isEmpty(daysToTake)) {
					group.setDaysToTake(Integer.parseInt(daysToTake));
				}
			}
			if (jsonObj.has(XML_NODE_GROUP_DAY_CONSUMPTION)) {
				String dayConsumption = jsonObj
						.getString(XML_NODE_GROUP_DAY_CONSUMPTION);
				if (!TextUtils.isEmpty(dayConsumption)) {
					group.setDayConsumption(Integer.parseInt(dayConsumption));
				}
			}
			if (jsonObj.has(XML_NODE_GROUP_FOOD_INSTRUCTIONS)) {
				group.setFoodInstructions(Integer.parseInt(jsonObj
						.getString(XML_NODE_GROUP_FOOD_INSTRUCTIONS)));
			}
			if (jsonObj.has(XML_NODE_GROUP_FREE_INSTRUCTIONS)) {
				group.setFreeInstructions(jsonObj
						.getString(XML_NODE_GROUP_FREE_INSTRUCTIONS));
			}
			if (jsonObj.has(XML_NODE_GROUP_DOSE)) {
				group.setDose(Float.parseFloat(jsonObj
						.getString(XML_NODE_GROUP_DOSE)));
			}
			if (jsonObj.has(XML_NODE_GROUP_STATUS)) {
				int status = Integer.parseInt(jsonObj
						.getString(XML_NODE_GROUP_STATUS));
				// Maps the numeric server code to a GroupStatus. A code matching none of the three
				// values leaves the status unchanged.
				if (GroupStatus.ACTIVE.serverCode == status) {
					group.setStatus(GroupStatus.ACTIVE);
				} else if (GroupStatus.SUSPENDED.serverCode == status) {
					group.setStatus(GroupStatus.SUSPENDED);
				} else if (GroupStatus.DELETED.serverCode == status) {
					group.setStatus(GroupStatus.DELETED);
				}
			}
            if (jsonObj.has(XML_NODE_GROUP_START_DATE)) {
                String startDate = jsonObj.getString(XML_NODE_GROUP_START_DATE);
                if (!TextUtils.isEmpty(startDate)) {
                    // The start date must be set before the cycle block further down, which builds
                    // CycleData from group.getStartDate().
                    group.setStartDate(StringHelper.string2Date(startDate));
                }
            }
			if (jsonObj.has(XML_NODE_GROUP_TYPE)) {
				group.setType(Integer.parseInt(jsonObj
						.getString(XML_NODE_GROUP_TYPE)));
			}
			if (jsonObj.has(XML_NODE_GROUP_CONTINUES)) {
				String continuous = jsonObj.getString(XML_NODE_GROUP_CONTINUES);
				if (!TextUtils.isEmpty(continuous)) {
					// Boolean.parseBoolean gives true only for "true" in any letter case. Any
					// other non-empty text sets false.
					group.setContinues((Boolean.parseBoolean(continuous)));
				}
			}
			if (jsonObj.has(XML_NODE_GROUP_WHAT_DAYS)) {
				String days = jsonObj.getString(XML_NODE_GROUP_WHAT_DAYS);
				if (!TextUtils.isEmpty(days)) {
					group.setDays(Integer.parseInt(days));
				}
			}
			if (jsonObj.has(XML_NODE_GROUP_EVERY_X_DAYS)) {
				String everyX = jsonObj.getString(XML_NODE_GROUP_EVERY_X_DAYS);
				if (!TextUtils.isEmpty(everyX)) {
					group.setEveryXDays(Integer.parseInt(everyX));
				}
			}
            // child group reference
            int childGroupServerId = 0;
            // 0 means no child group. The value is stored on the returned group only at the very
            // end, after all database writes in this method.
            if (jsonObj.has(XML_NODE_GROUP_CHILD_SERVER_ID)) {
                childGroupServerId = Integer.parseInt(jsonObj.getString(XML_NODE_GROUP_CHILD_SERVER_ID));
            }

            if (jsonObj.has(XML_NODE_GROUP_CHILD_SCHEDULED)) {
                // if item is scheduled as needed, we should enable that option
                boolean isScheduled = Boolean.parseBoolean(jsonObj.getString(XML_NODE_GROUP_CHILD_SCHEDULED));
                group.setScheduled(isScheduled);
                // An as-needed group sets the Config preference to true. This method never sets it
                // back to false.
                if (!isScheduled) {
                    Config.saveAsNeededExistsPref(true, context);
                }
            }
            else {
                // scheduled unless stated otherwise
                group.setScheduled(true);
            }
			
			if (jsonObj.has(XML_NODE_GROUP_QUANTITY_STRING)) {
				Mlog.d(tag + ".jsonToGroup", "found group quantity: " + jsonObj.getString(XML_NODE_GROUP_QUANTITY_STRING));
				group.setQuantityString(jsonObj.getString(XML_NODE_GROUP_QUANTITY_STRING));
			}
			// stock
			if (jsonObj.has(XML_NODE_GROUP_NEXT_STOCK_REMINDER) && jsonObj.has(XML_NODE_GROUP_NEXT_STOCK_REMINDER_EVERY)) {
				String stockEvery = jsonObj.getString(XML_NODE_GROUP_NEXT_STOCK_REMINDER_EVERY);
				// "0" means no stock. A non-integer value throws NumberFormatException, which the
				// outer handler catches, so the group is returned partly filled.
				if (Integer.parseInt(stockEvery) != 0) { // stock exists
					Stock stock = new Stock();
					stock.setNextStockReminder(StringHelper.string2Date(jsonObj.getString(XML_NODE_GROUP_NEXT_STOCK_REMINDER)));
					stock.setDefaultStock(Integer.parseInt(stockEvery));
					Mlog.d(tag + ".jsonToGroup", "found stock, next refill: " + stock.getNextStockReminder() + " every: " + stock.getDefaultStock());
					// The stock is stored through addStock before the group itself is added or
					// updated.
					DatabaseManager.getInstance().addStock(stock);
					group.setStock(stock);
				}
			}
			if (jsonObj.has(XML_NODE_GROUP_CURRENT_PILLS) && !TextUtils.isEmpty(jsonObj.getString(XML_NODE_GROUP_CURRENT_PILLS))) {
				group.setCurrentPills(Float.parseFloat(jsonObj.getString(XML_NODE_GROUP_CURRENT_PILLS)));
			}
            if (jsonObj.has(XML_NODE_GROUP_NEXT_STOCK_REFILL_PILLS_EVERY) && !TextUtils.isEmpty(jsonObj.getString(XML_NODE_GROUP_NEXT_STOCK_REFILL_PILLS_EVERY))) {
                group.setDefaultPills(Integer.parseInt(jsonObj.getString(XML_NODE_GROUP_NEXT_STOCK_REFILL_PILLS_EVERY)));
            }
			if (jsonObj.has(XML_NODE_GROUP_PROTOCOL_ID)) {
				int protocolId = jsonObj.getInt(XML_NODE_GROUP_PROTOCOL_ID);
				// The protocol is looked up by server id with getInt, so a non-numeric value
				// throws JSONException and aborts the group.
				group.setProtocol(DatabaseManager.getInstance().getProtocolByServerId(protocolId));
			}
            if (jsonObj.has(XML_NODE_GROUP_CHANGING_DOSE_END_VALUE)) {
                // Each changing-dose field is optional in practice: parse errors are swallowed and
                // the previous value is kept.
                Float tempFloat = null;
                try {
                    tempFloat = Float.parseFloat(jsonObj.getString(XML_NODE_GROUP_CHANGING_DOSE_END_VALUE));
                } catch (NumberFormatException e) {
                }catch (JSONException e){
                }
                if (tempFloat != null)
                    group.setChangingDoseValEnd(tempFloat);
            }

            if (jsonObj.has(XML_NODE_GROUP_CHANGING_DOSE_START)) {
                Long tempLong = null;
                try {
                    // getLong accepts a number or numeric text. The value is passed to the Date
                    // constructor as milliseconds.
                    tempLong = jsonObj.getLong(XML_NODE_GROUP_CHANGING_DOSE_START);
                } catch (JSONException e) {
                }
                if (tempLong != null)
                    group.setChangingDoseDateStart(new Date(tempLong));
            }

            if (jsonObj.has(XML_NODE_GROUP_CHANGING_DOSE_INCREMENT)) {
                Float tempFloat = null;
                try {
                    tempFloat = Float.parseFloat(jsonObj.getString(XML_NODE_GROUP_CHANGING_DOSE_INCREMENT));
                } catch (NumberFormatException e) {
                }catch (JSONException e){
                }
                if (tempFloat != null)
                    group.setChangingDoseValIncrement(tempFloat);
            }

            if (jsonObj.has(XML_NODE_GROUP_CHANGING_DOSE_INTERVAL)) {
                Integer tempInt = null;
                try {
                    tempInt = Integer.parseInt(jsonObj.getString(XML_NODE_GROUP_CHANGING_DOSE_INTERVAL));
                } catch (NumberFormatException e) {
                }catch (JSONException e){
                }
                if (tempInt != null)
                    group.setChangingDoseDaysInterval(tempInt);
            }

            if (jsonObj.has(XML_NODE_GROUP_CYCLE_PILL_DAYS)) {
                // Cycle data is applied only when pill days are positive and break days are zero
                // or more. A missing break count reads as -1 and is ignored. For example, 21 pill
                // days with 7 break days resets the schedule, while 21 with no break key does not.
                int pillDays = jsonObj.optInt(XML_NODE_GROUP_CYCLE_PILL_DAYS, -1);
                int breakDays = jsonObj.optInt(XML_NODE_GROUP_CYCLE_BREAK_DAYS, -1);
                boolean showPlacebo = jsonObj.optBoolean(XML_NODE_GROUP_CYCLE_IS_PLACEEBO, false);
                if (pillDays > 0 && breakDays >= 0)
                    group.setCycleDataResetSchedule(new CycleData(group.getStartDate(), pillDays, breakDays, showPlacebo));
            }

			// get the doctor the group was prescribed by
            if (jsonObj.has(XML_NODE_GROUP_DOCTOR) && !TextUtils.isEmpty(jsonObj.getString(XML_NODE_GROUP_DOCTOR))) {
                String doctorId = jsonObj.getString(XML_NODE_GROUP_DOCTOR);
                // The doctor is looked up by the string id and attached as returned, without
                // creating a doctor here.
                Doctor doctor = DatabaseManager.getInstance().getDoctorById(doctorId);
                group.setDoctor(doctor);
            }
			// get the custom schedule data if any: type and schedule
            if (jsonObj.has(XML_NODE_CUSTOM_SCHEDULE_TYPE) && jsonObj.has(XML_NODE_CUSTOM_SCHEDULE_DATA)) {
                group.setCustomScheduleType(jsonObj.getString(XML_NODE_CUSTOM_SCHEDULE_TYPE));
                group.setCustomScheduleJson(jsonObj.getString(XML_NODE_CUSTOM_SCHEDULE_DATA));
            }
			
			// get the condition id
			if (jsonObj.has(XML_NODE_CONDITION_ID)) {
				String conditionId = jsonObj.getString(XML_NODE_CONDITION_ID);
				group.setConditionId(conditionId);
			}
			
            // set group state to updated
    		group.setState(GroupState.SERVER);
    		
			// This stays true when the user object is missing or cannot be parsed, so such a group
			// is handled as internal.
			boolean internalGroup = true;
			User user = null;
			try {
				// Any exception, including a missing "user" key, is logged and leaves user null.
				user = jsonToUser(jsonObj.getJSONObject(XML_NODE_GROUP_USER),
						context);
			} catch (Exception e) {
				Mlog.e(tag + ".jsonToGroup", "didn't find user", e);
			}

			if (user != null) {
				// try to get existing user
				User existingUser = DatabaseManager.getInstance()
						.getUserByServerId(user.getServerId());
				if (existingUser != null) {
					// group from default user or internal relation
					if (existingUser.isDefaultUser()
							|| existingUser.isInternalRelation()) {
						Mlog.v(tag + ".jsonToGroup",
								"group from default or internal user");
						// For default or internal users the stored user replaces the parsed one,
						// so the parsed fields are not applied to it.
						user = existingUser;
	
						if (jsonObj.has(XML_NODE_GROUP_CLIENT_ID)) {
							// The client id becomes the group's local id only for default or
							// internal users. The new-group branch below uses that id to look for
							// an existing row.
							group.setId(Integer.parseInt(jsonObj
									.getString(XML_NODE_GROUP_CLIENT_ID)));
							Mlog.v(
									tag + ".jsonToGroup",
									"default user - setting client id: "
											+ group.getId());
						}
						List<User> users = new ArrayList<User>();
						// loop through list of user in case of sync
						JSONArray jsonArray = jsonObj.optJSONArray("syncUsers");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								users.add(jsonToUser(jsonArray.getJSONObject(i), context));
							}
						}
						String syncUsersString = "";
						for (User syncUser : users) {
							User dbUser = DatabaseManager.getInstance()
									.getUserByServerId(
											syncUser.getServerId());
							if (dbUser != null) {
								syncUsersString += syncUser.getServerId() + ",";
							}
						}
						if (!TextUtils.isEmpty(syncUsersString)) {
							syncUsersString = syncUsersString.substring(0,
									syncUsersString.length() - 1);
							group.setSyncAccounts(syncUsersString);
						}
					} else {
						// A known user that is neither default nor internal still becomes the
						// group's user, but the group is marked external.
						user = existingUser;
						internalGroup = false;
					}
				} else {
					// user unknown locally: treat as external
					internalGroup = false;
				}
			}
			Medicine medicine = null;
			try {
				// This try catches a missing "medicine" object and any exception thrown out of
				// jsonToMedicine, such as NumberFormatException. When jsonToMedicine returns null
				// instead of throwing, user is kept.
				medicine = jsonToMedicine(
						jsonObj.getJSONObject(XML_NODE_MEDICINE), context);
			} catch (Exception e) {
				Mlog.e(tag + ".jsonToGroup", "didn't find medicine", e);
				// without a medicine the group gets no user either
				user = null;
			}
			if (medicine != null) {
				Medicine existingMedicine = null;
                // try getting medicine by barcode
                if (!TextUtils.isEmpty(medicine.getBarcode())) {
                    existingMedicine = DatabaseManager.getInstance().getMedicineByBarcode(medicine.getBarcode());
                }
                // if barcode not found or not exist, try by name 
                if (existingMedicine == null) {
                    existingMedicine = DatabaseManager.getInstance().getMedicineByName(medicine.getName());
                }
				
				if (existingMedicine == null) {
					// Only a medicine with no barcode or name match is added as a new row.
					DatabaseManager.getInstance().addMedicine(medicine);
				} else {
					medicine = existingMedicine;
				}
			}

			if (medicine != null) {
				group.setMedicine(medicine);
			}

			if (user != null) {
				group.setUser(user);
			}
			if (!internalGroup) {
				// External groups get the EXTERNAL state, the external flag, and the default alert
				// setting loaded from AlarmService.
				group.setState(GroupState.EXTERNAL);
				group.setExternal(true);
				
                // default alert setting
                group.setAlertUser(AlarmService.loadAlarmExternalGroupDefault(context));
				
			}
			List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
			// Only groups sent with an "items" array get schedule items. jsonToItem is told
			// whether the group is external, which decides how each item gets its local id. Items
			// that fail to parse come back null and are skipped.
			JSONArray jsonArray = jsonObj.optJSONArray("items"); // support only full sync
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					ScheduleItem item = jsonToItem(jsonArray.getJSONObject(i), !internalGroup);
					if (item == null) continue;
					item.setGroup(group);
					scheduleItems.add(item);
				}
			}
			
			ScheduleGroup existingGroupUpdated = null;
			// New-group branch. A group found by local id is not added again. Saving also requires
			// both a medicine and a user.
			if (!existingGroup) {
				Mlog.d(tag + ".jsonToGroup", "creating new group");
				try {
					existingGroupUpdated = DatabaseManager.getInstance().getScheduleGroupById(group.getId());
				} catch (Exception e) {
					Mlog.d(tag + ".jsonToGroup",
							"didn't find group for id: " + group.getId());
				}
				// add group only if user and medicine exist
				if (existingGroupUpdated == null && group.getMedicine() != null && group.getUser() != null) {
					// update group start date by first item date
					if (group.getStartDate() == null) {
						// When the JSON had no start date, the first item's original time becomes
						// the group's start date.
						group.setStartDate(scheduleItems.get(0).getOriginalDateTime());
					}
					DatabaseManager.getInstance().addScheduleGroup(group);
					// adding schedule items
					if (scheduleItems != null && scheduleItems.size() > 0) {
						DatabaseManager.getInstance().addScheduleList(scheduleItems);
					}
				} else {
					Mlog.d(tag + ".jsonToGroup",
							"group id: " + group.getId() + " exists");
				}
				// The in-memory group is returned whether or not it was saved.
				existingGroupUpdated = group;
			} else {
				existingGroupUpdated = group;
				// The existing-group branch, including every client-id lookup, writes to the
				// database only for a group with a positive local id, a medicine and a user.
				if (group != null && group.getId() > 0) {
					Mlog.d(tag + ".jsonToGroup",
							"updating existing group");
					// update group and medicine
					if (group.getMedicine() != null && group.getUser() != null) {
						existingGroupUpdated = DatabaseManager
								.getInstance().updateScheduleGroup(group);
						// The object returned by updateScheduleGroup replaces the group, and every
						// item is re-pointed to it before items are saved.
						group = existingGroupUpdated;
						for (ScheduleItem item : scheduleItems) {
							item.setGroup(existingGroupUpdated);
							
						}
						
						// add new and update existing items
						List<ScheduleItem> newScheduleItems = new ArrayList<ScheduleItem>();
						List<ScheduleItem> existingScheduleItems = new ArrayList<ScheduleItem>();
						
						for (ScheduleItem item : scheduleItems) {
							// An id of 0 means the item has no local row yet. Internal items take
							// their id from clientId, and external items take it from a stored
							// item with the same server id, otherwise it stays unset. Such items
							// are added, and the rest are updated.
							if (item.getId() == 0) {
								newScheduleItems.add(item);
							}
							else {
								existingScheduleItems.add(item);
							}
						}
						DatabaseManager.getInstance().addScheduleList(newScheduleItems);
						DatabaseManager.getInstance().updateScheduleList(existingScheduleItems);
					}
				}

				Mlog.i(
						tag + ".jsonToGroup",
						"succesfully created fullsync group: "
								+ existingGroupUpdated.toString());
			}
			
			// Optional local id of the last item kept for a deleted group. If that item exists and
			// the group is deleted, later items are removed and the group is saved again. Any
			// failure here is logged and does not stop the method.
			if (jsonObj.has(XML_NODE_GROUP_LAST_ACTIVE_ITEM)) {
				int lastActiveItemId = 0;
                try {
                    lastActiveItemId  = Integer.parseInt(jsonObj.getString(XML_NODE_GROUP_LAST_ACTIVE_ITEM));
                    Mlog.d(tag + ".jsonToGroup", "last isActive id=" + lastActiveItemId);
                            
                    existingGroupUpdated.setLastInternalScheduleBeforeDelete(DatabaseManager.getInstance().getScheduleDataById(lastActiveItemId));
                    if (existingGroupUpdated.getLastInternalScheduleBeforeDelete() != null && existingGroupUpdated.isDeleted()) {
                    	deleteNextItems(existingGroupUpdated, context);
                    }
                    DatabaseManager.getInstance().updateScheduleGroup(existingGroupUpdated);
                }catch (Exception e){
                    Mlog.e(tag + ".jsonToGroup", "error getting last isActive item", e);
                }
			}

            // Only set on the returned object. addGroupsFromJsonAndSave reads it to link the child
            // group.
            existingGroupUpdated.setChildServerId(childGroupServerId);

            
			
			return existingGroupUpdated;
		} catch (JSONException e) {
			Mlog.e(tag + ".jsonToGroup", "error in parsing json", e);
		} catch (Exception e) {
			Mlog.e(tag + ".jsonToGroup", "error creating group", e);
		}

		// Reached after a caught exception. It returns whatever group object was built so far:
		// null before the lookup, otherwise a partly updated group that may or may not have been
		// saved.
		return group;
	}

	/**
	 * removes the items after the last active item of a deleted group
	 * @param group
	 */
	private static void deleteNextItems(ScheduleGroup group, Context context) {
		
		// The last kept item may be null. In that case, every item of the deleted group is
		// removed.
		ScheduleItem lastInternalItem = null;
		if (group.getLastInternalScheduleBeforeDelete() != null) { 
			lastInternalItem = group.getLastInternalScheduleBeforeDelete();
		}
		
		// The group's items are reloaded from the database rather than taken from the parsed JSON.
		if (group.isDeleted()) {
			// take existing items
			List<ScheduleItem> items = DatabaseManager.getInstance().getGroupItems(group);
			Mlog.d(tag + "deleteNextItems", "deleting next group items");
			for (ScheduleItem scheduleItem : items) {
				// With a last item, only other items whose actualDateTime is strictly after it are
				// deleted. For example, with the last item at 10:00, items at 09:00, 10:00 and
				// 11:00 lose only the 11:00 one. Without a last item, every item is deleted.
				if ((lastInternalItem != null && scheduleItem.getId() != lastInternalItem.getId() &&
					scheduleItem.getActualDateTime().after(lastInternalItem.getActualDateTime())) ||
					lastInternalItem == null){
					Mlog.d(tag + "deleteNextItems", "deleting item id: " + scheduleItem.getId());
					try {
						// A failed delete is logged and the loop goes on with the next item.
						DatabaseManager.getInstance().deleteScheduleItem(scheduleItem);
					} catch (Exception e) {
						Mlog.e(tag + "deleteNextItems", "error deleting item id " + scheduleItem.getId());
					}
				}
			}
		}
		
	}

	/**
	 * returns medicine parsed from json
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static Medicine jsonToMedicine(JSONObject jsonObj, Context context) {

		// Returns null when a JSONException occurs. Other exceptions, such as
		// NumberFormatException from the dose or type values, are not caught here and reach the
		// caller.
		Medicine medicine = null;
		try {

			// commercialName is required; without it the name read throws, the rest is skipped and
			// null is returned.
			medicine = new Medicine();
			medicine.setName(jsonObj.getString(XML_NODE_COMMERCIALNAME));
			if (jsonObj.has(XML_NODE_FOOD)) {
				// food, adultMaxDay, adultMinDay, daysToTake and id are read with getInt. A
				// non-numeric value throws JSONException and makes the whole medicine null.
				medicine.setFood(jsonObj.getInt(XML_NODE_FOOD));
			}
			if (jsonObj.has(XML_NODE_ADULTMAXDAY)) {
				medicine.setDefaultAdultMaxDay(jsonObj
						.getInt(XML_NODE_ADULTMAXDAY));
			}
			if (jsonObj.has(XML_NODE_ADULTMINDAY)) {
				medicine.setDefaultAdultMinDay(jsonObj
						.getInt(XML_NODE_ADULTMINDAY));
			}
			
			// get default days to take
			if (jsonObj.has(XML_NODE_DAYSTOTAKE)) {
				medicine.setDefaultDaysToTake(jsonObj.getInt(XML_NODE_DAYSTOTAKE));
			}
			
			if (jsonObj.has(XML_NODE_BARCODE)) {
				medicine.setBarcode(jsonObj.getString(XML_NODE_BARCODE));
			}
			if (jsonObj.has(XML_NODE_SERVER_MEDICINEID)) {
				Mlog.d(tag + "jsonToMedicine", "medicine server ID:"
						+ jsonObj.getInt(XML_NODE_SERVER_MEDICINEID));
				medicine.setServerId(jsonObj.getInt(XML_NODE_SERVER_MEDICINEID));
			}
			if (jsonObj.has(XML_NODE_COLOR)) {
				medicine.setColor(jsonObj.getString(XML_NODE_COLOR));
			}
			if (jsonObj.has(XML_NODE_SHAPE)) {
				medicine.setShape(jsonObj.getString(XML_NODE_SHAPE));
			}
			if (jsonObj.has(XML_NODE_IMAGE_URL)) {
				medicine.setImageUrl(jsonObj.getString(XML_NODE_IMAGE_URL));
			}
			if (jsonObj.has(XML_NODE_INFO)) {
				medicine.setInfo(jsonObj.getString(XML_NODE_INFO));
			}
			if (jsonObj.has(XML_NODE_INFO_URL)) {
				medicine.setInfoUrl(jsonObj.getString(XML_NODE_INFO_URL));
			}
			if (jsonObj.has(XML_NODE_DOSE)) {
				medicine.setDose(Float.parseFloat(jsonObj.getString(XML_NODE_DOSE)));
			}
			if (jsonObj.has(XML_NODE_TYPE)) {
				medicine.setType(Integer.parseInt(jsonObj.getString(XML_NODE_TYPE)));
			}
			if (jsonObj.has(XML_NODE_EXTID)) {
				medicine.setExtId(jsonObj.getString(XML_NODE_EXTID));
			}
			if (jsonObj.has(XML_NODE_NDCCODE)) {
				medicine.setNdcCode(jsonObj.getString(XML_NODE_NDCCODE));
			}

			// Every medicine parsed here is marked approved.
			medicine.setApproved(true);

			// get medicine image
			if (!TextUtils.isEmpty(medicine.getImageUrl())) {
				String imagePath = "";
				try {
					// The image is saved as the barcode plus ".png", or as the URL's hashCode when
					// there is no barcode. For example, barcode "123" gives "123.png", and the
					// hashCode name can start with a minus sign.
					imagePath = FileHelper.downloadMedicineImage(
							(TextUtils.isEmpty(medicine.getBarcode()) ? String.valueOf(medicine.getImageUrl().hashCode()) : medicine.getBarcode()) + ".png",
							medicine.getImageUrl(), context);
				} catch (Exception e) {
					Mlog.e(
							tag + "jsonToMedicine",
							"error downloading file: "
									+ medicine.getImageUrl(), e);
				}

				// When the download fails, the image path is set to an empty string.
				medicine.setImagePath(imagePath);
			}
		} catch (JSONException e) {
			Mlog.e(tag + "jsonToMedicine", "error in parsing json", e);
			medicine = null;
		}

		return medicine;
	}

    /**
     * creates schedule item from json and sets its server id;
     * the local id is taken from the client id, or for external groups
     * from the db item with the same server id
     * 
     * @param jsonObj
     * @param externalGroup
     * @return
     */
    public static ScheduleItem jsonToItem(JSONObject jsonObj,
            boolean externalGroup) {

        // Returns null when a required key is missing, so jsonToGroup skips the item. An
        // unparsable number throws NumberFormatException out of this method instead.
        ScheduleItem item = null;
        try {

            item = new ScheduleItem();
            if (!externalGroup) {
                // For internal groups the local id comes straight from "clientId", which is then
                // required.
                item.setId(Integer.parseInt(jsonObj
                        .getString(XML_NODE_SCHEDULE_CLIENT_ID)));
            } else {
                ScheduleItem tempItem = null;
                String serverId = null;
                try {
                    serverId = jsonObj.getString(XML_NODE_SCHEDULE_SERVER_ID);
                    // For external groups the item is matched to a stored row by server id. A
                    // non-numeric id or a failed lookup is only logged, and the local id is left
                    // unset.
                    tempItem = DatabaseManager.getInstance().getScheduleDataByServerId(Integer.parseInt(serverId));
                } catch (NumberFormatException e) {
                    Mlog.e(tag + "jsonToItem", "int parse error getting item by server id: " + serverId);
                }
                catch (SQLException e) {
                    Mlog.v(tag + "jsonToItem", "jsonToItem: item not found by server id " + serverId);
                }
                if (tempItem != null)
                    item.setId(tempItem.getId());
            }
            // The required keys are id, actualDateTime, originalDateTime, quantity, status and
            // snoozeCounter. Any of them missing throws JSONException.
            item.setServerId(Integer.parseInt(jsonObj
                    .getString(XML_NODE_SCHEDULE_SERVER_ID)));
            item.setActualDateTime(StringHelper.string2Date(jsonObj
                    .getString(XML_NODE_SCHEDULE_ACTUALDATETIME)));
            item.setOriginalDateTime(StringHelper.string2Date(jsonObj
                    .getString(XML_NODE_SCHEDULE_ORIGINALDATETIME)));
            item.setQuantity(Float.parseFloat(jsonObj
                    .getString(XML_NODE_SCHEDULE_QUANTITY)));
            item.setStatus(jsonObj.getString(XML_NODE_SCHEDULE_STATUS));
            // The item type is optional and defaults to 0.
            item.setItemType(jsonObj.optInt(XML_NODE_SCHEDULE_ITEM_TYPE, 0));
            // Notes whose text is "null" in any letter case are stored as an empty string, the
            // same as missing notes.
            if (jsonObj.has(XML_NODE_SCHEDULE_NOTES)
                    && !jsonObj.getString(XML_NODE_SCHEDULE_NOTES).toLowerCase()
                            .equals("null")) {
                item.setNotes(jsonObj.getString(XML_NODE_SCHEDULE_NOTES));
            } else {
                item.setNotes("");
            }
            item.setSnoozeCounter(Integer.parseInt(jsonObj
                    .getString(XML_NODE_SCHEDULE_SNOOZECOUNTER)));
            if (jsonObj.has(XML_NODE_SCHEDULE_DOSE)) {
                // Dose value and dose type are optional. When present they must parse as a float
                // and an int, or the exception leaves this method.
                item.setDoseValue(Float.valueOf(jsonObj.getString(XML_NODE_SCHEDULE_DOSE)));
            }
            if (jsonObj.has(XML_NODE_SCHEDULE_DOSE_TYPE)) {
                item.setDoseType(Integer.valueOf(jsonObj.getString(XML_NODE_SCHEDULE_DOSE_TYPE)));
            }

        } catch (JSONException e) {
            Mlog.e(tag + "jsonToItem", "error in parsing json", e);
            item = null;
        }

        return item;

    }
    
    /**
     * adds all groups according to json array and saves to db
     * @param jsonArray
     * @param context
     * @return
     */
	public static List<ScheduleGroup> addGroupsFromJsonAndSave(
			JSONArray jsonArray, Context context) {
		// Looks groups up by server id. Each entry runs in its own try, so one failure only drops
		// that group from the returned list.
		List<ScheduleGroup> groups = new ArrayList<ScheduleGroup>();
		ScheduleGroup group = null;
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					// A null group, or one without a user, throws here. The exception is caught
					// below and the group is left out of the list.
					group = JsonHelper.jsonToGroup(jsonArray.getJSONObject(i),
							true, context);
					// The doctor is cleared on the in-memory group unless its user is an internal
					// relation or the default user.
					if (!group.getUser().isInternalRelation()) // don't show doctor for med friends
						if (!group.getUser().isDefaultUser()) {
							group.setDoctor(null);
						}

                    // The child is found by server id only if it is already stored, either earlier
                    // in this array or from a previous sync. The parent is saved again only when
                    // the child is found.
                    if (group.getChildServerId() != 0) {
                        ScheduleGroup childGroup = null;
                        try {
                            childGroup = DatabaseManager.getInstance().getScheduleGroupByServerId(group.getChildServerId());
                        } catch (SQLException e) {
                            Mlog.e(tag, "error getting child group serverid = "+group.getChildServerId());
                        }

                        if (childGroup != null){
                            group.setChildGroup(childGroup);
                            DatabaseManager.getInstance().updateScheduleGroup(group);
                        }
                    }


					groups.add(group);
				} catch (Exception e) {
					Mlog.e(tag, "Error parsing group", e);
				}
			}
		}

		return groups;
	}
	


	/**
	 * Each entry is saved as an active, non-default INTERNAL user matched by server id. A
	 * malformed array element throws JSONException out of the loop, because getJSONObject is
	 * outside the try.
	 */
	public static void addInternalUsersFromJson(Context context,
			JSONArray jsonArray) throws JSONException {
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject userJson = jsonArray.getJSONObject(i);
                try {
					User user = JsonHelper.jsonToUser(userJson,
							context);
					user.setActive(true);
					user.setDefaultUser(false);
					user.setRelationType(RELATION_TYPE.INTERNAL);
                    DatabaseManager.getInstance().addUserOrUpdateByServerId(user);
				} catch (DatabaseManager.UserExistsException e) {
					// A user that already exists is only logged at debug level, and the loop goes
					// on.
					Mlog.d(tag, "adding med-friend: user already exists");
				} catch (Exception e) {
					Mlog.e(tag, "error adding internal user", e);
				}
			}
		}
	}

	/**
	 * Every parsed user is returned, including ones already known by invite code. Only users whose
	 * invite code matches no stored user are saved.
	 */
	public static List<User> addPendingUsersFromJson(Context context,
			JSONArray jsonArray) throws JSONException {
		List<User> pendingUsers = new ArrayList<User>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject userJson = jsonArray.getJSONObject(i);
				try {
					User user = JsonHelper.jsonToUser(userJson,
							context);
					pendingUsers.add(user);
					if (DatabaseManager.getInstance().getUserByInviteCode(user.getInviteCode()) == null) {
						// The id is reset to 0 so the pending med-friend is stored as a new row.
						user.setId(0);
						user.setPendingUser(true);
						user.setActive(true);
						user.setDefaultUser(false);
						user.setRelationType(RELATION_TYPE.MED_FRIEND);
						DatabaseManager.getInstance().addUserOrUpdateById(user);
					}
				} catch (Exception e) {
					Mlog.e(tag, "error adding pending user", e);
				}
			}
		}
		return pendingUsers;
	}


	/**
	 * Saves each entry as an active, non-pending MED_FRIEND with an empty password, matched by
	 * server id. The map is keyed by server id, so a repeated id keeps the later user. Users that
	 * hit UserExistsException are left out of the map.
	 */
	public static Map<Integer, User> addMedFriendsFromJson(Context context,
			JSONArray jsonArray) throws JSONException {
		Map<Integer, User> medFriendsMap = new HashMap<Integer, User>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject userJson = jsonArray.getJSONObject(i);
				try {
					User user = JsonHelper.jsonToUser(userJson,
							context);
					user.setActive(true);
					user.setDefaultUser(false);
					user.setPasswordMD5("");
					user.setRelationType(RELATION_TYPE.MED_FRIEND);
                    user.setPendingUser(false);

					DatabaseManager.getInstance().addUserOrUpdateByServerId(user);

					medFriendsMap.put(user.getServerId(), user);
				} catch (DatabaseManager.UserExistsException e) {
					Mlog.d(tag, "adding med-friend: user already exists");
				} catch (Exception e) {
					Mlog.e(tag, "error adding med-friend", e);
				}
			}
		}
		return medFriendsMap;
	}


	/**
	 * Same flow as addMedFriendsFromJson, but with the INTERNAL_NOT_MINE relation and without
	 * clearing the password or the pending flag.
	 */
	public static Map<Integer, User> addInternalNotmineFromJson(
			Context context, JSONArray jsonArray) throws JSONException {
		Map<Integer, User> internalNotmineFriendsMap = new HashMap<Integer, User>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject userJson = jsonArray.getJSONObject(i);
				try {
					User user = JsonHelper.jsonToUser(userJson, context);
					user.setActive(true);
					user.setDefaultUser(false);
					user.setRelationType(RELATION_TYPE.INTERNAL_NOT_MINE);
                    DatabaseManager.getInstance().addUserOrUpdateByServerId(user);

					internalNotmineFriendsMap.put(user.getServerId(), user);
				} catch (DatabaseManager.UserExistsException e) {
					Mlog.d(tag,
							"adding internal-notmine: user already exists");
				} catch (Exception e) {
					Mlog.e(tag, "error adding internal-notmine user", e);
				}
			}
		}
		return internalNotmineFriendsMap;
	}
	
	/**
	 * add list of zallaVia doctors that are not stored yet
	 * @param jsonArray
     *
	 */
	public static void addmediSafeDoctorsFromJson(JSONArray jsonArray) {
		// A null array does nothing. Each element is mapped by Gson using Doctor's own field
		// names, not the key constants above.
		Mlog.d(tag, "addDoctorsFromJson()");
		
		Doctor doctor = null;
		
		if (jsonArray == null) {
			return;
		}
		
		Gson gson = new Gson();
		int arrayLength = jsonArray.length();
		for (int i = 0; i < arrayLength; i++) {
			try {
				doctor = gson.fromJson(jsonArray.getJSONObject(i).toString(),
						Doctor.class);
				// if doctor already exists, just skip it; it is in the system already
				if (DatabaseManager.getInstance().getDoctorById(doctor.getId()) == null) {
					Mlog.v(tag, "save new ZallaVia doctor: " + doctor.getId());
					DatabaseManager.getInstance().addDoctor(doctor);
				}
			} catch (Exception e) {
				Mlog.e(tag, "addZallaViaDoctorsFromJson()", e);
			}
		}
	}

    /**
     * Returns an empty list for a null array. Each element is parsed with jsonToAppointment and
     * added as returned. These appointments are not saved here.
     */
    public static List<Appointment> addmediSafeAppointmentsFromJson(JSONArray jsonArray, Context context) {
        Mlog.d(tag, "addAppointmentsFromJson()");

        Appointment appointment = null;

        List<Appointment> activeAppointments = new ArrayList<Appointment>();

        if (jsonArray == null) {
            return activeAppointments;
        }

        Gson gson = new Gson();
        int arrayLength = jsonArray.length();
        for (int i = 0; i < arrayLength; i++) {
            try {
                appointment = jsonToAppointment(jsonArray.getJSONObject(i));
                activeAppointments.add(appointment);
            } catch (Exception e) {
                Mlog.e(tag, "addmediSafeAppointmentsFromJson()", e);
            }
        }
        return activeAppointments;
    }
	
	public static Appointment jsonToAppointment(JSONObject appointmentJson) {
		// Never returns null: when a required key (id, userId, title or date) is missing, the
		// partly filled appointment is still returned.
		Appointment appointment = new Appointment();
		try {
			appointment.setId(appointmentJson.getString(XML_NODE_APPOINTMENT_ID));
			appointment.setUserId(appointmentJson.getInt(XML_NODE_APPOINTMENT_USER_ID));
			appointment.setTitle(appointmentJson.getString(XML_NODE_APPOINTMENT_TITLE));
			// Times are multiplied by 1000 before the conversion, so a server value of 90 becomes
			// 90000.
			appointment.setDate(Appointment.longToCalendar(appointmentJson.getLong(XML_NODE_APPOINTMENT_DATE) * 1000));
			if (appointmentJson.has(XML_NODE_APPOINTMENT_REMINDER))
				appointment.setReminder(Appointment.longToCalendar(appointmentJson.getLong(XML_NODE_APPOINTMENT_REMINDER) * 1000));
			
			if (appointmentJson.has(XML_NODE_APPOINTMENT_NOTES))
				appointment.setNotes(appointmentJson.getString(XML_NODE_APPOINTMENT_NOTES));
			
			// optional parameters
			if (appointmentJson.has(XML_NODE_APPOINTMENT_SUMMARY)) {
				appointment.setSummary(appointmentJson.getString(XML_NODE_APPOINTMENT_SUMMARY));
			}
			if (appointmentJson.has(XML_NODE_APPOINTMENT_DOCTOR_ID)) {
				String doctorId = appointmentJson.getString(XML_NODE_APPOINTMENT_DOCTOR_ID);
				if (doctorId != null) {
					// The doctor is attached by looking up the string id among stored doctors.
					appointment.setDoctor(DatabaseManager.getInstance().getDoctorById(doctorId));
				}
			}
			if (appointmentJson.has(XML_NODE_APPOINTMENT_LOCATION)) {
				appointment.setLocation(appointmentJson.getString(XML_NODE_APPOINTMENT_LOCATION));
			}
		} catch (JSONException e) {
			Mlog.e(tag, "jsonToAppointment()", e);
		}
		return appointment;
	}

	/**
	 * parse vitals list json from server
	 * @param jsonArray
	 * @param context
	 * @return
	 */
	public static List<VitalsItem> parseVitalsList(JSONArray jsonArray, Context context) {

		// Gson parses the array through a TypeToken because a generic list type cannot be passed
		// as a class literal. A null array or any parse failure is logged, and an empty list is
		// returned instead of null.
		List<VitalsItem> vitalsItems = null;
		
		try {
	        Type listType = new TypeToken<ArrayList<VitalsItem>>() {}.getType();
	        vitalsItems = new Gson().fromJson(jsonArray
	        		.toString(), listType);
		} catch (Exception e) {
			Mlog.e(tag, "error parsing vitals list", e);
		}
		return vitalsItems != null ? vitalsItems : new ArrayList<VitalsItem>();
	}


}
