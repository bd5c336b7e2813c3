/*
 * Builds the feed Gson and uses it to read the feed response into FeedJsonData. That Gson routes
 * every RemoteFeedCard through FeedCardsDeserializer, and cards it could not type are pruned
 * afterwards. Two static tables share the same button type strings as keys. One gives the action
 * class to instantiate for a button, and the other gives the string resource for its label.
 */
package com.zallavia.android.base.feed.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zallavia.android.base.feed.buttons.CallAction;
import com.zallavia.android.base.feed.buttons.EmailAction;
import com.zallavia.android.base.feed.buttons.FeedButtonAction;
import com.zallavia.android.base.feed.buttons.FeedCardButton;
import com.zallavia.android.base.feed.buttons.LaterAction;
import com.zallavia.android.base.feed.buttons.PlayAction;
import com.zallavia.android.base.feed.buttons.ReadAction;
import com.zallavia.android.base.feed.buttons.ShareAction;
import com.zallavia.android.base.feed.buttons.SmsAction;
import com.zallavia.android.base.feed.cards.RemoteFeedCard;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedParser {
    /**
     * Button type to action class; getButtonActionByType creates each class with its no-argument
     * constructor.
     */
    public static final Map<String, Class> BUTTON_TYPES = new HashMap<>();
    /**
     * Button type to string resource id for the label; "later" uses the dismiss-card string.
     */
    public static final Map<String, Integer> BUTTON_NAMES = new HashMap<>();

    static {
        BUTTON_TYPES.put("share", ShareAction.class);
        BUTTON_TYPES.put("read", ReadAction.class);
        BUTTON_TYPES.put("play", PlayAction.class);
        BUTTON_TYPES.put("later", LaterAction.class);
        BUTTON_TYPES.put("call", CallAction.class);
        BUTTON_TYPES.put("sms", SmsAction.class);
        BUTTON_TYPES.put("email", EmailAction.class);
        BUTTON_NAMES.put("share", R.string.btn_share);
        BUTTON_NAMES.put("read", R.string.btn_read);
        BUTTON_NAMES.put("play", R.string.btn_play);
        BUTTON_NAMES.put("later", R.string.button_dismiss_card);
        BUTTON_NAMES.put("call", R.string.button_call);
        BUTTON_NAMES.put("sms", R.string.button_sms);
        BUTTON_NAMES.put("email", R.string.button_email);
    }

    /**
     * Returns null when the text is not valid JSON for FeedJsonData; the JsonParseException is
     * logged. Gson also yields null for null or empty input. Otherwise card entries that came back
     * null are removed in place, so the list holds only typed cards.
     */
    public static FeedJsonData parseFeedJson(String feedJson, Context context) {
        FeedJsonData feedData = null;
        Gson gson = getFeedGson();
        try {
            feedData = gson.fromJson(feedJson, FeedJsonData.class);
            if (feedData != null && feedData.feedCards != null) {
                Iterator<RemoteFeedCard> iterator = feedData.feedCards.iterator();
                while (iterator.hasNext()) {
                    RemoteFeedCard nextCard = iterator.next();
                    if (nextCard == null) {
                        Mlog.w("feed.parser", "removing unknown feed item");
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the list.
                        iterator.remove();
                    }
                }
            }
        } catch (JsonParseException e) {
            Mlog.e("feed.parser", "error parsing feed json", e);
        }

        return feedData;
    }

    public static Gson getFeedGson() {
        // serializeNulls only changes output when this Gson writes JSON; reading is unaffected.
        GsonBuilder builder = new GsonBuilder().serializeNulls();
        builder.registerTypeAdapter(RemoteFeedCard.class, new FeedCardsDeserializer());
        return builder.create();
    }

    public static FeedButtonAction getButtonActionByType(FeedCardButton button) {
        FeedButtonAction action = null;
        try {
            // An unknown type gives a null class, so the resulting NullPointerException is caught
            // below along with instantiation failures, and the method returns null.
            action = (FeedButtonAction)BUTTON_TYPES.get(button.buttonType).newInstance();
        } catch (Exception ie) {
            Mlog.e("feed.parser", "error creating FeedButtonAction", ie);
        }
        return action;
    }
}
