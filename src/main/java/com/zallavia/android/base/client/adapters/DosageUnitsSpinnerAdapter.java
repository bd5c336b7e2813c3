/*
 * Shows dosage unit strings in a spinner. Both the closed view and the drop-down rows use the
 * dosage_units_spinner_line layout, and each row's text is set from its list item.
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

public class DosageUnitsSpinnerAdapter extends ArrayAdapter<String>
{
    private int layoutId;
    
    public DosageUnitsSpinnerAdapter(Context context, List<String> objects)
    {
        super(context, R.layout.dosage_units_spinner_line, objects);
        // Stored separately because both overridden methods inflate it themselves.
        layoutId = R.layout.dosage_units_spinner_line;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        
        if (view == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            // Inflates only when no view is recycled. Recycled views come from the same layout, so
            // the text id below is found either way.
            view = mInflater.inflate(this.layoutId, null);
        }
        
        String text = getItem(position);
        
        TextView textView = (TextView) view.findViewById(R.id.dosage_units_spinner_text);
        textView.setText(text);
        return view;
    }
    
    // we make drop down and normal view to be same thing
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        
        if (view == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            view = mInflater.inflate(this.layoutId, null);
        }

        // getItem returns the string at this position unchanged, and it is shown as is.
        String text = getItem(position);

        TextView textView = (TextView) view.findViewById(R.id.dosage_units_spinner_text);
        textView.setText(text);
        return view;
    }
}
