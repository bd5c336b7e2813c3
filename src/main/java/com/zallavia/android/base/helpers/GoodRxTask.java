/*
 * Looks up a coupon price for one medication in the background: doInBackground runs a blocking web
 * request with the lowercased medicine name and fills a GetCouponLine, and onPostExecute passes it
 * to the GoodRxListener on the main thread. The task registers itself on the event bus in
 * onPreExecute and unregisters in onPostExecute's finally block, so the two stay paired. A failed
 * lookup still delivers a line, with null name, url and price but a valid isLast.
 */
package com.zallavia.android.base.helpers;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zallavia.android.base.client.net.response.GoodRxResponse;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.eventbus.BusProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class GoodRxTask extends AsyncTask<ScheduleGroup, Void, GoodRxTask.GetCouponLine>
{

    private Context ctx;
    private GoodRxListener goodRxListener;
    private int pos;
    private int size;

    public static interface GoodRxListener
    {
        public void onGoodRxDataFetched(GetCouponLine ln);
    }

    public GoodRxTask(Context ctx, Fragment f, int pos, int size)
    {
        this.ctx = ctx;

        if (f != null)
        {
            // The fragment, or ctx when there is none, must implement GoodRxListener, otherwise
            // this cast throws ClassCastException in the constructor.
            goodRxListener = (GoodRxListener)f;
        }
        else
        {
            goodRxListener = (GoodRxListener)ctx;
        }

        this.pos = pos;
        this.size = size;
    }

    public GoodRxTask(Context ctx, GoodRxListener getCouponListener, int pos, int size)
    {
        this.ctx = ctx;
        goodRxListener = getCouponListener;
        this.pos = pos;
        this.size = size;
    }

    @Override protected void onPreExecute()
    {
        super.onPreExecute();
        BusProvider.getInstance().register(this);
    }

    @Override protected GetCouponLine doInBackground(ScheduleGroup... params)
    {
        GetCouponLine ln = new GetCouponLine();
        ScheduleGroup med = params[0];
        String name = null;
        name = med.getMedicine().getName().toLowerCase();

        // runBlocking waits for the response on this background thread.
        WebServiceHelper.REQUEST_RESULT result = WebServiceHelper.createGoodRxRequest(ctx, name).runBlocking(ctx);
        if (result.getResponseDetails().isOk())
        {
            GoodRxResponse response = (GoodRxResponse)result.getResponseDetails();
            GoodRxJsonObject goodRxObj = response.getGoodRxJsonObject();
            float[] price = goodRxObj.price;
            String url = goodRxObj.mobile_url;

            // The line is filled only when both a mobile url and a price array came back.
            if (!TextUtils.isEmpty(url) && price != null)
            {
                ln.medName = name;
                ln.price = ln.getPrice(price);
                ln.url = url;
            }
        }

        // Example: with size 3, only pos 2 is last; pos -1 marks a single lookup and is never
        // last.
        ln.isLast = (pos == size - 1 && pos!=-1);
        return ln;
    }

    @Override protected void onPostExecute(GetCouponLine result)
    {
        try
        {
            // A listener exception is logged, and the finally block still unregisters the task.
            goodRxListener.onGoodRxDataFetched(result);
        }
        catch (Exception e)
        {
            Log.e("GoodRxTask", "Listener failed handling coupon line at pos " + pos, e);
        }
        finally
        {
            BusProvider.getInstance().unregister(this);
        }
    }

    public static class GetCouponLine implements Serializable
    {
        public String medName;
        public String url;
        public String price;
        public boolean isLast;
        public String getPrice(float[] price)
        {
            // Uses only the first price, rounded half-up to two decimals from its decimal string;
            // converting back to float drops trailing zeros, so 12.345 gives "12.35 USD" but 3.5
            // gives "3.5 USD".
            String priceStr = String.valueOf(new BigDecimal(Float.toString(price[0])).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
            priceStr += " USD";
            return priceStr;
        }

    }

    /**
     * Holds the parsed lookup result; of its fields, only mobile_url and price are read in
     * doInBackground.
     */
    public static class GoodRxJsonObject implements Serializable
    {
        public String manufacturer;
        public float quantity;
        public String display;
        public String form;
        public String dosage;
        public ArrayList<String> generic;
        public ArrayList<String> brand;
        public String mobile_url;
        public String url;
        public float[] price;
    }

}
