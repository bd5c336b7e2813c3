/*
 * Turns one feed card JSON object into the concrete card class chosen by its "template" string
 * through FeedCardType. It returns null when the template is absent or unknown, and FeedParser
 * later drops those nulls from the card list.
 */
package com.zallavia.android.base.feed.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallavia.android.base.feed.cards.FeedCardType;
import com.zallavia.android.base.feed.cards.RemoteFeedCard;

import java.lang.reflect.Type;

public class FeedCardsDeserializer implements JsonDeserializer<RemoteFeedCard> {

    @Override
    public RemoteFeedCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        RemoteFeedCard card = null;
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement typeElement = jsonObject.get("template");
        if (typeElement != null) {
            Class cardClass = FeedCardType.getCardClassByTemplate(typeElement.getAsString());
            if (cardClass != null) {
                // Hands the same JSON back to Gson with the concrete class, so that class's own
                // fields are filled from it.
                card = context.deserialize(json, cardClass);
            }
        }

        return card;
    }
}
