/*
 * Turns an autocomplete server reply into an AutoCompleteResponse that holds a medication list.
 * After the common result fields are copied in, an OK reply has its "medsList" array deserialized
 * by Gson and stored on the response, and the result becomes SUCCESS. Any exception leaves
 * FAILED_INCREMENT_COUNTER and marks the details with RESULTCODE_ERROR. A missing "medsList"
 * counts as such an exception, because optJSONArray then returns null and toString is called on
 * it.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallavia.android.base.client.net.response.AutoCompleteResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.PreDefinedMedBase;
import com.zallavia.android.base.dataobjects.PreDefinedMedGeneric;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteHandler extends DefaultResponseHandler {
	
	public static final String tag = "queueService.AutoCompleteHnadler";

	public AutoCompleteHandler() {
	}

	@Override
	public WebServiceHelper.REQUEST_RESULT handleResponse(WebServiceQueueItem requestItem, String response, Context context) {

        Mlog.v(tag, getClass().getSimpleName()+".handleResponse()");
        WebServiceHelper.REQUEST_RESULT result = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;

        AutoCompleteResponse autoCompleteResponse = new AutoCompleteResponse();

        try {
            Mlog.v("queueService", requestItem.getRequestType()+" response: "+response);

            Response tmpResponse = Response.fromJson(response);
            autoCompleteResponse.setDefaults(tmpResponse);

            // A non-OK reply is not treated as an exception: it keeps the copied server result
            // code and the FAILED_INCREMENT_COUNTER result.
            if(autoCompleteResponse.isOk()){


				JSONObject jsonResponse = new JSONObject(response);
				JSONArray jSonMedsList = jsonResponse.optJSONArray("medsList");

				Gson gson = new Gson();

				// The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson
				// creates PreDefinedMedGeneric objects, which are then held through the
				// PreDefinedMedBase element type of medsList.
				Type listType = new TypeToken<List<PreDefinedMedGeneric>>(){}.getType();

				List<PreDefinedMedBase> medsList = gson.fromJson(jSonMedsList.toString(), listType);


                autoCompleteResponse.setMedicationList(medsList);

                result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
            }
        } catch (Exception e) {
            Mlog.e(tag, requestItem.getRequestType()+" handleResponse error", e);
            autoCompleteResponse.setResultCode(Response.RESULTCODE_ERROR);
        }

        // Details are attached whether parsing succeeded or not, so the caller always gets a
        // response object.
        result.setResponseDetails(autoCompleteResponse);

        Mlog.v(tag, getClass().getSimpleName()+".handleResponse() done: "+result);

        return returnResultCheckAuthError(response, result);
	}

    @Override
    public Response getDefaultResponse() {
        return new AutoCompleteResponse();
    }
}
