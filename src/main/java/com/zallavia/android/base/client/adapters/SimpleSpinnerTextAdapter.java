/*
 * Backs a spinner with strings, binding each to text1 of one layout that also serves the drop-down
 * rows, since none is set separately.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallavia.android.pain.R;

import java.util.List;

public class SimpleSpinnerTextAdapter extends ArrayAdapter<String> {

    public SimpleSpinnerTextAdapter(Context context, List<String> objects) {
        super(context, R.layout.simple_spinner_text_item, R.id.text1, objects);
    }

}
