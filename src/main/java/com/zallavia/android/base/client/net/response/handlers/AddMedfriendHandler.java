/*
 * Parses the server reply to an add-medfriend request into an AddMedfriendResponse. The result
 * starts as FAILED_INCREMENT_COUNTER and becomes SUCCESS only when two things hold: the common
 * result fields copied from Response.fromJson report OK, and the JSON carries a non-empty
 * "inviteCode". Any exception while parsing marks the details as an error. The outcome is then
 * attached to the REQUEST_RESULT and passed through the inherited auth-error check before it is
 * returned.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.zallavia.android.base.client.net.response.AddMedfriendResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;

import org.json.JSONObject;

public class AddMedfriendHandler extends DefaultResponseHandler {

    public static final String tag = "queueService.AddMedfriendHandler";
    /**
     * Value this handler reports from getConnectionTimeout.
     */
    public static final int CONNECTION_TO = 40000;

    @Override
    public WebServiceHelper.REQUEST_RESULT handleResponse(WebServiceQueueItem requestItem, String response, Context context) {

        Mlog.v(tag, getClass().getSimpleName() + ".handleResponse()");

        WebServiceHelper.REQUEST_RESULT result = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;


        AddMedfriendResponse addMedfriendResponse = new AddMedfriendResponse();
        try {

            final Response tmpResponse = Response.fromJson(response);

            addMedfriendResponse.setDefaults(tmpResponse);


            Mlog.v("queueService", requestItem.getRequestType() + " response: " + response);

            if (addMedfriendResponse.isOk()) {
                // optString with a null fallback yields null when the key is absent, and
                // TextUtils.isEmpty treats null and "" alike. An OK reply without a code is
                // therefore rewritten as an error while the result stays FAILED_INCREMENT_COUNTER.
                String inviteCode = new JSONObject(response).optString("inviteCode", null);

                if (!TextUtils.isEmpty(inviteCode)) {
                    addMedfriendResponse.inviteCode = inviteCode;
                    result = WebServiceHelper.REQUEST_RESULT.SUCCESS;

                } else {
                    addMedfriendResponse.setResultCode(Response.RESULTCODE_ERROR);
                    addMedfriendResponse.setResultMessage("invite code is null");
                }
            }

        } catch (Exception e) {
            Mlog.e(tag, requestItem.getRequestType() + " handleResponse error", e);
            addMedfriendResponse.setResultCode(Response.RESULTCODE_ERROR);
        }


        // The details are attached on both the success and the failure path, so the caller always
        // sees the final result code and message.
        result.setResponseDetails(addMedfriendResponse);

        Mlog.v(tag, getClass().getSimpleName() + ".handleResponse() done: " + result);

        return returnResultCheckAuthError(response, result);
    }

    @Override
    public long getConnectionTimeout() {
        return CONNECTION_TO;
    }

    @Override
    public Response getDefaultResponse() {
        return new AddMedfriendResponse();
    }
}
