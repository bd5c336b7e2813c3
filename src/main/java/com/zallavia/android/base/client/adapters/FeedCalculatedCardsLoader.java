package com.zallavia.android.base.client.adapters;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.feed.cards.ConnectGoogleFitCard;
import com.zallavia.android.base.feed.cards.FeedCard;
import com.zallavia.android.base.feed.cards.MissedItemsCard;
import com.zallavia.android.base.feed.cards.ReminderCard;
import com.zallavia.android.base.feed.cards.VitalsWelcomeCard;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.client.MyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Loader for the local cards like reminders or missed items.
 * Loads cards from different sources: 1) session reminders 2) missed doses
 */
public class FeedCalculatedCardsLoader extends AsyncTaskLoader<List<FeedCard>> {
	
	public static final String tag = "feed.loader.calculated";
	
    private List<FeedCard> cardsList;   
    
    public FeedCalculatedCardsLoader(Context context) { 
        super(context); 
        Mlog.v(tag, "constructor()");
    } 
    
    
    @Override 
    public List<FeedCard> loadInBackground() {
    	Mlog.v(tag, "loadInBackground"); 
    	
    	List<FeedCard> data = new ArrayList<FeedCard>();
    	Context ctx = getContext();
    	
        loadCalculateFeedCards(data, ctx);
        
        return data;
    }    
    
    /**
     * Appends to the caller's list rather than returning a new one, so it can also be used outside
     * the loader to merge with other card sources.
     */
    public static void loadCalculateFeedCards(List<FeedCard> data, Context ctx) { 
    	calculateLocalCards(data, ctx);
    }
    
    /**
     * The card is added while the clicked preference is false; an unset preference is read as not
     * clicked, so the card shows by default.
     */
    public static void addVitalsFirstTimeCard(List<FeedCard> data, Context ctx) {
    	// "Vitals first time card" is shown until the user clicks it
    	boolean vitalsFirstTimeCardClicked = Config.loadBooleanPref("PREF_KEY_FEED_VITALS_FIRST_CARD_CLICKED", ctx);
    	if (!vitalsFirstTimeCardClicked) {
    		// show the card
    		VitalsWelcomeCard c = new VitalsWelcomeCard();
    		if (!Config.loadBooleanPref("is_feed_opened_once", ctx)) {
				// the Feed was not opened yet
    			c.setUnread(true);
			}
    		data.add(c);
    	}
    }

    
	@Deprecated
	public static void addConnectToGoogleFitCard(List<FeedCard> data, Context ctx) {
		// "Connect Google Fit" card
		// this card is shown only if Google Fit is NOT in use AND not closed by user
		
		boolean fitCardDismissed = Config.loadBooleanPref("PREF_KEY_GOOGLE_FIT_FEED_CARD_DISMISSED", ctx);
		boolean isUseGoogleFitPrefKeySet = Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", ctx);
		if (!fitCardDismissed && !isUseGoogleFitPrefKeySet) {
    		// card not dismissed and Google Fit not in use
			ConnectGoogleFitCard c = new ConnectGoogleFitCard();
			
			if (!Config.loadBooleanPref("is_feed_opened_once", ctx)) {
				// the Feed was not opened yet
    			c.setUnread(true);
			}
    		
    		data.add(c);
    	}
	}
    
    // The calculated cards are the cards that are created live from current data in database
    // They are not created from remote feed or saved in db as other cards
    // These calculated type of cards are:
    // 1) Reminder - a card per active reminder
    // 2) Missed items - one card for the missed items
    public static void calculateLocalCards(List<FeedCard> data, Context ctx) {
    	// This list is never filled, so the addAll below appends nothing; all cards go straight
    	// into data.
    	List<FeedCard> cards = new ArrayList<FeedCard>();
    	// One exception ends both steps. If reminders fail, missed items are not computed either,
    	// and any cards already added stay in data.
    	try {
    		// in this order: reminders, missed items
			calculateReminderCards(data, ctx);
			calculateMissedItems(data, ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	data.addAll(cards);
    }
    
    /* Feed cards related */
    
    
    public static void calculateReminderCards(List<FeedCard> data, Context ctx) {
    	// a 'Reminder' card for every reminder item of the current session
    	MyApplication app = (MyApplication) ctx.getApplicationContext();
    	
    	// The getter is called twice. A null from the first call is caught by the check only if
    	// the second call also returns null.
    	List<Integer> items = app.getSessionReminderItemIds();
    	if (app.getSessionReminderItemIds() != null) {
			for (Integer id : items) {
				data.add(new ReminderCard(id));
			}
		}
    	
    }
    
    public static void calculateMissedItems(List<FeedCard> data, Context ctx) {
		// The window starts at the day's start hour as set by GeneralHelper and ends now, so
		// future doses are never counted as missed.
		Calendar start = Calendar.getInstance();
		GeneralHelper.setStartDateHours(start, ctx);
		Calendar end = Calendar.getInstance(Locale.UK);


		// Pending and snoozed doses whose time already falls inside the window are counted as
		// missed too.
		Set<String> missedStatuses = new HashSet<String>();
		missedStatuses.add("pending");
		missedStatuses.add("snooze");
		missedStatuses.add("missed");
		// skipped are excluded

		User defaultUser = ((MyApplication) ctx.getApplicationContext()).getDefaultUser();
		// May be null when the session has no reminders; it is checked before use below.
		List<Integer> sessionReminderItemIds = ((MyApplication) ctx.getApplicationContext()).getSessionReminderItemIds();

		List<ScheduleItem> items = DatabaseManager.getInstance().getDailyListWidgetItems(start.getTime(), end.getTime());
		if (items != null) {
			FeedCard card;
			Set<Integer> idsToExclude = new HashSet<Integer>();
			List<ScheduleItem> filteredItems = new ArrayList<ScheduleItem>();

			if (sessionReminderItemIds != null && !sessionReminderItemIds.isEmpty()) {
				// show only missed items that are not relevant to reminders in current session
				idsToExclude.addAll(sessionReminderItemIds);
			}

			// only not reminder missed items allowed
			for (ScheduleItem si : items) {
				try {
					if (missedStatuses.contains(si.getStatus())) {
						// The item is reloaded to get its group; the user and active checks need
						// data the widget query may not fill.
						si = DatabaseManager.getInstance().getScheduleData(si);
						ScheduleGroup sg = si.getGroup();
						// A null email on the default user throws here. It is caught per item, so
						// only that item is skipped.
						if (defaultUser.getEmail().equals(sg.getUser().getEmail()) && sg.isActive()) {
							// only active of the default user
							if (!idsToExclude.contains(si.getId())) {
								filteredItems.add(si);
							}
						}
					}
				} catch (Exception e) {
					// A failure on one item is logged and the loop goes on, so one bad row cannot
					// hide the whole missed card.
					Mlog.e(tag, "error loading missed card item: " + si.getId(), e);
					Crashlytics.logException(e);
				}
			}

			// At most one card is added, however many items are missed; with none, no card is
			// added at all.
			if (!filteredItems.isEmpty()) {
				// ONE MissedItemCard for all missed individual items
				card = new MissedItemsCard(defaultUser, filteredItems);
				card.setUnread(false);
				data.add(card);
			}
		}


		Mlog.v(tag, "loaded: " + data.size());
    }

    
    // Called when there is new data to deliver to the client. The
    // super class will take care of delivering it; the implementation
    // here just adds a little more logic.
    @Override
    public void deliverResult(List<FeedCard> listOfData) {
    	// listOfData is dereferenced here before the null check below, so a null result would
    	// throw at this log line.
    	Mlog.v(tag, "deliverResult: " + listOfData.size()); 
    	
    	// The Loader has been reset; invalidate the data.
        if (isReset()) {
        	if (listOfData != null) {
                onReleaseResources(listOfData);
            }
        }
        
    	List<FeedCard> oldData = listOfData;
        cardsList = listOfData;
        
        if (isStarted()) {
        	  // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
        	super.deliverResult(listOfData);
        }
        
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }
 
    
    /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
    	Mlog.v(tag, "onStartLoading");
    	
        // A cached result is delivered again on restart, and no reload is forced. Fresh data needs
        // a reset or onContentChanged.
        if (cardsList != null) {
            // If we currently have a result available, deliver it immediately.
            deliverResult(cardsList);
        }
        
        if (cardsList == null) {
        	// No result yet, start loading
            forceLoad();
        }
    }
    
    
    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
    	Mlog.v(tag, "onStopLoading");
    	
    	// Attempt to cancel the current load task if possible.
    	cancelLoad();
    }
    
    
    // Handles a request to cancel a load.
    @Override
    public void onCanceled(List<FeedCard> listOfData) {
    	Mlog.v(tag, "onCanceled");
    	
        super.onCanceled(listOfData);
        
        // At this point we can release the resources associated with 'data'
        // if needed.
        onReleaseResources(listOfData);
    }
    
 
    // Handles a request to completely reset the Loader.
    @Override
    protected void onReset() {
    	// The base reset runs first; stopping then cancels any load still in flight, so it cannot
    	// deliver after the cache is cleared.
    	super.onReset();
    	
    	Mlog.v(tag, "onReset");
    	
    	// Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mData'
        // if needed.
        if (cardsList != null) {
            onReleaseResources(cardsList);
            cardsList = null;
        }
    }
    
    
    // Helper method to take care of releasing resources associated with an
    // actively loaded data set.
    protected void onReleaseResources(List<FeedCard> listOfData) {
        // For a simple List<> there is nothing to do.
    }

}
