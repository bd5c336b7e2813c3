// Stands in for the FAQ service (GET /api/?type=android): the questions and answers for a
// platform, as a JSON array of {title, content, permalink}.
package com.zallavia.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FaqService extends ServiceHandler {

    /** the entries, each with title, content (HTML) and permalink, and the platforms it is for */
    public final List<JSONObject> entries = new ArrayList<JSONObject>();

    public FaqService(BackendData data) {
        super(data);
        add("How do I add a medication?", "Tap the <b>+</b> button on the pill box and follow the steps.", "add-medication", "android,ios");
        add("Why did I not get a reminder?", "Check that notifications are allowed and that weekend mode is off.", "missed-reminder", "android");
        add("How do I connect a med friend?", "Open the menu, choose <i>Med friends</i> and send an invite code.", "med-friend", "android,ios");
    }

    public void add(String title, String content, String permalink, String platforms) {
        try {
            entries.add(new JSONObject().put("title", title).put("content", content)
                    .put("permalink", "https://faq.example/" + permalink).put("platforms", platforms));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String type = call.param("type", "");
        JSONArray list = new JSONArray();
        for (JSONObject e : entries) {
            if (("," + e.getString("platforms") + ",").contains("," + type + ",")) {
                list.put(new JSONObject().put("title", e.get("title")).put("content", e.get("content"))
                        .put("permalink", e.get("permalink")));
            }
        }
        return list;
    }
}
