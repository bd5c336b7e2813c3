// Stands in for the app's own backend: the feed (cards, opening the feed, asking to join it).
package com.zallavia.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedService extends ServiceHandler {

    public FeedService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        BackendData.UserRec me = requireUser(call);
        if (p.startsWith("/api/get/feed")) {
            JSONArray cards = new JSONArray();
            long lastOpened = 0;
            for (JSONObject e : data.feedEvents) {
                if (e.optInt("userId") == me.id) {
                    lastOpened = Math.max(lastOpened, e.optLong("time"));
                }
            }
            int unread = 0;
            if (data.feedRequests.contains(me.id)) {
                for (JSONObject card : data.feedCards) {
                    cards.put(card);
                    if (card.optLong("created", 0) > lastOpened) {
                        unread++;
                    }
                }
            }
            return ok().put("data", cards).put("count", unread).put("buttons", new JSONArray());
        } else if (p.startsWith("/feed/v2/api/enter")) {
            data.feedEvents.add(new JSONObject().put("userId", me.id).put("time", System.currentTimeMillis()));
            return ok();
        } else if (p.startsWith("/services/v2/feed/request")) {
            data.feedRequests.add(me.id);
            return ok();
        }
        return error("unknown path " + p);
    }
}
