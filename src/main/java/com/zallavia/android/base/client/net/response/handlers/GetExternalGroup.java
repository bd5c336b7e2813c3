/*
 * Saves the schedule groups under "groupItems" from a get-external-group response. When any were
 * saved, it sends the "newexternalgroup" broadcast so listeners can react. The application's
 * session-sync flag is set for the call and cleared in finally.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetExternalGroup extends DefaultResponseHandler {

	public static final String tag = "queueService.GetExternalGroup";

	@Override
	public WebServiceHelper.REQUEST_RESULT handleResponse(
			final WebServiceQueueItem item, final String result,
			final Context context) {
		Mlog.v(tag, this.getClass().getSimpleName()+".handleResponse()");
		WebServiceHelper.REQUEST_RESULT thisResult = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;

		MyApplication myapp = (MyApplication)context.getApplicationContext();
		
		Response response = null;
		try {
			Mlog.v("queueService", item.getRequestType() + " response: "
					+ result);
			
			myapp.setSessionSyncProgressRunning(true);
			
			// response.isOk() is not checked here, so the result is SUCCESS whenever parsing and
			// saving throw nothing. A body that fromJson rejects leaves response null.
			response = Response.fromJson(result);
			
			JSONObject json = new JSONObject(result);
			
			// save all external groups
			JSONArray groups = json.optJSONArray("groupItems");
			List<?> groupItems = JsonHelper.addGroupsFromJsonAndSave(groups, context);
			
			// An absent "groupItems" key is passed on as null, and the broadcast goes out only
			// when the returned list is non-empty.
			if(!groupItems.isEmpty()) {
				Mlog.d(tag, "Sending broadcast message of new external group sync");
				//sending broadcast to notify listeners that external groups were added
				Intent intent = new Intent("newexternalgroup");
				context.sendBroadcast(intent);
			}
			
			thisResult = WebServiceHelper.REQUEST_RESULT.SUCCESS;
		} catch (Exception e) {
			Mlog.e(tag, item.getRequestType() + " handleResponse error", e);
			if (response != null) {
				response.setResultCode(Response.RESULTCODE_ERROR);
			}
		} finally {
			myapp.setSessionSyncProgressRunning(false);
		}

		// Details are attached even on failure, possibly as null, before
		// returnResultCheckAuthError receives the raw result text.
		thisResult.setResponseDetails(response);
		Mlog.v(tag, this.getClass().getSimpleName()+".handleResponse() done: "+thisResult);
		return returnResultCheckAuthError(result, thisResult);
	}
}
