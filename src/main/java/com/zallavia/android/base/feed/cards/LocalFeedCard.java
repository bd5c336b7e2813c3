/*
 * Base for cards created on the device; dismissCard announces removal by registering itself on the
 * event bus, posting a RemoveFeedListCard that carries this card, then unregistering.
 */
package com.zallavia.android.base.feed.cards;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.RemoveFeedListCard;
import com.zallavia.android.base.helpers.Mlog;

import java.io.Serializable;

public abstract class LocalFeedCard implements FeedCard, Serializable{
    private static final String TAG = LocalFeedCard.class.getSimpleName();

    protected void dismissCard(){
        BusProvider.getInstance().register(this);
        Mlog.d(TAG, "dismissCard register");
        BusProvider.getInstance().post(new RemoveFeedListCard(this));
        BusProvider.getInstance().unregister(this);
        Mlog.d(TAG, "dismissCard unregister");
    }
}
