/*
 * Builds the outgoing web requests as WebServiceQueueItem objects and holds the shared pieces they
 * need: server base URLs, auth and password params, an MD5 hex helper and a UTC date format.
 * Almost every create* method gathers NameValuePair params (or a JSON string), form-encodes them
 * with format, and hands them to createRequest, which sets the request type and HTTP method and
 * stamps the default user's id. The login, reset-password, missing-items, token and signed price
 * requests build the item directly instead, so they choose the user id themselves (0 or the given
 * user's). Base URLs come from a lazily loaded, cached server.properties, and a system property
 * can override them. Group params are shared by the update and the new-group-with-items requests
 * through createGroupParams.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.ReportObject;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem.HTTP_METHOD;
import com.zallavia.android.client.MyApplication;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Server addresses, auth parameters and the factories that build each queued web request.
 */
public class WebServiceHelper {

	/**
	 * Log tag for every Mlog.e call in this class.
	 */
	public static final String tag = "WebServiceHelper";

	/**
	 * Base URLs are read from server.properties on the class path (keys server.sync,
	 * server.group_async, server.async, server.feed); a system property with the same key wins.
	 */
	public static final String SERVER_PROPERTIES = "/server.properties";

	/**
	 * Each value except EXTERNAL maps to the properties key "server." plus its lowercased name in
	 * getServerUrl.
	 */
	public enum SERVER {
		SYNC, GROUP_ASYNC, ASYNC, FEED, EXTERNAL
	}

	public enum REQUEST_RESULT {
		SUCCESS, FAILED_INCREMENT_COUNTER, FAILED_KEEP_COUNTER, FAILED_AUTH_ERROR;

		/**
		 * An enum constant is a single shared instance, so the details set here stay visible to
		 * every holder of that constant until the next setResponseDetails overwrites them.
		 */
		private Response responseDetails;

		public void setResponseDetails(Response responseDetails) {
			this.responseDetails = responseDetails;
		}

		public Response getResponseDetails() {
			return responseDetails;
		}
	}

	/**
	 * Null until the first loadServerProperties call; after that it is reused for the life of the
	 * process.
	 */
	private static Properties serverProperties;

	/**
	 * Synchronized so that concurrent first callers load the file once and all see the same
	 * Properties object.
	 */
	private static synchronized Properties loadServerProperties() {
		if (serverProperties == null) {
			serverProperties = new Properties();
			try {
				// The leading slash in SERVER_PROPERTIES resolves from the class path root; a
				// missing resource gives null, and an empty Properties is cached, so every lookup
				// then falls back to its default.
				InputStream is = WebServiceHelper.class.getResourceAsStream(SERVER_PROPERTIES);
				if (is != null) {
					serverProperties.load(is);
					is.close();
				}
			} catch (Exception e) {
				// The exception is only logged; whatever keys were read before it stay, and the
				// field is already non-null, so the load is not tried again.
				Mlog.e(tag, "error reading " + SERVER_PROPERTIES, e);
			}
		}
		return serverProperties;
	}

	/**
	 * @return the base URL of a server, "" for EXTERNAL (those request types carry full URLs)
	 */
	public static String getServerUrl(SERVER server) {
		if (SERVER.EXTERNAL.equals(server)) {
			return "";
		}
		// For example GROUP_ASYNC becomes the key "server.group_async".
		String key = "server." + server.name().toLowerCase();
		String url = System.getProperty(key);
		if (url == null) {
			// With no system property and no file entry the URL is "", the same value EXTERNAL
			// gets.
			url = loadServerProperties().getProperty(key, "");
		}
		return url;
	}

	/**
	 * Declares AuthenticationException because the queue's request loop catches it around this call.
	 */
	public static boolean isOnline(Context context) throws AuthenticationException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// isConnected is false while a network is still connecting, so only a fully connected
		// network counts.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Adds the account, password and auth token of the user; nothing when the user is null.
	 */
	public static void appendAuthParams(User user, List<NameValuePair> params) {
		if (user == null) {
			return;
		}
		appendAccountPasswordParams(user, params, false);
		// A null token is sent as "" so the authToken key is always present once a user is given.
		params.add(new BasicNameValuePair("authToken", user.getAuthToken() == null ? "" : user.getAuthToken()));
	}

	/**
	 * @param isPasswordHashed false when the user holds the typed password, which is then sent as
	 *                         its MD5
	 */
	public static void appendAccountPasswordParams(User user, List<NameValuePair> params, boolean isPasswordHashed) {
		// The stored password field is read and, when isPasswordHashed is false, passed through
		// md5 before it is sent; null becomes "" first so md5 never gets null.
		String password = user.getPasswordMD5() == null ? "" : user.getPasswordMD5();
		params.add(new BasicNameValuePair("account", user.getEmail()));
		params.add(new BasicNameValuePair("passwordMD5", isPasswordHashed ? password : md5(password)));
	}

	/**
	 * Returns the MD5 digest as lowercase hex, two characters per byte, so always 32 characters
	 * for the 16-byte digest.
	 */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0..255 before formatting; a byte of
				// -1 gives 255, written "ff", and a byte of 10 is padded to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Both the algorithm lookup and the "utf-8" charset throw checked exceptions; they are
			// wrapped so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	private static User getDefaultUser(Context context) {
		// The cast requires the application object to be MyApplication; any other Application
		// class makes this throw ClassCastException.
		return ((MyApplication) context.getApplicationContext()).getDefaultUser();
	}

	private static WebServiceQueueItem createRequest(WebRequestType type, HTTP_METHOD method, String params, Context context) {
		// The third argument is the user id, started at 0; it stays 0 when there is no default
		// user.
		WebServiceQueueItem queueItem = new WebServiceQueueItem(type, params, 0);
		queueItem.setHttpMethod(method);
		User defaultUser = getDefaultUser(context);
		if (defaultUser != null) {
			queueItem.setUserId(defaultUser.getId());
		}
		return queueItem;
	}

	private static String format(List<NameValuePair> params) {
		// Joins the pairs as name=value with '&' and form-encodes each part, so a query of "a b"
		// becomes "query=a+b".
		return URLEncodedUtils.format(params, "utf-8");
	}

	private static String serverDate(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the
		// pattern uses a 24-hour clock, so a quarter past two in the afternoon UTC gives 14:15:00.
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Times are sent in UTC, whatever the device's time zone.
		d.setTimeZone(TimeZone.getTimeZone("UTC"));
		return d.format(date);
	}

	/**
	 * Group fields under the names the full sync sends them back with (see JsonHelper.jsonToGroup).
	 */
	private static List<NameValuePair> createGroupParams(ScheduleGroup group) {
		// A LinkedList is returned and stays mutable, so createScheduleGroupAndMedicineJsonRequest
		// can append its own pairs to it.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CLIENT_ID, String.valueOf(group.getId())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_SERVER_ID, String.valueOf(group.getServerId())));
		// Nullable strings are added only when set, because String.valueOf on a null object would
		// send the text "null".
		if (group.getConsumptionHoursString() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CONSUMPTION_HOURS_STRING, group.getConsumptionHoursString()));
		}
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_REMINDER_TYPE, String.valueOf(group.getReminderType())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_REMINDER_NUMBER, String.valueOf(group.getReminderNumber())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_DAYS, String.valueOf(group.getDaysToTake())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_DAY_CONSUMPTION, String.valueOf(group.getDayConsumption())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_FOOD_INSTRUCTIONS, String.valueOf(group.getFoodInstructions())));
		if (group.getFreeInstructions() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_FREE_INSTRUCTIONS, group.getFreeInstructions()));
		}
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_DOSE, String.valueOf(group.getDose())));
		if (group.getStatus() != null) {
			// The status goes out as its serverCode, not as the enum name.
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_STATUS, String.valueOf(group.getStatus().serverCode)));
		}
		if (group.getStartDate() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_START_DATE, serverDate(group.getStartDate())));
		}
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_TYPE, String.valueOf(group.getType())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CONTINUES, String.valueOf(group.isContinues())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_WHAT_DAYS, String.valueOf(group.getDays())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_EVERY_X_DAYS, String.valueOf(group.getEveryXDays())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CHILD_SCHEDULED, String.valueOf(group.isScheduled())));
		if (group.getQuantityString() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_QUANTITY_STRING, group.getQuantityString()));
		}
		if (group.getSyncAccounts() != null) {
			params.add(new BasicNameValuePair("syncAccounts", group.getSyncAccounts()));
		}
		ScheduleGroup.CycleData cycle = group.getCycleData();
		// With no cycle data the three cycle fields are still sent, as 0, 0 and false.
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CYCLE_PILL_DAYS, String.valueOf(cycle != null ? cycle.pillDaysNum : 0)));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CYCLE_BREAK_DAYS, String.valueOf(cycle != null ? cycle.breakDaysNum : 0)));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CYCLE_IS_PLACEEBO, String.valueOf(cycle != null && cycle.showPlacebo)));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_CURRENT_PILLS, String.valueOf(group.getCurrentPills())));
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_NEXT_STOCK_REFILL_PILLS_EVERY, String.valueOf(group.getDefaultPills())));
		Stock stock = group.getStock();
		// The stock field is always sent, 0 when the group has no stock; the next reminder date is
		// sent only when both the stock and its date exist.
		params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_NEXT_STOCK_REMINDER_EVERY, String.valueOf(stock != null ? stock.getDefaultStock() : 0)));
		if (stock != null && stock.getNextStockReminder() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_GROUP_NEXT_STOCK_REMINDER, serverDate(stock.getNextStockReminder())));
		}
		// The custom schedule type and its JSON go together or not at all.
		if (group.getCustomScheduleType() != null && group.getCustomScheduleJson() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_CUSTOM_SCHEDULE_TYPE, group.getCustomScheduleType()));
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_CUSTOM_SCHEDULE_DATA, group.getCustomScheduleJson()));
		}
		if (group.getConditionId() != null) {
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_CONDITION_ID, group.getConditionId()));
		}
		if (group.getMedicine() != null) {
			// The medicine name, type and dose go whenever there is a medicine; barcode, shape and
			// color only when set.
			params.add(new BasicNameValuePair(JsonHelper.XML_NODE_COMMERCIALNAME, group.getMedicine().getName()));
			if (group.getMedicine().getBarcode() != null) {
				params.add(new BasicNameValuePair(JsonHelper.XML_NODE_BARCODE, group.getMedicine().getBarcode()));
			}
			if (group.getMedicine().getShape() != null) {
				params.add(new BasicNameValuePair(JsonHelper.XML_NODE_SHAPE, group.getMedicine().getShape()));
			}
			if (group.getMedicine().getColor() != null) {
				params.add(new BasicNameValuePair(JsonHelper.XML_NODE_COLOR, group.getMedicine().getColor()));
			}
			params.add(new BasicNameValuePair("medicineType", String.valueOf(group.getMedicine().getType())));
			params.add(new BasicNameValuePair("medicineDose", String.valueOf(group.getMedicine().getDose())));
		}
		return params;
	}

	/************************************************************************
	 * Queue creation methods
	 ************************************************************************/

	public static WebServiceQueueItem createFullSyncNotSelfRequest(Context context) {
		return createRequest(WebRequestType.FULLSYNCNOTSELF, HTTP_METHOD.GET, "", context);
	}

	public static WebServiceQueueItem createCheckMissingItemsRequest(Context context) {
		return createRequest(WebRequestType.MISSING_ITEMS_SYNC_SELF, HTTP_METHOD.GET, "", context);
	}

	public static WebServiceQueueItem createUpdateScheduleGroupRequest(ScheduleGroup group, Context context) {
		// Sends the group fields alone, with no items.
		return createRequest(WebRequestType.UPDATEGROUP, HTTP_METHOD.POST, format(createGroupParams(group)), context);
	}

	/**
	 * @param itemsJson the group's items as ScheduleHelper.createJsonFromItemsList makes them
	 */
	public static WebServiceQueueItem createScheduleGroupAndMedicineJsonRequest(ScheduleGroup group, String itemsJson, int type, Context context) {
		List<NameValuePair> params = createGroupParams(group);
		// Appended after the group fields, so the body carries both the group and its items in one
		// request.
		params.add(new BasicNameValuePair("items", itemsJson));
		params.add(new BasicNameValuePair("itemsType", String.valueOf(type)));
		return createRequest(WebRequestType.SEND_NEW_GROUP_MED_ITEMS_JSON, HTTP_METHOD.POST, format(params), context);
	}

	/**
	 * @param itemsJson the changed items as ScheduleHelper.createJsonFromItemsList makes them
	 */
	public static WebServiceQueueItem createUpdateItemsRequest(String itemsJson, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("items", itemsJson));
		// The whole change set goes as one "items" field holding JSON, form-encoded like any other
		// value.
		return createRequest(WebRequestType.UPDATEITEM, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createAddItemsRequest(String itemsJson, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("items", itemsJson));
		return createRequest(WebRequestType.ADD_ITEMS_JSON, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createUploadMissingItemsRequest(String itemsJson, User user) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("items", itemsJson));
		// Built directly rather than through createRequest, so the id is that of the given user
		// instead of the default user.
		WebServiceQueueItem queueItem = new WebServiceQueueItem(WebRequestType.ADD_MISSING_ITEMS_JSON, format(params), user.getId());
		queueItem.setHttpMethod(HTTP_METHOD.POST);
		return queueItem;
	}

	public static WebServiceQueueItem createGenerateTokenRequest(User user, Context context) {
		// The given user's id is used and the body is empty; the context argument is not read.
		WebServiceQueueItem queueItem = new WebServiceQueueItem(WebRequestType.GENERATE_TOKEN, "", user.getId());
		queueItem.setHttpMethod(HTTP_METHOD.GET);
		return queueItem;
	}

	/**
	 * Login by account and typed password; a Google+ user (who has no password) also sends its
	 * Google+ id as facebookid. LoginUser sends it without auth params.
	 */
	public static WebServiceQueueItem createLoginRequest(User user, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		appendAccountPasswordParams(user, params, false);
		if (user.getFacebookId() != null) {
			params.add(new BasicNameValuePair(JsonHelper.USER_FACEBOOK_ID, user.getFacebookId()));
		}
		// User id 0: the item is not tied to any local user.
		WebServiceQueueItem queueItem = new WebServiceQueueItem(WebRequestType.LOGIN, format(params), 0);
		queueItem.setHttpMethod(HTTP_METHOD.POST);
		return queueItem;
	}

	/** Asks the server to mail a password reset to the account; sent for no local user. */
	public static WebServiceQueueItem createResetPasswordRequest(String email, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("account", email));
		WebServiceQueueItem queueItem = new WebServiceQueueItem(WebRequestType.RESET_PASSWORD_REQUEST, format(params), 0);
		queueItem.setHttpMethod(HTTP_METHOD.POST);
		return queueItem;
	}

	public static WebServiceQueueItem createGcmTokenRequest(String token, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		// The platform value is fixed to "android".
		params.add(new BasicNameValuePair("os", "android"));
		return createRequest(WebRequestType.SETUSERTOKEN, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createGetFeedRequest(Context context) {
		return createRequest(WebRequestType.FEED_GETDATA, HTTP_METHOD.GET, "", context);
	}

	public static WebServiceQueueItem createProtocolSyncRequest(Context context) {
		return createRequest(WebRequestType.PROTOCOL_SYNC, HTTP_METHOD.GET, "", context);
	}

	public static WebServiceQueueItem createProtocolJoinPlatformRequest(boolean accepted, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("accepted", String.valueOf(accepted)));
		return createRequest(WebRequestType.PROTOCOL_JOIN_PLATFORM, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createConnectToUserRequest(String inviteCode, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("inviteCode", inviteCode));
		return createRequest(WebRequestType.CONNECT_TO_USER, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createMedAutoCompleteRequest(Context context, String query, String country) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("query", query));
		params.add(new BasicNameValuePair("country", country));
		// Query and country go through format, so spaces and other special characters are encoded.
		return createRequest(WebRequestType.MED_AUTOCOMPLETE, HTTP_METHOD.GET, format(params), context);
	}

	/**
	 * GoodRx signs the query: sig is the base64 HMAC-SHA256 of "name=..&api_key=.." with the
	 * secret key, with '+' and '/' replaced by '_'. No auth params go to this outside host.
	 */
	public static WebServiceQueueItem createGoodRxRequest(Context context, String medName) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("name", medName));
		params.add(new BasicNameValuePair("api_key", GoodRxHelper.apiKey));
		// The signature is computed over this exact encoded string, so the order name then api_key
		// and the encoding must match what is sent.
		String query = format(params);
		String sig = "";
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(GoodRxHelper.secretKey.getBytes("utf-8"), "HmacSHA256"));
			// NO_WRAP keeps the Base64 text on one line, with no newline inside the query string.
			sig = Base64.encodeToString(mac.doFinal(query.getBytes("utf-8")), Base64.NO_WRAP).replace('+', '_').replace('/', '_');
		} catch (Exception e) {
			// On a signature failure the error is only logged and the request still goes out with
			// sig left empty.
			Mlog.e(tag, "GoodRx signature error", e);
		}
		WebServiceQueueItem queueItem = new WebServiceQueueItem(WebRequestType.GOOD_RX, query + "&sig=" + sig, 0);
		queueItem.setHttpMethod(HTTP_METHOD.GET);
		// Marks the item so the queue does not append this app's account params to the outside
		// request.
		queueItem.setSkipAddingAuthParams();
		return queueItem;
	}

	public static WebServiceQueueItem createAddVitalsRequest(VitalsItem vitalsItem, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// The vitals id is sent as is, together with type, value and timestamp, which are always
		// present; notes and the two reporting fields are added only when set.
		params.add(new BasicNameValuePair("id", vitalsItem.getId()));
		params.add(new BasicNameValuePair("type", String.valueOf(vitalsItem.getType())));
		params.add(new BasicNameValuePair("value", String.valueOf(vitalsItem.getValue())));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(vitalsItem.getTimestamp())));
		if (vitalsItem.getNotes() != null) {
			params.add(new BasicNameValuePair("notes", vitalsItem.getNotes()));
		}
		if (vitalsItem.getReportingPlatform() != null) {
			params.add(new BasicNameValuePair("reportingPlatform", vitalsItem.getReportingPlatform()));
		}
		if (vitalsItem.getReportingApp() != null) {
			params.add(new BasicNameValuePair("reportingApp", vitalsItem.getReportingApp()));
		}
		return createRequest(WebRequestType.VITALS_ADD_ACTION, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createDeleteVitalsRequest(VitalsItem vitalsItem, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("id", vitalsItem.getId()));
		return createRequest(WebRequestType.VITALS_DELETE_ACTION, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createViralSharePromoSignupRequest(String email, Context context) {
		// Unlike the form-encoded requests, this body is a JSON object.
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
		} catch (Exception e) {
			// If put fails the error is logged and the body is whatever the object holds, at least
			// "{}".
			Mlog.e(tag, "createViralSharePromoSignupRequest", e);
		}
		return createRequest(WebRequestType.SEND_VSP_SIGNUP, HTTP_METHOD.POST, json.toString(), context);
	}

	public static WebServiceQueueItem createSendDevLogRequest(String json, Context context) {
		// The caller's JSON is used unchanged as the body.
		return createRequest(WebRequestType.SEND_DEV_LOG, HTTP_METHOD.POST, json, context);
	}

	/**
	 * The user's answer to a protocol: its code, the review action and whether it was accepted.
	 */
	public static WebServiceQueueItem createProtocolActionRequest(Protocol protocol, String action, boolean accepted, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// The protocol goes by its server id, not the local id.
		params.add(new BasicNameValuePair("protocolId", String.valueOf(protocol.getServerId())));
		params.add(new BasicNameValuePair("action", action));
		params.add(new BasicNameValuePair("accepted", String.valueOf(accepted)));
		return createRequest(WebRequestType.PROTOCOL_ACTION, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createProtocolStartTreatmentRequest(Protocol protocol, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("protocolId", String.valueOf(protocol.getServerId())));
		// The actual treatment start date is sent in the same UTC format as group dates.
		params.add(new BasicNameValuePair("startDate", serverDate(protocol.getTreatmentStartDateActual())));
		return createRequest(WebRequestType.PROTOCOL_ACTION_START_TREATMENT, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createWeldeNorMedsRequest(Context context) {
		return createRequest(WebRequestType.WELDENOR_AUTHENTICATION, HTTP_METHOD.GET, "", context);
	}

	/************************************************************************
	 * Users, med friends, sync, doctors, appointments, report
	 ************************************************************************/

	public static WebServiceQueueItem createFullSyncRequest(Context context) {
		return createRequest(WebRequestType.FULLSYNC, HTTP_METHOD.GET, "", context);
	}

	/**
	 * The invited friend's profile, phone and email; syncAllMeds shares all of the inviter's
	 * medications once the friend connects.
	 */
	public static WebServiceQueueItem createInviteMedFriendRequest(User user, boolean syncAllMeds, Context context) {
		// Starts from the shared user params that createAddInternalUserRequest also sends, then
		// adds the invite-only fields.
		List<NameValuePair> params = UserResponseHandler.createBaseUserRequestParams(user, context);
		if (user.getPhone() != null) {
			params.add(new BasicNameValuePair("phone", user.getPhone()));
		}
		if (user.getMedFriendEmail() != null) {
			params.add(new BasicNameValuePair("email", user.getMedFriendEmail()));
		}
		// Always sent, as "true" or "false".
		params.add(new BasicNameValuePair("syncAllMeds", String.valueOf(syncAllMeds)));
		return createRequest(WebRequestType.INVITE_MEDFRIEND, HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createAddInternalUserRequest(User user, Context context) {
		return createRequest(WebRequestType.ADD_INTERNAL_USER, HTTP_METHOD.POST,
				format(UserResponseHandler.createBaseUserRequestParams(user, context)), context);
	}

	public static WebServiceQueueItem createDeleteInternalUserRequest(User user, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// The server id identifies the user to delete.
		params.add(new BasicNameValuePair("userId", String.valueOf(user.getServerId())));
		return createRequest(WebRequestType.DELETE_INTERNAL_USER, HTTP_METHOD.POST, format(params), context);
	}

	/**
	 * A pending friend (invite not yet accepted) is known to the server by its invite code only.
	 */
	public static WebServiceQueueItem createDeleteMedFriendRequest(User user, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// A pending friend is deleted by invite code through its own request type; otherwise the
		// friend's server id is sent.
		if (user.isPendingUser()) {
			params.add(new BasicNameValuePair("inviteCode", user.getInviteCode()));
			return createRequest(WebRequestType.DELETE_PENDING_MEDFRIEND, HTTP_METHOD.POST, format(params), context);
		}
		params.add(new BasicNameValuePair("medFriendId", String.valueOf(user.getServerId())));
		return createRequest(WebRequestType.DELETEMEDFRIEND, HTTP_METHOD.POST, format(params), context);
	}

	/**
	 * @param groupIds comma separated client ids of the groups to (un)share with the friend
	 */
	public static WebServiceQueueItem createSyncGroupsToMedFriendRequest(User medFriend, boolean sync, String groupIds, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("medFriendId", String.valueOf(medFriend.getServerId())));
		params.add(new BasicNameValuePair("groups", groupIds));
		// The same params serve both directions; only the request type changes with the sync flag.
		return createRequest(sync ? WebRequestType.SYNC_MULTIPLE_GROUPS_TO_MEDFRIEND : WebRequestType.UNSYNC_MULTIPLE_GROUPS_TO_MEDFRIEND,
				HTTP_METHOD.POST, format(params), context);
	}

	public static WebServiceQueueItem createGetExternalGroupRequest(int groupServerId, Context context) {
		// Built by hand instead of through format; an int needs no URL encoding.
		return createRequest(WebRequestType.GET_EXTERNAL_GROUP, HTTP_METHOD.GET, "groupId=" + groupServerId, context);
	}

	/**
	 * The doctor under the names the full sync sends it back with (Doctor's serialized names).
	 */
	public static WebServiceQueueItem createDoctorRequest(boolean isNew, Doctor doctor, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		try {
			// Gson serializes the doctor and each top-level key of the result becomes one form
			// field; Gson leaves null fields out by default, so unset fields are not sent.
			JSONObject json = new JSONObject(new Gson().toJson(doctor));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns numbers and booleans into their text form.
				params.add(new BasicNameValuePair(key, json.getString(key)));
			}
		} catch (Exception e) {
			// On an error the pairs added so far are still sent.
			Mlog.e(tag, "createDoctorRequest", e);
		}
		// isNew picks between the add and the update request type; the params are the same.
		return createRequest(isNew ? WebRequestType.ADD_DOCTOR : WebRequestType.UPDATE_DOCTOR, HTTP_METHOD.POST, format(params), context);
	}

	/**
	 * The appointment as JSON, in the form JsonHelper.jsonToAppointment reads it back (times in
	 * seconds, location as "address").
	 */
	public static WebServiceQueueItem createAppointmentRequest(boolean isNew, Appointment appointment, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", appointment.getId());
			json.put("userId", appointment.getUserId());
			json.put("title", appointment.getTitle());
			// Milliseconds are divided down to whole seconds, so 1500000000999 ms is sent as
			// 1500000000.
			json.put("date", appointment.getDate().getTimeInMillis() / 1000);
			if (appointment.getReminder() != null) {
				json.put("reminder", appointment.getReminder().getTimeInMillis() / 1000);
			}
			// org.json drops a key whose value is null, so unset notes, summary or address are
			// left out of the JSON rather than sent as null.
			json.put("notes", appointment.getNotes());
			json.put("summary", appointment.getSummary());
			json.put("address", appointment.getLocation());
			if (appointment.getDoctor() != null) {
				// The doctor is referenced by id only, and the key is present only when there is a
				// doctor.
				json.put("doctorId", appointment.getDoctor().getId());
			}
		} catch (Exception e) {
			Mlog.e(tag, "createAppointmentRequest", e);
		}
		// The body is the JSON text itself, not form-encoded pairs.
		return createRequest(isNew ? WebRequestType.ADD_APPOINTMENT : WebRequestType.UPDATE_APPOINTMENT, HTTP_METHOD.POST, json.toString(), context);
	}

	public static WebServiceQueueItem createDeleteAppointmentRequest(Appointment appointment, Context context) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("id", appointment.getId()));
		return createRequest(WebRequestType.DELETE_APPOINTMENT, HTTP_METHOD.POST, format(params), context);
	}

	/**
	 * The report data as JSON (only the fields marked for export); the reply is the PDF.
	 */
	public static WebServiceQueueItem createPdfReportRequest(ReportObject report, Context context) {
		// Gson writes only the ReportObject fields annotated with @Expose; every other field is
		// left out of the body.
		String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(report);
		return createRequest(WebRequestType.GET_PDF_REPORT, HTTP_METHOD.POST, json, context);
	}
}
