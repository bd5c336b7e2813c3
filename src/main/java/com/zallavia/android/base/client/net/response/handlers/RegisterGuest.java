/*
 * Registers the device's local default user as a guest with the server and applies the server's
 * reply. createDefaulUser first gives the application's default user a random UUID email and
 * password, then stores it. createRegisterGuestRequest reads that default user to build a
 * form-encoded POST queue item, so a default user must already exist. When the queued request
 * completes, handleResponse merges the returned user object into the local default user and saves
 * it. It keeps the local id and password, updates application and analytics state, and clears the
 * need-to-register flag.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.LoginResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem.HTTP_METHOD;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.client.MyApplication;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class RegisterGuest extends DefaultResponseHandler {
	public static final String tag = "queueService.RegisterGuest";
	/**
	 * Returned by getConnectionTimeout in place of the handler default for this request.
	 */
	public static final int CONNECTION_TO = 40000;

	@Override
	public REQUEST_RESULT handleResponse(WebServiceQueueItem queueItem, String responseText, Context context) {
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
		
		// Stays FAILED_INCREMENT_COUNTER unless the reply is ok and contains a user object, so an
		// ok reply without a user still counts as a failure.
		REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		MyApplication applicationContext = (MyApplication) context.getApplicationContext();

        LoginResponse regRes = new LoginResponse();
        try
        {
            Response response = Response.fromJson(responseText);
            // regRes is filled from the parsed reply and is what gets attached to the result, both
            // on success and on error.
            regRes.setDefaults(response);

            Mlog.v("queueService", queueItem.getRequestType() + " response: " + responseText);

            android.util.Log.i("install","RegisterGuest");
            android.util.Log.i("install","result code: "+response.getResultCode());
            android.util.Log.i("install","result message: "+response.getResultMessage());

            if (regRes.isOk())
            {

                // The raw text is parsed a second time to reach the nested user object.
                JSONObject json = new JSONObject(responseText);
                JSONObject userObject = json.optJSONObject("user");
                if (userObject != null)
                {
                    User guest = JsonHelper.jsonToUser(userObject, context);
                    guest.setDefaultUser(true);
                    regRes.setUser(guest);
                    guest.setDefaultUser(true);

                    if (TextUtils.isEmpty(guest.getImageName()))
                    {
                        guest.setImageName(UIHelper.getRandomAvatarName());
                    }

                    // The server copy takes the local row id, so updateUser overwrites the
                    // existing default user row.
                    guest.setId(applicationContext.getDefaultUser().getId());
                    // the reply carries no password; the local one signs later token requests
                    guest.setPasswordMD5(applicationContext.getDefaultUser().getPasswordMD5());
                    // The user is saved before it becomes the application's default user and
                    // before analytics and uninstall tracking read it.
                    DatabaseManager.getInstance().updateUser(guest);
                    ((MyApplication) context.getApplicationContext()).setDefaultUser(guest);
                    MyApplication.setAloomaSuperProps(guest, context);
                    MyApplication.setCrashlyticsAndMixpanelUserData(guest, context);

                    AuthHelper.setNeedToRegister(false, context);

                    ConnectToUserResponseHandler.addPendingUserRequest(context);

                    result = REQUEST_RESULT.SUCCESS;

                    Config.saveBooleanPref("PREF_KEY_ALLOW_USER_ACTIONS", true, context);

                    UninstallIoWrapper uninstallIoWrapper = new UninstallIoWrapper(context);
                    uninstallIoWrapper.initUserName(guest.getServerId());

                    FullsyncNotSelf.saveUserTags(userObject, context);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including JSON errors, marks regRes with the error code and leaves
            // result as set so far. A failure after result became SUCCESS therefore keeps SUCCESS.
            Mlog.e(tag, queueItem.getRequestType() + " handleResponse error", e);
            regRes.setResultCode(Response.RESULTCODE_ERROR);
        }

        result.setResponseDetails(regRes);

        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        // Returned directly, without the returnResultCheckAuthError step that the other handlers
        // apply.
        return result;
    }

	/**
	 * Reuses the application's default user, or makes one with the default avatar and an empty
	 * name. It then always assigns a new random UUID email and password, replacing any earlier
	 * ones. Id 0 means no stored row yet, so the user is added; otherwise the row is updated. For
	 * example, a fresh user with id 0 goes through addUserOrUpdateById. SQLException from the
	 * database propagates to the caller.
	 */
	public static User createDefaulUser(Context context) throws SQLException
	{
		User defaultUser = ((MyApplication) context.getApplicationContext()).getDefaultUser();

		if (defaultUser == null)
		{
			defaultUser = new User();
			defaultUser.setImageName("default_avatar");
			defaultUser.setName("");			
		}

		defaultUser.setDefaultUser(true);
		defaultUser.setActive(true);
		UUID email = UUID.randomUUID();
		UUID pass = UUID.randomUUID();
		defaultUser.setEmail(email.toString());
		defaultUser.setPasswordMD5(pass.toString());

		if (defaultUser.getId() == 0)
		{
			DatabaseManager.getInstance().addUserOrUpdateById(defaultUser);
		}
		else
		{
			DatabaseManager.getInstance().updateUser(defaultUser);
		}

        // updating the defaultUser inside the application context.
        ((MyApplication) context.getApplicationContext()).setDefaultUser(defaultUser);
		
		return defaultUser;
	}

	@Override
	public long getConnectionTimeout() {
		return CONNECTION_TO;
	}
	
	/**
	 * Needs a default user in the application. If it is missing or building the params throws, the
	 * exception goes to Crashlytics and null is returned, so callers must check for null.
	 */
	public static WebServiceQueueItem createRegisterGuestRequest(Context context) {
		WebServiceQueueItem queueItem = new WebServiceQueueItem();
		try {
			queueItem.setRequestType(WebRequestType.REGIESTER_GUEST);
			queueItem.setHttpMethod(HTTP_METHOD.POST);
			
			User defaultUser = ((MyApplication) context.getApplicationContext()).getDefaultUser();
			queueItem.setUserId(defaultUser.getId());
			
			List<NameValuePair> params = UserResponseHandler.createBaseUserRequestParams(defaultUser, context);
			// Appends the default user's account and password to the base profile params before
			// they are form-encoded as UTF-8.
			WebServiceHelper.appendAccountPasswordParams(defaultUser, params, false);
			queueItem.setParams(URLEncodedUtils.format(params, "utf-8"));
			queueItem.setNeverRemoveOnFail(true);
        }
		catch(Exception e) {
			Crashlytics.logException(new Exception("RegisterGuest createRegisterGuestRequest()", e));
			queueItem = null;
		}
		
		return queueItem;
	}
}
