/*
 * Base strategy for one kind of queued web service request. prepareBeforeCall runs before the
 * call, the two timeout getters set the connection limits, and consumeResponseStream stores the
 * reply body in responseString. The final handleResponse(item, ctx) then passes that stored body
 * to the subclass's three-argument handleResponse, so the stream must be consumed first.
 * getDefaultResponse supplies a Response for the subclass. returnResultCheckAuthError is a helper
 * that turns a "user not authorize" reply into FAILED_AUTH_ERROR.
 */
package com.zallavia.android.base.client.net.response;

import android.content.Context;

import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public abstract class WebServiceRequestHandler {

    /**
     * Shared between consumeResponseStream and handleResponse; stays null if no stream was read.
     */
    private String responseString;

    /**
     *
     * @param item - queue item
     * @param ctx - context
     */
    public abstract void prepareBeforeCall(WebServiceQueueItem item, Context ctx);
    public abstract REQUEST_RESULT handleResponse(WebServiceQueueItem item, String responseString, Context ctx);
    public abstract Response getDefaultResponse();

    /**
     * @return wait for this number of milliseconds for the socket to be open
     */
    public long getConnectionTimeout() {
        // 15,000 ms = 15 seconds; subclasses can override it.
        return 15000;
    }

    /**
     * @return wait for this number of milliseconds for data
     */
    public long getSoReadTimeout() {
        // 60,000 ms = 1 minute; subclasses can override it.
        return 60000;
    }

    public void consumeResponseStream(InputStream is, Context ctx) {
        try {
            // On IOException the error is only logged and responseString keeps its earlier value,
            // which is null on a fresh handler.
            responseString = StringHelper.readStream(is);
        } catch (IOException e) {
            Mlog.e("queueService", "consumeResponseStream()", e);
        }
    }

    public final REQUEST_RESULT handleResponse(WebServiceQueueItem item, Context ctx) {
        return handleResponse(item, responseString, ctx);
    }

    /**
     * Returns requestResult unchanged unless the JSON's resultMessage equals
     * MESSAGE_USER_NOT_AUTH; unparseable JSON also leaves it unchanged.
     */
    protected REQUEST_RESULT returnResultCheckAuthError(String json, REQUEST_RESULT requestResult) {
        REQUEST_RESULT res = requestResult;
        try {
            JSONObject response = new JSONObject(json);
            String message = response.optString("resultMessage", "");
            if (Response.MESSAGE_USER_NOT_AUTH.equals(message)) {
                Mlog.w("queueService", "AUTH ERROR in response. Will remove from queue and report");
                res = REQUEST_RESULT.FAILED_AUTH_ERROR;

                //fill responseDetails fields for erroring later:
                res.setResponseDetails(requestResult.getResponseDetails());
            }

        } catch (Exception e) {
            Mlog.e("queueService", "checkAuthError() parsing error", e);
        }

        return res;

    }


}
