/*
 * Starts one GoodRxTask per medication and routes each result to a listener picked by the
 * constructor used: an explicit GoodRxListener when given, else the Fragment, else the Context
 * itself, which then has to implement GoodRxListener.
 */
package com.zallavia.android.base.helpers;

import android.app.Fragment;
import android.content.Context;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.client.MyApplication;

import java.util.List;

public class GoodRxHelper {

    public static final String apiKey = "YOUR_GOODRX_API_KEY";
    public static final String secretKey = "YOUR_GOODRX_SECRET_KEY";

    private GoodRxTask.GoodRxListener getCouponListener;
    private Context ctx;
    private Fragment f;

    public GoodRxHelper(Context ctx)
    {
        this.ctx = ctx;
    }

    public GoodRxHelper(Context ctx,GoodRxTask.GoodRxListener getCouponListener)
    {
        this.ctx = ctx;
        this.getCouponListener = getCouponListener;
    }

    /**
     * With the Fragment-only constructor, results go to the fragment itself, which must implement
     * GoodRxListener.
     */
    public GoodRxHelper(Fragment f)
    {
        this.ctx = f.getActivity();
        this.f = f;
    }


    public void getRxCoupons(ScheduleGroup med){
        // pos and size of -1 mean the result is never flagged as last.
        getRxCoupons(med, -1, -1);
    }

    public void getRxCoupons(ScheduleGroup med,int pos, int size)
    {
        GoodRxTask task = (getCouponListener == null ?
                new GoodRxTask(ctx, f, pos, size) :
                new GoodRxTask(ctx, getCouponListener, pos, size));

        task.execute(med);
    }


    /**
     * Each task gets its index and the list size so only the final one is flagged isLast; an
     * exception while starting tasks stops the loop and is only logged.
     */
    public void getCouponLineList(List<ScheduleGroup> medsList)
    {
        try
        {
            int i = 0, size = medsList.size();
            for (ScheduleGroup med : medsList)
            {
                getRxCoupons(med, i, size);
                i++;
            }
        }
        catch (Exception e)
        {
            Mlog.e("getCouponLineList()", "error", e);
        }
    }

    public static boolean isCouponsEnabled(Context ctx)
    {
        // Coupons are enabled only when the application's default user reports isUS().
        boolean enabled = ((MyApplication)ctx.getApplicationContext()).getDefaultUser().isUS();
        return enabled;
    }
}
