/*
 * Handles the server reply to a group update. A "group not exists" failure, compared ignoring
 * case, is rewritten as ok. It also sends a development analytics event and enqueues a
 * check-missing-items request. The result then passes through returnResultCheckAuthError.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

public class SendUpdateGroup extends DefaultResponseHandler {
	public static final String tag = "queueService.SendUpdateGroup";

	@Override
	public REQUEST_RESULT handleResponse(WebServiceQueueItem queueItem, String responseText, Context context) {
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
		
		REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		Response response = null;
		
		try {
			Mlog.v("queueService", queueItem.getRequestType() + " response: " + responseText);
			response = Response.fromJson(responseText);
			// The update is reported as SUCCESS even though the server has no such group. The
			// missing-items check is enqueued as its own request each time this message arrives.
			if (!response.isOk() && "group not exists".equalsIgnoreCase(response.getResultMessage())) {
				response.setResultCode(Response.RESULTCODE_OK);
				AnalyticsHelper.sendGA("Development", "Sync missing items", "start on SendUpdateGroup");
				WebServiceHelper.createCheckMissingItemsRequest(context).enqueue(context);
			}

			result = (response.isOk() ? REQUEST_RESULT.SUCCESS : result);
		}
		catch(Exception e) {
			Mlog.e(tag, queueItem.getRequestType() + " handleResponse error", e);
			// parsing may have failed before a response was created
			if (response == null) {
				response = getDefaultResponse();
			}
			// result is left at FAILED_INCREMENT_COUNTER, so a parse error never reports success.
			response.setResultCode(Response.RESULTCODE_ERROR);
		}
		
		result.setResponseDetails(response);

		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
		return returnResultCheckAuthError(responseText, result);
	}
}
