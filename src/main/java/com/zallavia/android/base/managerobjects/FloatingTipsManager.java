package com.zallavia.android.base.managerobjects;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.TimeHelper;
import com.zallavia.android.base.helpers.UIHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * A wrapper class for showing the floatingTip.java - allows for-
 * 1. arbitring fixed time between showing floatingtips
 * 2. logic to check the flag if tips is dismissed or not
 *
 */
public class FloatingTipsManager {

    private final static String TAG = FloatingTipsManager.class.getSimpleName();
    /**
     * Minimum gap between any two tips, 2 × 60 × 60 × 1000 = 7,200,000 ms. The last-shown time is
     * global in Config, so the gap applies across all screens, not per id.
     */
    public final static long DELAY_BETWEEN_FLOATING_TIPS = 2 * 60 * 60 * 1000; //2 hours

    private FloatingTips floatingTips = new FloatingTips();

    private onTipPrefsReqListener prefsListener = null;
    private onTipConditionReqListener CondListener = null;

    /**
     * Maps a tip id to callerView.toString(), which is later used to find that tip to dismiss.
     */
    private Map<Integer, String> map = new HashMap<>();

    private int id;

    public FloatingTipsManager(onTipPrefsReqListener prefsListener){
        this(prefsListener, 0);
    }
    /**
     * Constructor for FloatingTipManager
     * Note that you need a unique ID for each screen that you implement so the tips won't
     * clash with each other (e.g. should not show tip condition like this--> if (prefsListener.getTipCounterListener() == tipCount && ...)
     * for more than one screen
     * @param prefsListener - Tips getting its preferences from out-site so it could be reused by other screen
     */
    public FloatingTipsManager(onTipPrefsReqListener prefsListener, int id){
        map.clear();
        this.prefsListener = prefsListener;
        this.id = id;
    }

    public View show(Context context, View callerView, String descp, FloatingTips.POS pos,FloatingTips.TYPE type,FloatingTips.ALIGN align,  boolean withArrow, int offx, int offy, ViewGroup owner , boolean canDismissOnTouch, tipData data){
        View v = null;
        // Tips are never shown in right-to-left layouts; null is returned just as when it is not
        // yet time.
        if (UIHelper.isRTL())
            return v;
        // data must be non-null; its id is the counter value at which this tip is due.
        boolean isTimeToShow = isTimeToShow(context, data.getId());
        if (isTimeToShow) {
            v = floatingTips.show(context, callerView, descp, pos, type,align,  withArrow, offx, offy, owner, canDismissOnTouch);
            // Saving only after showing means the counter advances and the two-hour timer restarts
            // only for tips actually displayed.
            updatePrefs(context);

            map.put(data.getId(), callerView.toString());
            AnalyticsHelper.sendGA("App usage", "show tooltip" , "id=" + data.getId() + " name=" + data.toString());
        }
        return v;
    }

    public View show(Context context, View callerView, String descp, FloatingTips.POS pos, boolean withArrow, int offx, int offy, ViewGroup owner , boolean canDismissOnTouch, tipData data){
        return show(context, callerView, descp, pos, FloatingTips.TYPE.MIDDLE, FloatingTips.ALIGN.CENTER, withArrow, offx, offy, owner, canDismissOnTouch, data);
    }

    /**
     * A condition listener, when set, fully replaces the counter and time check, including the
     * two-hour delay.
     */
    private boolean isTimeToShow(Context context, int tipCount){
        if (CondListener == null)
            return isTimeToShowDefault(context, tipCount);
        else
            return CondListener.isTimeToShow();
    }

    private boolean isTimeToShowDefault(Context context, int tipCount){

        int ourTipCounter  = prefsListener.getTipCounterListener(this.id);
        long last = Config.loadTipsLastShownAt(context);
        // Both must hold: this screen's counter equals the tip's id, and more than two hours have
        // passed since any tip was last shown.
        return (ourTipCounter == tipCount) && TimeHelper.getTimePassedInMilliseconds(last) > DELAY_BETWEEN_FLOATING_TIPS;
    }

    private void updatePrefs(Context context){
        prefsListener.saveTipCounterListener(this.id);
        Config.saveTipsLastShownAt(context, Calendar.getInstance().getTimeInMillis());
    }

    public void clear(){
        map.clear();
        floatingTips.clearAll();
    }

    public void setConditionListener(onTipConditionReqListener onTipCondListener) {
        CondListener = onTipCondListener;
    }

    public void dismiss(int key) {
        if (map.containsKey(key)){
            String anchorKey = map.get(key);
            boolean res = false;
            // dismiss is keyed by the view string stored in show; the entry is removed only if
            // FloatingTips reports success, so a failed dismiss can be retried.
            if (!TextUtils.isEmpty(anchorKey)){
                res = floatingTips.dismiss(anchorKey);
            }
            if (res) {
                map.remove(key);
            } else {
                Mlog.i(TAG, "Unable to find and dismiss floating tip");
            }
        } else {
            Mlog.i(TAG, "Key=" + key + " not found");
        }
    }

    public interface onTipConditionReqListener {
        /**
         * implement the condition to show the tip
         * @return true iff the condition is met and tip should be shown
         */
        boolean isTimeToShow();
    }

    public interface onTipPrefsReqListener {

        /**
         * retrieve the counter per tip on this screen
         * @param id - the id of the current screen
         * @return - current value of counter
         */
        public int getTipCounterListener(int id);

        /**
         * increate the counter so next tip would be on
         * @param id - the id of the current screen
         */
        public void saveTipCounterListener(int id);
    }

    public interface tipData {
        int getId();
    }
}
