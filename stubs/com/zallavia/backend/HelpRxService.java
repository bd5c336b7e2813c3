// Stands in for the HelpRx discount card service (GET /services/ContactServiceQS.aspx,
// method=addcardrequest): checks the partner account and issues a new card with its own member
// number.
package com.zallavia.backend;

import org.json.JSONObject;

public class HelpRxService extends ServiceHandler {

    /** the partner account the app is built with (RequestRXCouponFragment); system properties override it */
    public static final String USER = System.getProperty("helprx.user", "YOUR_USER");
    public static final String PASSWORD = System.getProperty("helprx.password", "YOUR_PASSWORD");
    public static final String BIN = "610194";
    public static final String PCN = "HRX";

    private int issued;

    public HelpRxService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        if (!"addcardrequest".equals(call.param("method"))) {
            return error("unknown method " + call.param("method"));
        }
        if (!USER.equals(call.param("pUser")) || !PASSWORD.equals(call.param("pPass"))) {
            return error("invalid partner account");
        }
        issued++;
        String ctid = call.param("ctid", "0");
        return new JSONObject()
                .put("MemberNumber", String.format("HRX%s%07d", ctid, issued))
                .put("GroupNumber", "HLPRX" + ctid)
                .put("BIN", BIN)
                .put("PCN", PCN);
    }
}
