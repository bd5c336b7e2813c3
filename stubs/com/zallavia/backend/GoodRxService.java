// Stands in for GoodRx's low-price API (https://api.goodrx.com/low-price): checks the request's
// signature (base64 HMAC-SHA256 of "name=..&api_key=.." with the secret, '+' and '/' as '_') and
// answers the lowest price it holds for the drug name, in GoodRx's reply form.
package com.zallavia.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GoodRxService extends ServiceHandler {

    /** The key pair the app is built with (GoodRxHelper); system properties goodrx.api_key / goodrx.secret override them. */
    public static final String API_KEY = System.getProperty("goodrx.api_key", "YOUR_GOODRX_API_KEY");
    public static final String SECRET = System.getProperty("goodrx.secret", "YOUR_GOODRX_SECRET_KEY");

    /** lowercased drug name → pharmacy prices in USD */
    public final Map<String, float[]> prices = new LinkedHashMap<String, float[]>();

    public GoodRxService(BackendData data) {
        super(data);
        prices.put("lipitor", new float[]{12.34f, 15.0f, 21.5f});
        prices.put("ibuprofen", new float[]{4.5f, 6.2f});
        prices.put("metformin", new float[]{3.99f, 4.2f});
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String name = call.param("name", "");
        String query = "name=" + enc(name) + "&api_key=" + enc(call.param("api_key", ""));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes("utf-8"), "HmacSHA256"));
        String sig = Base64.getEncoder().encodeToString(mac.doFinal(query.getBytes("utf-8"))).replace('+', '_').replace('/', '_');
        if (!API_KEY.equals(call.param("api_key")) || !sig.equals(call.param("sig"))) {
            return failure("Invalid signature");
        }
        float[] p;
        synchronized (prices) {
            p = prices.get(name.toLowerCase());
        }
        if (p == null) {
            return failure("Drug not found");
        }
        float[] sorted = p.clone();
        java.util.Arrays.sort(sorted);
        JSONArray priceArr = new JSONArray();
        for (float f : sorted) {
            priceArr.put((double) f);
        }
        String slug = name.toLowerCase().trim().replace(' ', '-');
        JSONObject d = new JSONObject()
                .put("display", name)
                .put("form", "tablet")
                .put("dosage", "")
                .put("quantity", 30)
                .put("brand", new JSONArray().put(name))
                .put("generic", new JSONArray())
                .put("manufacturer", "generic")
                .put("price", priceArr)
                .put("url", "https://www.goodrx.com/" + slug)
                .put("mobile_url", "https://m.goodrx.com/?drug=" + slug);
        return new JSONObject().put("success", true).put("data", d);
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("success", false).put("errors", new JSONArray().put(message));
    }

    private static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "utf-8");
    }
}
