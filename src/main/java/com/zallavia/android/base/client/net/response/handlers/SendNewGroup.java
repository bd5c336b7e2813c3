/*
 * Handles the server reply to a new-group request. The reply is parsed, and a failure whose
 * message is "group already exists" (any case) is rewritten as ok, so it yields SUCCESS. The
 * result then passes through returnResultCheckAuthError.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

public class SendNewGroup extends DefaultResponseHandler {
	public static final String tag = "queueService.SendNewGroup";

	@Override
	public REQUEST_RESULT handleResponse(WebServiceQueueItem queueItem, String responseText, Context context) {
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
		
		REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		Response response = null;
		
		try {
			Mlog.v("queueService", queueItem.getRequestType() + " response: " + responseText);
			response = Response.fromJson(responseText);
			// A group that already exists on the server counts as created. Any other error message
			// stays FAILED_INCREMENT_COUNTER.
			if (!response.isOk() && "group already exists".equalsIgnoreCase(response.getResultMessage())) {
				response.setResultCode(Response.RESULTCODE_OK);
			}
			result = (response.isOk() ? REQUEST_RESULT.SUCCESS : result);
		}
		catch(Exception e) {
			Mlog.e(tag, queueItem.getRequestType() + " handleResponse error", e);
			// parsing may have failed before a response was created
			if (response == null) {
				response = getDefaultResponse();
			}
			// result itself is left at FAILED_INCREMENT_COUNTER; only the response carries the
			// error code.
			response.setResultCode(Response.RESULTCODE_ERROR);
		}
		
		result.setResponseDetails(response);
		
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
		return returnResultCheckAuthError(responseText, result);
	}
}
