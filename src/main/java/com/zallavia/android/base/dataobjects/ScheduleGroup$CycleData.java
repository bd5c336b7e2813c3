package com.zallavia.android.base.dataobjects;

import com.zallavia.android.base.helpers.GeneralHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * Pill/break cycle; days run from 1 to pillDaysNum+breakDaysNum.
 */
public class ScheduleGroup$CycleData implements Serializable {
    public Date firstPillDate;
    public int pillDaysNum;
    public int breakDaysNum;
    public boolean showPlacebo;


    public ScheduleGroup$CycleData( Date firstPillDate, int pillDaysNum, int breakDaysNum, boolean showPlacebo ) {
        this.firstPillDate = firstPillDate;
        this.pillDaysNum = pillDaysNum;
        this.breakDaysNum = breakDaysNum;
        this.showPlacebo = showPlacebo;
    }

    
    /**
     * Example: 21+7 cycle, 30 days after the first pill gives 30 % 28 + 1 = 3. Returns -1 without
     * a start date.
     */
    public int getOffsetWithinCycle( Date now ) {
        if( firstPillDate != null ) {
            int diffDays = GeneralHelper.calcDaysDiff( firstPillDate, now );
            diffDays = diffDays % ( pillDaysNum+breakDaysNum );
            diffDays += 1; // since we start from 1 we add one day
            return diffDays;
        }else {
            return -1;
        }
    }
}
