/*
 * Shows one pill as a fixed-size square built from the pill_view layout: an image drawn from the
 * pill's shape and color, plus a status icon when the status maps to a drawable. Each constructor
 * turns a ScheduleItem, explicit strings or XML inflation into shape, color and status, then calls
 * init. PillInteractionListener lets PillBoxQuarter report taps on pills and on its overflow
 * group.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.Locale;

public class PillView extends RelativeLayout {

    /**
     * Null unless the pill was built from a ScheduleItem.
     */
    private ScheduleItem item;
    private int size;

    public interface PillInteractionListener {
        void onOverflowGroupClicked(PillBoxQuarter quarter);
        void onPillClicked(PillView pillView, boolean isFromOverflowGroup);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures to pill_size both ways whatever the parent asks, so each pill matches the grid
        // cell PillBoxQuarter gives it.
        int measuredWidth = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        int measuredHeight = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        super.onMeasure(measuredWidth, measuredHeight);
    }


    private void init(String shape, String color, String status, boolean isPlacebo) {
        size = (int) getResources().getDimension(R.dimen.pill_size);
        // Inflating with this view as parent makes the layout's views children of the pill.
        View pillViewLayout = LayoutInflater.from(getContext()).inflate(R.layout.pill_view, this);

        if (!isInEditMode()) {
            ImageView pillView = (ImageView) pillViewLayout.findViewById(R.id.pill_view_img);
            ImageView medicineStatusView = (ImageView) pillViewLayout.findViewById(R.id.pill_view_status);

            medicineStatusView.setVisibility(View.GONE);
            Integer statusRDrawable = null;
            try {
                if (status != null){
                    // The status is upper-cased before lookup; a null or unmapped status keeps the
                    // icon hidden.
                    statusRDrawable = UIHelper.getResourceMap().get(status.toUpperCase(Locale.ENGLISH));
                }

                if (statusRDrawable != null) {
                    medicineStatusView.setImageResource(statusRDrawable);
                    medicineStatusView.setVisibility(VISIBLE);
                } else {
                    medicineStatusView.setVisibility(View.GONE);
                }

                //create pill bitmap
                pillView.setImageBitmap(UIHelper.createPillBitmap(shape, color,isPlacebo, getContext()));

            } catch (Exception e) {
                // Any failure while setting the images is logged with the shape, color and status,
                // and the view keeps whatever was set before the failure.
                Crashlytics.setString("pill shape", shape);
                Crashlytics.setString("pill color", color);
                Crashlytics.setString("pill status", status);
                Crashlytics.logException(new Exception("Error in PillView.init()", e));
                Mlog.e("main.fragment", "PillView.init()", e);
            }

            pillViewLayout.setDrawingCacheEnabled(true);

        }
    }

    /**
     * Built without a ScheduleItem, so getItem returns null and the pill is never drawn as a
     * placebo.
     */
    public PillView(String shape, String color, String status, Context context) {
        super(context);
        init(shape, color, status, false);
    }

    public PillView(ScheduleItem item, Context context) {
        super(context);
        this.item = item;
        String shape = item.getGroup().getMedicine().getShape();

        // For ring items, types 2 and 3 swap in fixed shape names; other types keep the medicine's
        // shape.
        if (item.isNuvaRingItem()) {
            switch(item.getItemType()) {
                case 2: shape = "nuvaring_insert"; break;
                case 3: shape = "nuvaring_remove"; break;
                default: break;
            }
        }

        String color = item.getGroup().getMedicine().getColor();
        String status = item.getStatus();

        init(shape, color, status, item.isPlacebo());
    }

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pills inflated from XML use a fixed shape and color and no status.
        init("round", "orange3",null, false);
    }


    public ScheduleItem getItem() {
        return item;
    }
}
