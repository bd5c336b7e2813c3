/*
 * Base response handler that the other handlers extend. prepareBeforeCall does nothing, and
 * handleResponse maps the common result of Response.fromJson to SUCCESS or
 * FAILED_INCREMENT_COUNTER. Subclasses replace handleResponse with their own parsing but end
 * through the same returnResultCheckAuthError call, and each supplies its own response type from
 * getDefaultResponse.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.client.net.response.WebServiceRequestHandler;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

public class DefaultResponseHandler extends WebServiceRequestHandler {

    public static final String tag = "queueService.DefaultResponseHandler";

    @Override
    public void prepareBeforeCall(WebServiceQueueItem item, Context context) {

    }

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem item, String response, Context context) {
        REQUEST_RESULT result;
        Mlog.v("queueService", item.getRequestType() + " response: " + response);

        // No try block here, so any exception from Response.fromJson is not caught by this method
        // and reaches its caller.
        Response jsonResponse = Response.fromJson(response);
        if (jsonResponse.isOk()) {
            result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
        } else {
            result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
        }

        result.setResponseDetails(jsonResponse);

        // The chosen result is passed through the inherited auth-error check, which may replace it
        // based on the raw response.
        return returnResultCheckAuthError(response, result);
    }

    @Override
    public Response getDefaultResponse() {
        return new Response();
    }
}
