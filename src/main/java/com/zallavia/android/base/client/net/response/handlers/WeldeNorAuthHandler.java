/*
 * Reads an imported-medications response into an ImportMedsResponse. The base code and message are
 * set from Response.fromJson. Only when they are OK, the "medications" array is mapped by Gson
 * into a list of HAjsonObject and the result is SUCCESS. Other cases keep
 * FAILED_INCREMENT_COUNTER, and the result passes through returnResultCheckAuthError.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallavia.android.base.client.net.response.ImportMedsResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.HAjsonObject;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeldeNorAuthHandler extends DefaultResponseHandler {

    public static final String tag = "queueService.WeldeNorAuthHandler";

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
        ImportMedsResponse handlerResponse = new ImportMedsResponse();

        try {
            Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);
            handlerResponse.setDefaults(Response.fromJson(response));

            if (handlerResponse.isOk()) {
                JSONObject resObj = new JSONObject(response);
                // getString on an array gives its JSON text, which is parsed again; a missing key
                // throws and leads to an error code.
                String medications = resObj.getString("medications");
                JSONArray ja = new JSONArray(medications);
                Gson gson = new Gson();
                // The TypeToken keeps the element type, so Gson builds HAjsonObject items and not
                // plain maps.
                Type listType = new TypeToken<ArrayList<HAjsonObject>>() {}.getType();
                handlerResponse.setHaJsonObjectList((ArrayList<HAjsonObject>) gson.fromJson(ja.toString(), listType));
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
        return new ImportMedsResponse();
    }

}
