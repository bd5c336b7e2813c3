/*
 * Accepts any response for requests whose reply is not used. No preparation happens before the
 * call. Each response is only logged and becomes SUCCESS with an OK code, whatever its content, so
 * these requests are never reported as failed by this handler.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.client.net.response.WebServiceRequestHandler;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

public class IgnoreAllResponseHandler extends WebServiceRequestHandler {

    public static final String tag = "queueService.IgnoreAllResponseHandler";

    @Override
    public void prepareBeforeCall(WebServiceQueueItem itemDetails, Context context) {
        //do nothing
    }

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);
        // Success does not depend on the body, which is never parsed.
        REQUEST_RESULT result = REQUEST_RESULT.SUCCESS;

        Response handlerResponse = new Response();
        handlerResponse.setResultCode(Response.RESULTCODE_OK);
        result.setResponseDetails(handlerResponse);

        return result;
    }

    @Override
    public Response getDefaultResponse() {
        return new Response();
    }

}
