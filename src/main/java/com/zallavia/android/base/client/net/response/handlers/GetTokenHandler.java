/*
 * Stores a new auth token for the user of the queued request. The generic parsing in
 * DefaultResponseHandler builds the result. Only when those details are OK, the user is loaded by
 * the request's user id, its authToken is set from the response and it is saved. Any failure in
 * that step is logged and the result is returned unchanged.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTokenHandler extends DefaultResponseHandler {

    public static final String tag = "queueService.GetTokenHandler";

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
        // The parent's result decides success; the token step below never changes it.
        REQUEST_RESULT result = super.handleResponse(itemDetails, response, context);

        if (result.getResponseDetails().isOk()) {
            // The user comes from the queue item, not the response, so the token is saved against
            // the user who made the request.
            User user = DatabaseManager.getInstance().getUserById(itemDetails.getUserId());
            if (user != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getString throws when "authToken" is missing, which the JSONException branch
                    // logs, leaving the stored user unchanged.
                    user.setAuthToken(responseJson.getString("authToken"));
                    DatabaseManager.getInstance().updateUser(user);
                } catch (JSONException je) {
                    je.printStackTrace();
                    Mlog.e(tag, itemDetails.getRequestType() + " JSON error", je);
                } catch (Exception e) {
                    e.printStackTrace();
                    Mlog.e(tag, itemDetails.getRequestType() + " handleResponse error", e);
                }
            } else {
                Mlog.e(tag, itemDetails.getRequestType() + " user not found error");
            }
        }

        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        return result;
    }

}
