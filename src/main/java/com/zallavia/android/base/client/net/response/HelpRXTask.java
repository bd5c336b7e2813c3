/*
 * Fetches an RX coupon from the given URL, stores it, and shows it in a dialog fragment.
 * onPreExecute opens a progress dialog; the background step reads a JSON object, adds an
 * ExpirationDate 30 days ahead, turns it into an RXCouponObject with Gson and saves that through
 * Config.saveRXCoupon. It returns the augmented JSON, or "fail" on any error. onPostExecute always
 * dismisses the progress dialog, then either posts RxCouponReceivedEvent and shows
 * HelpRXCouponFragment, or shows a no-connection toast. The context given to the constructor must
 * be a FragmentActivity, since it serves the dialogs, the saved coupon and the fragment manager.
 */
package com.zallavia.android.base.client.net.response;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zallavia.android.base.client.fragments.HelpRXCouponFragment;
import com.zallavia.android.base.dataobjects.RXCouponObject;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.RxCouponReceivedEvent;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class HelpRXTask extends AsyncTask<String, Void, String> {

    private static final String tag = "HelpRXTask";
    private Context helpRXContext;
    /**
     * Created in onPreExecute and dismissed in onPostExecute on both branches.
     */
    private ProgressDialog progressDialog;

    @Override
    protected String doInBackground(String... urls) {
        Mlog.d(tag, "request a coupon ");
        // Returns "fail" on any exception, including a parse error after the read.
        String result = "fail";
        // Declared outside the try block so the finally block can close them whatever fails.
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            connection.setUseCaches(false);
            publishProgress();
            is = connection.getInputStream();
            // The coupon is saved only after the body is read and parsed; a failure at any step
            // leaves the stored coupon untouched.
            result = StringHelper.readStream(is);

            if (result != null) {

                JSONObject jsonRequest = new JSONObject(result);
                // Epoch milliseconds 30 days after the request, from setExpirationDay.
                jsonRequest.put("ExpirationDate", setExpirationDay());
                result = jsonRequest.toString();

                Gson gson = new Gson();
                // The Gson round trip stores only the fields RXCouponObject maps, because Gson
                // skips unknown JSON keys, while the returned string still holds the full JSON.
                RXCouponObject e = gson.fromJson(result, RXCouponObject.class);

                Config.saveRXCoupon(gson.toJson(e), helpRXContext);
            }

        } catch (Exception e) {
            Mlog.e(tag, "error coupon request", e);
            result = "fail";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(helpRXContext, helpRXContext.getString(R.string.please_wait),
                helpRXContext.getString(R.string.rx_downloading_coupon), true);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Any result other than the sentinel counts as success.
            if (!result.equals("fail")) {
                progressDialog.dismiss();
                // The received event is posted before the coupon fragment is shown.
                RxCouponReceivedEvent couponEvent = new RxCouponReceivedEvent();
                BusProvider.getInstance().post(couponEvent);
                showCoupon();

                Mlog.d(tag, "The coupon request result is:" + result);

            } else {
                progressDialog.dismiss();
                Toast.makeText(helpRXContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            }

        } catch (Resources.NotFoundException e) {
            Mlog.e(tag, "error onPostExecute - coupon request", e);
        }
    }

    /**
     * Calendar.add works in local time, so the result is usually 30 × 86,400,000 = 2,592,000,000
     * ms after now, or an hour off when a daylight-saving change falls in between.
     */
    private static long setExpirationDay() {
        int timeSpanInDays = 30;
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, timeSpanInDays); // add days to calendar
        Date d = date.getTime();
        return d.getTime();
    }

    public void showCoupon() {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = ((FragmentActivity) helpRXContext).getFragmentManager();
        HelpRXCouponFragment fragment = new HelpRXCouponFragment();
        fragment.show(fm, "show_RX_coupon");
    }

    public HelpRXTask(Context ctx) {
        this.helpRXContext = ctx;
    }
}
