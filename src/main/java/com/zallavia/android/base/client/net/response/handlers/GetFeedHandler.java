/*
 * Turns a feed web-service response into a GetFeedResponse and rewrites the stored remote feed
 * from it. handleResponse parses the JSON with FeedParser and keeps the raw text, sets an OK code,
 * then calls processFeedData. processFeedData marks unread cards, numbers them in list order and
 * replaces the remote feed rows in the DatabaseManager singleton. A parse failure leaves the
 * result as FAILED_INCREMENT_COUNTER with an error code.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.GetFeedResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.feed.json.FeedJsonData;
import com.zallavia.android.base.feed.json.FeedParser;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import java.util.ArrayList;

public class GetFeedHandler extends DefaultResponseHandler {

    /**
     * Connection timeout in milliseconds, returned by getConnectionTimeout.
     */
    public static final int CONNECTION_TO = 15000; //15 seconds
    public static final String tag = "queueService.AddMedfriendHandler";

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
        GetFeedResponse handlerResponse = new GetFeedResponse();

        try {
            Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);
            // If parsing throws, the catch sets RESULTCODE_ERROR and the result stays
            // FAILED_INCREMENT_COUNTER.
            handlerResponse.feedJsonData = FeedParser.parseFeedJson(response, context);
            handlerResponse.feedJsonStr = response;
            handlerResponse.setResultCode(Response.RESULTCODE_OK);
            result = REQUEST_RESULT.SUCCESS;

            // Runs after the OK code and SUCCESS are set, so it only handles data that parsed.
            processFeedData(handlerResponse);

        } catch (Exception e) {
            Mlog.e(tag, itemDetails.getRequestType() + " handleResponse error", e);
            handlerResponse.setResultCode(Response.RESULTCODE_ERROR);
        }

        result.setResponseDetails(handlerResponse);
        Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
        return result;
    }

    /**
     * Fills parcedCards in server order and changes each card before it is written, so the stored
     * rows carry the unread flag and sort index set here.
     */
    private void processFeedData(GetFeedResponse handlerResponse) {
        FeedJsonData jsonData = handlerResponse.feedJsonData;

        handlerResponse.parcedCards =  new ArrayList<>();
        // True only for a non-null, non-empty card list, so an empty or missing list leaves the
        // stored remote feed untouched.
        boolean isCurrentlyFeedPopulated = handlerResponse.feedJsonData != null && jsonData != null && jsonData.feedCards != null && !jsonData.feedCards.isEmpty();

        if (jsonData != null && jsonData.feedCards != null) {
            Mlog.d(tag, "got feed cards: " + jsonData.feedCards.size());
            int unreadCount = jsonData.unreadCount;
            int index = 0;
            for (RemoteFeedCard card : jsonData.feedCards) {
                handlerResponse.parcedCards.add(card);

                // The first unreadCount cards are marked unread; for example, with unreadCount 2
                // and five cards, cards 0 and 1 are unread and the sort indexes run 0 to 4.
                if (unreadCount > 0){
                    card.setUnread(true);
                    unreadCount --;
                }
                card.setSortIndex(index++);

            }

            if (isCurrentlyFeedPopulated) {
                Mlog.d(tag, "replacing remote feed contents");
                // All remote rows are deleted first, so cards missing from this response do not
                // stay in the database.
                DatabaseManager.getInstance().deleteAllRemoteFeedDbItems();

                for (RemoteFeedCard card : jsonData.feedCards) {
                    // Converted after the loop above, so each row holds that card's unread flag
                    // and sort index.
                    FeedDbItem feedDbItem = card.toDbItem();
                    DatabaseManager.getInstance().replaceFeedDbItem(feedDbItem);
                }
            }
        }
    }

    @Override
    public long getConnectionTimeout() {
        return CONNECTION_TO;
    }

    @Override
    public Response getDefaultResponse() {
        return new GetFeedResponse();
    }

}
