/*
 * Backs a spinner with strings, using the closed-view layout for the selected item and a separate
 * drop-down layout, set right after construction, for the open list's rows.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallavia.android.pain.R;

import java.util.List;

public class SimpleSpinnerTextAdapterTwoViews extends ArrayAdapter<String> {

    public SimpleSpinnerTextAdapterTwoViews(Context context, List<String> objects) {
        super(context, R.layout.simple_spinner_text_item_closedview, R.id.text1, objects);
        setDropDownViewResource(R.layout.simple_spinner_text_item_dropdown);
    }

}
