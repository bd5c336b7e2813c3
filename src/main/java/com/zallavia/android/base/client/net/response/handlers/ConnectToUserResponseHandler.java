/*
 * Handles the reply to a connect-by-invite-code request and reports the outcome as a
 * ConnectedToUserEvent on the event bus. The pending invite code is first read from preferences
 * into the pendingCode field, because saveMedFriend stores it on the connected user. An OK reply
 * sets a trial or humira flag from "user_type". For a medfriend it instead stores the user, shows
 * a notification and triggers a full sync. Recognised rejection messages are returned as SUCCESS
 * with an event error code, while other failures keep FAILED_INCREMENT_COUNTER. The static
 * addPendingUserRequest queues such a connect request from the saved code.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;
import com.zallavia.android.base.client.net.response.ConnectToUserResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.User.RELATION_TYPE;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ConnectedToUserEvent;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.NotificationHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import org.json.JSONObject;

public class ConnectToUserResponseHandler extends DefaultResponseHandler {
	
	public static final String tag = "queueService.ConnectToUserResponseHandler";
	/**
	 * Values compared against the "user_type" field of an OK reply. Any other value changes
	 * nothing beyond marking the event successful.
	 */
	public static final String USER_TYPE_TRIAL = "trial_user";
	public static final String USER_TYPE_HUMIRA = "humira_user";
	public static final String USER_TYPE_MEDFRIEND = "medfriend";

	public ConnectToUserResponseHandler() {
	}

	@Override
	public WebServiceHelper.REQUEST_RESULT handleResponse(WebServiceQueueItem requestItem, String response, Context context) {

        Mlog.v(tag, getClass().getSimpleName()+".handleResponse()");

        WebServiceHelper.REQUEST_RESULT result = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
        ConnectedToUserEvent event = new ConnectedToUserEvent();
        // The handler stays registered on the bus only for this call and is unregistered right
        // after the event is posted below.
        BusProvider.getInstance().register(this);

        // Stored in a field because saveMedFriend, reached further down this call, writes it onto
        // the user.
        pendingCode=Config.loadStringPref("pending_invite_code", context);

        ConnectToUserResponse connectToUserResponse = new ConnectToUserResponse();


        try {
        	
        	final Response tmpResponse = Response.fromJson(response);

			connectToUserResponse.setDefaults(tmpResponse);
			
			Mlog.v("queueService", requestItem.getRequestType()+" response: "+response);

			Log.i("install", "ConnectToUserResponseHandler");
			Log.i("install", "result code: "+tmpResponse.getResultCode());
			Log.i("install", "result message: "+tmpResponse.getResultMessage());
			// the invite code itself is not written to the log
			Log.i("install", "pendingCode: "+(TextUtils.isEmpty(pendingCode) ? "none" : "set"));

            if(connectToUserResponse.isOk()){
            	result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
            	event.successs = true;
                JSONObject jsonResponse = new JSONObject(response);
                
                // getString throws when "user_type" is absent. Because result is already SUCCESS
                // at that point, the catch block marks the event and details as failed, but
                // SUCCESS is still returned.
                String userType = jsonResponse.getString("user_type");
                if(USER_TYPE_TRIAL.equals(userType)){
                    Config.saveBooleanPref("PREF_KEY_TRIAL_USER_FLAG", true, context);
                	Mlog.i("queueService", "User marked as 'trial'");
                } else if(USER_TYPE_HUMIRA.equals(userType)){
                    Config.saveBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", true, context);
                	Mlog.i("queueService", "User marked as 'humira'");
                } else if(USER_TYPE_MEDFRIEND.equals(userType)){
                	
                	JSONObject jsonUser = jsonResponse.optJSONObject("user");
        			User user = JsonHelper.jsonToUser(jsonUser, context);

    				user.setDefaultUser(false);
    				user.setRelationType(RELATION_TYPE.MED_FRIEND);
    				// event.user is the existing database row when the server id is already known,
    				// otherwise the user built from the JSON.
    				event.user = saveMedFriend(user, context);

                }
                
            	
            } else {
            	// Matching uses the exact server message strings. For example, "code already used"
            	// gives SUCCESS with errorCode 3, and any unlisted message gives errorCode 1 while
            	// the result stays FAILED_INCREMENT_COUNTER.
            	if("code not found".equals(connectToUserResponse.getResultMessage()))
            	{
            		result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
            		event.errorCode = 2;
            	}
            	else if("code already used".equals(connectToUserResponse.getResultMessage()))
            	{
            		result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
            		event.errorCode = 3;
            	}
            	else if("you're trying to connect to yourself".equals(connectToUserResponse.getResultMessage()))
            	{
            		result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
            		event.errorCode = 4;
            	}
            	else
            	{
            		event.errorCode = 1;
            	}
            	event.successs = false;
            	// Set to false for every non-OK reply; the failure is carried by event.errorCode
            	// instead.
            	connectToUserResponse.showConnectionError = false;
            }

            // The saved code is removed only once a reply has been handled without an exception.
            // If parsing throws earlier, the preference survives, so addPendingUserRequest can
            // queue the request again.
            if(!TextUtils.isEmpty(pendingCode))
            {
                Config.deletePref("pending_invite_code", context);
            }
        }
        catch (Exception e) {
            Mlog.e(tag, requestItem.getRequestType() + " handleResponse error", e);
            connectToUserResponse.setResultCode(Response.RESULTCODE_ERROR);
            event.successs = false;
        }


        result.setResponseDetails(connectToUserResponse);
        // The event is posted on both paths, with successs and errorCode describing the outcome.
        GeneralHelper.postOnEventBus(event);
        BusProvider.getInstance().unregister(this);

        Mlog.v(tag, getClass().getSimpleName()+".handleResponse() done: "+result);

        return returnResultCheckAuthError(response, result);
	}

    @Override
    public Response getDefaultResponse() {
        return new ConnectToUserResponse();
    }

	/**
	 * Set at the start of each handleResponse call from the "pending_invite_code" preference.
	 */
	private String pendingCode;
	
	/**
	 * Looks the user up by server id. A new user is inserted; an existing row is updated with the
	 * same inactive-default, active, MED_FRIEND and invite-code values, and that row object is
	 * returned. Database errors are only logged, so the dialog flag, notification and full sync
	 * below still run.
	 */
	private User saveMedFriend(User user, Context context) {
		
		user.setRelationType(RELATION_TYPE.MED_FRIEND);
		user.setDefaultUser(false);
		user.setActive(true);
		user.setRelationType(RELATION_TYPE.MED_FRIEND);
		user.setInviteCode(pendingCode);

		try {
			// check if user is already in DB
			User existingUser = DatabaseManager.getInstance().getUserByServerId(user.getServerId());
			if (existingUser == null) { 
			// user not in DB. Insert it
				DatabaseManager.getInstance().addUserOrUpdateById(user);
			} else {
			// user already in DB. update it
				existingUser.setDefaultUser(false);
				existingUser.setActive(true);
				existingUser.setRelationType(RELATION_TYPE.MED_FRIEND);
				existingUser.setInviteCode(pendingCode);
				DatabaseManager.getInstance().updateUser(existingUser);
				user = existingUser;
			}
		} catch (Exception e) {
			Mlog.e(tag, e.getMessage());
		}

		// Flags a connected dialog to be shown for this user, using the key
		// ConnectedToUserDialog.mfToString builds from the server id.
		Config.setShowHorrayDialogForUser(ConnectedToUserDialog.mfToString(user.getServerId(), false), context);
		
		showConnectedToUserNotifictaiont(user, context);
    	
    	//trigger full sync
    	GeneralHelper.triggerFullsyncNotself(context);
    	
    	return user;

	}
    
    private void showConnectedToUserNotifictaiont(User user, Context context){
    	String ticker = context.getString(R.string.message_connected, user.getName());
    	// The cast requires getAvatar to return a BitmapDrawable or null. A null avatar means the
    	// notification is shown without a large icon.
    	BitmapDrawable drawableAva = (BitmapDrawable)UIHelper.getAvatar(user, context);
    	Bitmap avaBitmap = drawableAva != null ? drawableAva.getBitmap() : null;
    	
    	Intent goToDashboard = new Intent(context, MainActivity.class);
    	goToDashboard.putExtra("stop_service_from_notification", true);
    	goToDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	
    	// The fixed request code together with FLAG_UPDATE_CURRENT makes repeated notifications
    	// reuse one PendingIntent and replace its extras.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, goToDashboard,PendingIntent.FLAG_UPDATE_CURRENT);
		
    	NotificationHelper.showNotification("", ticker, 7, R.drawable.ic_stat_icon_status_bar2, avaBitmap, null, context, pendingIntent, false, 0);
    }

    /**
     * Queues a connect request only when four conditions hold: an invite code is saved,
     * registration is not needed, no CONNECT_TO_USER item is already queued, and a default user
     * exists. The queue check keeps repeated calls from adding duplicate requests.
     */
    public static void addPendingUserRequest(Context context){

        String code = Config.loadStringPref("pending_invite_code", context);
        boolean isRegister = true;
        if(AuthHelper.isNeedToRegister(context)){
            isRegister = false;
        }
        boolean exists = DatabaseManager.getInstance().checkWsQueueItemExists(WebRequestType.CONNECT_TO_USER);

        Log.i("install", "addPendingUserRequest");
        // the invite code itself is not written to the log
        Log.i("install", "pendingCode: "+(TextUtils.isEmpty(code) ? "none" : "set"));
        Log.i("install", "isRegistered: "+isRegister);
        Log.i("install", "exists: "+exists);

        User defaultUser = ((MyApplication)context.getApplicationContext()).getDefaultUser();

        if(!TextUtils.isEmpty(code) && isRegister && !exists && defaultUser != null)
        {
            WebServiceHelper.createConnectToUserRequest(code, context).enqueueAndRun(context);
        }

    }
}
