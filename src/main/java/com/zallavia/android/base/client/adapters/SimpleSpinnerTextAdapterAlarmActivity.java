/*
 * Backs a spinner with strings in the alarm closed-view layout, which also draws the drop-down
 * rows because no separate drop-down layout is set.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallavia.android.pain.R;

import java.util.List;

public class SimpleSpinnerTextAdapterAlarmActivity extends ArrayAdapter<String> {

    public SimpleSpinnerTextAdapterAlarmActivity(Context context, List<String> objects) {
        super(context, R.layout.simple_spinner_text_item_closedview_alarm, R.id.text1, objects);
    }

}
