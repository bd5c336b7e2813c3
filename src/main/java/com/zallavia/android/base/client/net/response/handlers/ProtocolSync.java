/*
 * Handles the protocol sync response. The body is first read as a base Response. When it is OK, a
 * Gson set up with a date format, a Date adapter from FullsyncSelf and a ScheduleGroup
 * deserializer maps the whole body onto ProtocolSyncResponse and the result is SUCCESS. A parse
 * failure gives a fresh error response whose message holds the exception text. The result then
 * goes through returnResultCheckAuthError.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallavia.android.base.client.net.response.ProtocolSyncResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.ScheduleGroupDeserializer;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import java.util.Date;

public class ProtocolSync extends DefaultResponseHandler {

    public static final String tag = "queueService.ProtocolSync";

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;

        ProtocolSyncResponse handlerResponse = new ProtocolSyncResponse();
        try {
            Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);
            Response baseResponse = Response.fromJson(response);
            // Only an OK base response is mapped with the custom adapters.
            if (baseResponse.isOk()) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                gsonBuilder.registerTypeAdapter(Date.class, FullsyncSelf.UTC_DATES);
                gsonBuilder.registerTypeAdapter(ScheduleGroup.class, new ScheduleGroupDeserializer());
                Gson gson = gsonBuilder.create();
                // This replaces the object made above, so the whole result, code and message
                // included, comes from the response body.
                handlerResponse = gson.fromJson(response, ProtocolSyncResponse.class);
                result = REQUEST_RESULT.SUCCESS;
            } else {
                // A non-OK base response keeps the failed result, with the server's code and
                // message as details.
                handlerResponse = new Gson().fromJson(response, ProtocolSyncResponse.class);
            }
        } catch (Exception e) {
            Mlog.e(tag, itemDetails.getRequestType() + " handleResponse error", e);
            // A new object is made because the assignment above may have been left part-way, so
            // the error details start empty.
            handlerResponse = new ProtocolSyncResponse();
            handlerResponse.setResultCode(Response.RESULTCODE_ERROR);
            handlerResponse.setResultMessage("json parsing error: "+e.getMessage());
        }

        result.setResponseDetails(handlerResponse);
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        return returnResultCheckAuthError(response, result);
    }

}
