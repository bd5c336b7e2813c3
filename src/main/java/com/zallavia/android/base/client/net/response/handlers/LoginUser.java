/*
 * Handles the login call and builds a LoginResponse holding the signed-in user. The request is
 * sent without the usual auth parameters and with longer timeouts. On an OK response with a "user"
 * object, the user is built by JsonHelper, marked as default and handed to UninstallIoWrapper by
 * its server id. Only that path gives SUCCESS.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.LoginResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import org.json.JSONObject;

public class LoginUser extends DefaultResponseHandler {

    /**
     * Socket read timeout in milliseconds, returned by getSoReadTimeout.
     */
    public static final int SOCKET_READ_TO = 30000; // 30 seconds
    /**
     * Connection timeout in milliseconds, returned by getConnectionTimeout.
     */
    public static final int CONNECTION_TO = 40000; // 40 seconds
    public static final String tag = "queueService.LoginUser";

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
        LoginResponse handlerResponse = new LoginResponse();

        try {
            // Sets the code and message first, so isOk below reflects the server's answer.
            handlerResponse.setDefaults(Response.fromJson(response));
            Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);

            if (handlerResponse.isOk()) {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject userObj = jsonObject.optJSONObject("user");
                // An OK response without "user" keeps FAILED_INCREMENT_COUNTER while the details
                // still hold an OK code.
                if (userObj != null) {
                    User user = JsonHelper.jsonToUser(userObj, context);
                    user.setDefaultUser(true);
                    handlerResponse.setUser(user);
                    // Runs only after the user is built, so the server id passed here belongs to
                    // the user set on the response.
                    new UninstallIoWrapper(context).initUserName(user.getServerId());
                    result = REQUEST_RESULT.SUCCESS;
                }
            }

        } catch (Exception e) {
            Mlog.e(tag, itemDetails.getRequestType() + " handleResponse error", e);
            handlerResponse.setResultCode(Response.RESULTCODE_ERROR);
        }

        result.setResponseDetails(handlerResponse);
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        return result;
    }

    @Override
    public void prepareBeforeCall(WebServiceQueueItem itemDetails, Context context) {
        super.prepareBeforeCall(itemDetails, context);
        // Set after the parent's preparation, so login is sent without the auth parameters other
        // requests get.
        itemDetails.setSkipAddingAuthParams();

    }

    @Override
    public long getConnectionTimeout() {
        return CONNECTION_TO;
    }

    @Override
    public long getSoReadTimeout() {
        return SOCKET_READ_TO;
    }

    @Override
    public Response getDefaultResponse() {
        return new LoginResponse();
    }

}
