/*
 * Reads a drug-price response into a GoodRxResponse. Base code and message are set from
 * Response.fromJson. A true "success" flag then forces the code to OK. Only an OK response has its
 * "data" object mapped by Gson into a GoodRxJsonObject and yields SUCCESS. Everything else stays
 * FAILED_INCREMENT_COUNTER and passes through returnResultCheckAuthError.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.zallavia.android.base.client.net.response.GoodRxResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.GoodRxTask.GoodRxJsonObject;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import org.json.JSONObject;

public class GoodRxHandler extends DefaultResponseHandler {

    public static final String tag = "queueService.GoodRxHandler";

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;

        GoodRxResponse handlerResponse = new GoodRxResponse();

        try {
            Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);
            handlerResponse.setDefaults(Response.fromJson(response));

            JSONObject jo = new JSONObject(response);
            // getBoolean throws when "success" is missing or not a boolean, so such a response
            // lands in the catch with an error code.
            boolean isSuccess = jo.getBoolean("success");
            // A false flag keeps whatever code the base response gave, so a base OK code can still
            // pass the check below.
            if(isSuccess){
                handlerResponse.setResultCode(Response.RESULTCODE_OK);
            }

            if(handlerResponse.isOk()) {
                // "data" is read as a string and parsed again; a nested object's string form is
                // its JSON text, and a missing key throws.
                JSONObject data = new JSONObject(jo.getString(("data")));
                // Gson maps fields by name onto GoodRxJsonObject, and fields it does not know are
                // left out.
                GoodRxJsonObject goodRxJsonObject = (new Gson()).fromJson(data.toString(), GoodRxJsonObject.class);
                handlerResponse.setGoodRxJsonObject(goodRxJsonObject);
                result = REQUEST_RESULT.SUCCESS;
            }

        } catch (Exception e) {
            Mlog.e(tag, itemDetails.getRequestType() + " handleResponse error", e);
            handlerResponse.setResultCode(Response.RESULTCODE_ERROR);
        }

        result.setResponseDetails(handlerResponse);
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        return returnResultCheckAuthError(response, result);
    }

    @Override
    public Response getDefaultResponse() {
        return new GoodRxResponse();
    }

}
