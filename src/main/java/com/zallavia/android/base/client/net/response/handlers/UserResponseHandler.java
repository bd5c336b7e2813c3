/*
 * Handles the server reply to user requests and builds the queue items that send user data.
 * handleResponse parses the reply into a LoginResponse and attaches any returned user with an
 * undefined relation type. It also saves user tags and queues the pending user request, then
 * passes the result through returnResultCheckAuthError. The static creators all start from
 * createBaseUserRequestParams and add request-specific fields such as account, password, new email
 * or password, tags or an auth token. They then form-encode the params as UTF-8.
 * saveInviterFromJson separately stores an inviter user found in a JSON object.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.LoginResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem.HTTP_METHOD;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.db.DatabaseManager.UserExistsException;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.client.MyApplication;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserResponseHandler extends DefaultResponseHandler {
	public static final String tag = "queueService.UserResponseHandler";
	/**
	 * Returned by getConnectionTimeout in place of the handler default.
	 */
	public static final int CONNECTION_TO = 40000;

	@Override
	public REQUEST_RESULT handleResponse(WebServiceQueueItem queueItem, String responseText, Context context) {
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
		// Becomes SUCCESS for any ok reply, whether or not the reply holds a user object.
		REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		LoginResponse regRes = new LoginResponse();
		
		try {
			Response response = Response.fromJson(responseText);
			regRes.setDefaults(response);
			
			Mlog.v("queueService", queueItem.getRequestType() + " response: " + responseText);
			if (regRes.isOk()) {
                JSONObject json = new JSONObject(responseText);
                JSONObject userObject = json.optJSONObject("user");
                if (userObject != null) {
					// The parsed user gets RELATION_TYPE.UNDEFINED and is only attached to regRes;
					// nothing here saves it to the database.
					User user = JsonHelper.jsonToUser(userObject, context);

					user.setRelationType(User.RELATION_TYPE.UNDEFINED);
					regRes.setUser(user);
                }

                // Called even when the reply has no user object, so saveUserTags receives null in
                // that case.
                FullsyncNotSelf.saveUserTags(userObject, context);

                ConnectToUserResponseHandler.addPendingUserRequest(context);

                result = REQUEST_RESULT.SUCCESS;
            }
		}
		catch(Exception e) {
			Mlog.e(tag, queueItem.getRequestType() + " handleResponse error", e);
			// Exceptions mark regRes with the error code. If one occurs after SUCCESS was set,
			// SUCCESS is kept.
			regRes.setResultCode(Response.RESULTCODE_ERROR);
		}
		
		result.setResponseDetails(regRes);
		
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
		return returnResultCheckAuthError(responseText, result);
	}
	
	@Override
	public long getConnectionTimeout() {
		return CONNECTION_TO;
	}
	
	/************************************************************************
	 * Queue creation methods
	 ************************************************************************/
	public static WebServiceQueueItem createRegisterRequest(User user, boolean doLogin, Context context) {
		// Builds a POST with the base profile fields, account and password, and the Facebook id
		// when the user has one. Any exception is logged to Crashlytics and null is returned, so
		// callers must check for null.
		WebServiceQueueItem queueItem = new WebServiceQueueItem();
		try {
			queueItem.setHttpMethod(HTTP_METHOD.POST);
			queueItem.setRequestType(WebRequestType.REGISTER_USER);
			List<NameValuePair> params = createBaseUserRequestParams(user, context);
			
			// add email and password
			WebServiceHelper.appendAccountPasswordParams(user, params, false);
			if (user.getFacebookId() != null) {
				params.add(new BasicNameValuePair(JsonHelper.USER_FACEBOOK_ID, user.getFacebookId()));
			}
			queueItem.setParams(URLEncodedUtils.format(params, "utf-8"));
		}
		catch(Exception e) {
			Crashlytics.logException(new Exception("UserResponseHandler createRegisterRequest()", e));
			queueItem = null;
		}
		
		return queueItem;
	}
	
	/**
	 * Adds newAccount or newPassword only for values that differ from the old ones. For example,
	 * the same email with a new password hash sends only newPassword. Unlike
	 * createRegisterRequest, this method catches no exceptions, so a null oldEmail or
	 * oldPasswordMD5 throws NullPointerException.
	 */
	public static WebServiceQueueItem createConvertGuestRequest(User user, String oldEmail, String oldPasswordMD5, Context context) {
		WebServiceQueueItem queueItem = new WebServiceQueueItem();
		queueItem.setRequestType(WebRequestType.CONVERT_GUEST_USER);
		queueItem.setHttpMethod(HTTP_METHOD.POST);		
		queueItem.setUserId(user.getId());
		
		List<NameValuePair> params = createBaseUserRequestParams(user, context);
		
		if (!oldEmail.equals(user.getEmail())) {
			params.add(new BasicNameValuePair("newAccount", user.getEmail()));
		}
		if (!oldPasswordMD5.equals(user.getPasswordMD5())) {
			params.add(new BasicNameValuePair("newPassword", user.getPasswordMD5()));
		}

		queueItem.setParams(URLEncodedUtils.format(params, "utf-8"));
		
		return queueItem;
	}

	public static WebServiceQueueItem createUpdateInternalUserRequest(User user, Context context) {
		WebServiceQueueItem queueItem = new WebServiceQueueItem();
		queueItem.setRequestType(WebRequestType.UPDATE_INTERNAL_USER);
		// Auth params are skipped for this item; the user's auth token goes into the form params
		// as authtoken instead.
		queueItem.setSkipAddingAuthParams();
		queueItem.setHttpMethod(HTTP_METHOD.POST);	
		
		List<NameValuePair> params = createBaseUserRequestParams(user, context);
		params.add(new BasicNameValuePair("authtoken", user.getAuthToken()));
		queueItem.setParams(URLEncodedUtils.format(params, "utf-8"));

		return queueItem;
	}
	
	/**
	 * Changes are detected against the application's current default user, and the item's user id
	 * is the default user's id. Passing the default user itself as user sends neither newAccount
	 * nor newPassword.
	 */
	public static WebServiceQueueItem createUpdateMyUserRequest(User user, Context context) {
		User defaultUser = ((MyApplication) context.getApplicationContext()).getDefaultUser();
		WebServiceQueueItem queueItem = new WebServiceQueueItem();
		queueItem.setRequestType(WebRequestType.UPDATE_MY_USER);
		queueItem.setHttpMethod(HTTP_METHOD.POST);		
		queueItem.setUserId(defaultUser.getId());
		
		List<NameValuePair> params = createBaseUserRequestParams(user, context);
		
		// Tags come from the stored preference, not from user.
		params.add(new BasicNameValuePair("tags", Config.loadStringPref("PREF_KEY_USER_TAGS_FROM_SERVER", context)));

		if (!defaultUser.getEmail().equals(user.getEmail())) {
			params.add(new BasicNameValuePair("newAccount", user.getEmail()));
		}
		if (!defaultUser.getPasswordMD5().equals(user.getPasswordMD5())) {
			params.add(new BasicNameValuePair("newPassword", user.getPasswordMD5()));
		}
		queueItem.setParams(URLEncodedUtils.format(params, "utf-8"));

		return queueItem;
	}
	
	/**
	 * Sends only the default user's base params, whose appversion field carries the stored app
	 * version.
	 */
	public static WebServiceQueueItem createUpdateAppVersionRequest(Context context) {
		WebServiceQueueItem queueItem = new WebServiceQueueItem();
		queueItem.setRequestType(WebRequestType.UPDATE_APP_VERSION);
		queueItem.setHttpMethod(HTTP_METHOD.POST);
		
		User defaultUser = ((MyApplication) context.getApplicationContext()).getDefaultUser();
		queueItem.setUserId(defaultUser.getId());
		
		List<NameValuePair> params = createBaseUserRequestParams(defaultUser, context);
		queueItem.setParams(URLEncodedUtils.format(params, "utf-8"));

		return queueItem;
	}

	/**
	 * Builds the 14 profile and device fields that every request here shares. Nine come from user:
	 * names, avatar, birth year, weight, weight type, gender, zip code and watch flag. The rest
	 * are OS, device model, OS release, stored app version and a fixed brand. Numbers and booleans
	 * are sent as their String.valueOf text, and the avatar name passes through
	 * UIHelper.replaceAvatarsChristmasToOrdinary. The returned LinkedList is appended to by the
	 * callers.
	 */
	public static List<NameValuePair> createBaseUserRequestParams(User user, Context context) {
		List<NameValuePair> result = new LinkedList<NameValuePair>();

		result.add(new BasicNameValuePair("fname", user.getFirstName()));
		result.add(new BasicNameValuePair("lname", user.getLastName()));
		result.add(new BasicNameValuePair("avatar", UIHelper.replaceAvatarsChristmasToOrdinary(user.getImageName())));
		result.add(new BasicNameValuePair("birthYear", String.valueOf(user.getBirthYear())));
		result.add(new BasicNameValuePair("os", "android"));
		result.add(new BasicNameValuePair("model", Build.MODEL));
		result.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
		result.add(new BasicNameValuePair("appversion", Config.loadAppVersionPref(context)));
		result.add(new BasicNameValuePair("appbrand", "PAIN"));
		result.add(new BasicNameValuePair("weight", String.valueOf(user.getWeight())));
		result.add(new BasicNameValuePair("weightType", String.valueOf(user.getWeightType())));
		result.add(new BasicNameValuePair("gender", String.valueOf(user.getGender())));
		result.add(new BasicNameValuePair("zipCode", user.getZipCode()));
		result.add(new BasicNameValuePair("watch", String.valueOf(user.isWatchUser())));
		
		return result;
	}

	/**
	 * Stores the "inviter" user from json unless a local user already has its server id. An
	 * inviter with server id 0 or less skips the lookup and always goes to addUserOrUpdateByEmail.
	 * UserExistsException is ignored; other exceptions are only logged, so nothing propagates to
	 * the caller.
	 */
	@Deprecated
	public static void saveInviterFromJson(JSONObject json, Context context) {
		if (json != null && json.has("inviter")) {
			try	{
				User inviter = JsonHelper.jsonToUser(json.getJSONObject("inviter"), context);
				
				if (inviter != null) {
					Mlog.v(tag, "saving user's inviter just in case (as inactive user)");				
					User defaultUser = ((MyApplication) context.getApplicationContext()).getDefaultUser();
					
					User existingUser = 
							(inviter.getServerId() > 0 ? 
								DatabaseManager.getInstance().getUserByServerId(inviter.getServerId()) : null);
					if (existingUser == null) {
						DatabaseManager.getInstance().addUserOrUpdateByEmail(inviter);
					}
				}
			}
			catch(UserExistsException uee) {
				//Do nothing because it was already added
			} 
			catch(Exception e) {
				Mlog.e(tag, "Error saving INVITER from user JsonObject", e);
			}		
		}
	}

	/**
	 * Supplies a LoginResponse, the same response type that handleResponse attaches.
	 */
	@Override
	public Response getDefaultResponse() {
		return new LoginResponse();
	}
}
