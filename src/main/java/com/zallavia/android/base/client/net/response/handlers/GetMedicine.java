/*
 * Parses a response that lists medicines into a MedicineResponse. The server's result code and
 * message are copied from the base Response. Then each entry of the optional "Medicine" array goes
 * through JsonHelper.jsonToMedicine. The final result goes through returnResultCheckAuthError with
 * the raw response.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.MedicineResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.client.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMedicine extends DefaultResponseHandler {

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
        MyApplication application = (MyApplication)context.getApplicationContext();
        MedicineResponse handlerResponse = new MedicineResponse();

        try {
            // Copies the server's code and message before the list is read, so they are kept even
            // when the list is empty.
            Response baseResponse = Response.fromJson(response);
            handlerResponse.setResultCode(baseResponse.getResultCode());
            handlerResponse.setResultMessage(baseResponse.getResultMessage());

            JSONObject responseJson = new JSONObject(response);
            Medicine medicine;
            List<Medicine> medicineList = new ArrayList<>();
            // optJSONArray gives null when the key is missing, so a response without "Medicine"
            // yields an empty list, not an exception.
            JSONArray responseArray = responseJson.optJSONArray("Medicine");
            if (responseArray != null && responseArray.length() > 0) {
                for (int i = 0; i < responseArray.length(); i++) {
                    medicine = JsonHelper.jsonToMedicine(responseArray.getJSONObject(i),context);
                    // Entries that jsonToMedicine turns into null are dropped, so the list can be
                    // shorter than the array.
                    if (medicine != null){
                        medicineList.add(medicine);
                    }
                }
            }
            handlerResponse.setMedicineList(medicineList);
            // Reached whenever parsing does not throw, even if the copied result code is not OK;
            // that code is what the details then carry.
            result = REQUEST_RESULT.SUCCESS;
        } catch (Exception e) {
            Mlog.e("queueService.DefaultResponseHandler", itemDetails.getRequestType() + " handleResponse error", e);
            handlerResponse.setResultCode(Response.RESULTCODE_ERROR);
        }

        result.setResponseDetails(handlerResponse);
        Mlog.v("queueService.DefaultResponseHandler", this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        // The raw response is passed as well, so the auth check can look at the server's reply and
        // not only at the result.
        return returnResultCheckAuthError(response, result);
    }

}
