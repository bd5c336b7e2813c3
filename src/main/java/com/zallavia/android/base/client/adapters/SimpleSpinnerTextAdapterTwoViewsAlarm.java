/*
 * Alarm variant of the two-layout string spinner: the alarm closed-view layout shows the selected
 * item and the alarm drop-down layout, set at construction, draws the open list.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallavia.android.pain.R;

import java.util.List;

public class SimpleSpinnerTextAdapterTwoViewsAlarm extends ArrayAdapter<String> {

    public SimpleSpinnerTextAdapterTwoViewsAlarm(Context context, List<String> objects) {
        super(context, R.layout.simple_spinner_text_item_closedview_alarm, R.id.text1, objects);
        setDropDownViewResource(R.layout.simple_spinner_text_item_dropdown_alarm);
    }

}
