package com.zallavia.android.base.client.adapters;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.net.response.GetFeedResponse;
import com.zallavia.android.base.feed.FeedHelper;
import com.zallavia.android.base.feed.cards.FeedCard;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader for the remote cards, fetched from the server.
 */
public class FeedRemoteCardsLoader extends AsyncTaskLoader<List<FeedCard>> {
	
	public static final String tag = "feed.loader.remote";
	
    List<FeedCard> mFeeditems;
    volatile boolean mLoadFailed;
    
    public FeedRemoteCardsLoader(Context ctx) { 
        super(ctx); 
    } 
    
    @Override 
    public List<FeedCard> loadInBackground() { 
    	List<FeedCard> data = new ArrayList<FeedCard>();
    	Context ctx = getContext();
    	
    	// Blocks on the network, so it must only run off the main thread, as loadInBackground
    	// does.
    	mLoadFailed = !loadRemoteFeedCardsOrFail(data, ctx);
        
        return data;
    }
    
    public static void loadRemoteFeedCarsBlocking(List<FeedCard> data, Context ctx) {
    	loadRemoteFeedCardsOrFail(data, ctx);
    }

    private static boolean loadRemoteFeedCardsOrFail(List<FeedCard> data, Context ctx) {
    	try
		{
    		// With feed requests not allowed, nothing is added and the result is an empty list,
    		// not null.
    		if (FeedHelper.isAllowGetFeedRequests(ctx)) {
    			REQUEST_RESULT result = WebServiceHelper.createGetFeedRequest(ctx).runBlocking(ctx);
    			if (result.getResponseDetails().isOk()) {
    				// An OK response of another type is ignored and yields no cards.
    				if (result.getResponseDetails() instanceof GetFeedResponse) {
    					GetFeedResponse gfResponse = (GetFeedResponse) result.getResponseDetails();
    					if (!gfResponse.parcedCards.isEmpty()) {
    						data.addAll(gfResponse.parcedCards);
    					}
    				}
    			}
    			else {
    				// A failed request (offline, server error) is not cached, so the next start retries.
    				return false;
    			}
    		}
		}
		catch (Exception e) {
			Mlog.e("feed.loader", "error loading/parsing feed", e);
			Crashlytics.logException(new Exception("Error loading remote feed", e));
			return false;
		}
		return true;
	}

    
	@Override
    public void deliverResult(List<FeedCard> data) {
    	// Has the loader been reset?
        if (isReset()) {
            // If so, clean up the delivered result.
            if (data != null) {
                onReleaseResources(data);
            }
        }
        // Save the current results.
        List<FeedCard> oldData = data;
        mFeeditems = mLoadFailed ? null : data;
		
        // If the Loader was started, deliver the result to the client
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }
 
    @Override
    protected void onStartLoading() {
        // The fetched cards are cached; after the first load, restarts reuse them without another
        // network request.
        if (mFeeditems != null) {
            // If we currently have a result available, deliver it immediately
            deliverResult(mFeeditems);
        }
        // And if we don't currently have a result
        if (mFeeditems == null) {
            forceLoad();
        }
    }
    // Handles a request to stop the Loader.
    @Override protected void onStopLoading() {
        cancelLoad();
    }
    // Handles a request to cancel a load.
    @Override
    public void onCanceled(List<FeedCard> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }
 
    /**
     * After a reset the cache is null, so the next start fetches from the server again.
     */
    @Override protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        if (mFeeditems != null) {
            onReleaseResources(mFeeditems);
            mFeeditems = null;
        }
    }

    protected void onReleaseResources(List<FeedCard> data) {}	

}
