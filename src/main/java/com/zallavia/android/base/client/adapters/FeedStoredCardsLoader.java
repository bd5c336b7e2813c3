package com.zallavia.android.base.client.adapters;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.feed.cards.FeedCard;
import com.zallavia.android.base.feed.cards.VitalLevelsCard;
import com.zallavia.android.base.helpers.Mlog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loader for the cards stored in db.
 */
public class FeedStoredCardsLoader extends AsyncTaskLoader<List<FeedCard>> {
	
	public static final String tag = "feed.loader.db";
	
    List<FeedCard> mFeeditems; 
    
    public FeedStoredCardsLoader(Context ctx) { 
        super(ctx); 
    } 
    
    @Override 
    public List<FeedCard> loadInBackground() { 
    	List<FeedCard> data = new ArrayList<FeedCard>();
    	Context ctx = getContext();
        
        loadAllCardsFromDb(data, ctx);
        return data;
    } 
    
    /**
     * Reads all stored items, converts them to cards, and removes vital levels cards from storage
     * while it reads.
     */
    public static void loadAllCardsFromDb(List<FeedCard> data, Context ctx) {
		FeedCard card = null;	
		FeedDbItem feedDbItem;
		Mlog.v(tag, "loading ALL cards from DB");
		// Deleting here while iterating is fine, since the iterator walks the list already
		// returned, not the table.
		List<FeedDbItem> all = DatabaseManager.getInstance().getAllFeedDbItems();
    	for (Iterator<FeedDbItem> iterator = all.iterator(); iterator.hasNext();) {
			feedDbItem = iterator.next();
			
			// VitalLevelsCards are deleted from DB without loading 
			card = feedDbItem.toFeedCard();
			// The type is checked before the null check; a null from toFeedCard is not an
			// instance, so it falls through and is skipped.
			if (card instanceof VitalLevelsCard) {
				DatabaseManager.getInstance().deleteFeedDbItem(feedDbItem);
				continue;
			}
			
			if (card != null) {
				data.add(card);
			}
		}
    	
    	addPermanentCardsIfMissing(data, ctx);
    	
		// This logs the number of stored rows, including deleted and unconvertible ones, not the
		// number of cards added.
		Mlog.v(tag, "loaded feed cards from db: " + all.size());
    }
    
    /**
     * Does nothing for now, so no extra cards are added after the stored ones.
     */
    public static void addPermanentCardsIfMissing(List<FeedCard> data, Context ctx) {
    }


    @Override
    public void deliverResult(List<FeedCard> data) {
    	if (isReset()) {
            // The Loader has been reset; invalidate the data.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }
        // save the current results before they can get reset.
        List<FeedCard> oldData = mFeeditems;
        mFeeditems = data;
		
        if (isStarted()) {
            // deliver the result only while the Loader is started
            super.deliverResult(data);
        }
        if (oldData != null && oldData != data) {
            onReleaseResources(oldData);
        }
    }
 
    @Override
    protected void onStartLoading() {
        // A cached result is delivered on restart without touching the database again.
        if (mFeeditems != null) {
            // If we currently have a result available, deliver it immediately
            deliverResult(mFeeditems);
        }
        // And if we don't currently have a result, do a load
        if (mFeeditems == null) {
            forceLoad();
        }
    }
    // Handles a request to stop the Loader.
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    // Handles a request to cancel a load.
    @Override
    public void onCanceled(List<FeedCard> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }
 
    @Override protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // if there's an existing result, make sure it's invalidated.
        if (mFeeditems != null) {
            onReleaseResources(mFeeditems);
            mFeeditems = null;
        }
    }

    protected void onReleaseResources(List<FeedCard> data) {
    }	

}
