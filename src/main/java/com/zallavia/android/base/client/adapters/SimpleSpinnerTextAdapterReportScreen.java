/*
 * Backs the report screen's spinner with strings. ArrayAdapter builds the closed view from the
 * report text layout, while drop-down rows are built here from that same layout with a selector
 * drawable added as background.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallavia.android.pain.R;

import java.util.List;

public class SimpleSpinnerTextAdapterReportScreen extends ArrayAdapter<String> {

    Context ctx;

    public SimpleSpinnerTextAdapterReportScreen(Context context, List<String> objects) {
        super(context, R.layout.simple_spinner_text_item_report, R.id.text1, objects);
        ctx=context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.simple_spinner_text_item_report, parent, false);
            // The selector background is applied only when a row is first inflated, so recycled
            // drop-down rows keep it and only their text is rebound below.
            convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.spinner_background_selector));
        }
        ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position));
        return convertView;
    }

}
