/*
 * Shows a list of strings in a spinner, inflating the reminder_subcards_spinner_line layout for
 * both the closed spinner and its drop-down rows. Each row's text view gets the string at its
 * position.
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

public class ReminderSubCardsSpinnerAdapter extends ArrayAdapter<String> {

	/**
	 * Kept in a field so getView and getDropDownView inflate the same layout that was passed to
	 * the superclass.
	 */
	private int layoutId;
	
	public ReminderSubCardsSpinnerAdapter(Context context, List<String> objects) {
		super(context, R.layout.reminder_subcards_spinner_line, objects);
		layoutId = R.layout.reminder_subcards_spinner_line;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no view is offered for reuse; the text is then set
			// for every position, so a reused row shows the current string.
			convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
		}
		
		TextView text = (TextView) convertView.findViewById(R.id.reminder_subcards_spinner_text);
		
		text.setText(getItem(position));
		
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Same steps as getView, so the drop-down rows look like the selected line.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
		}
		
		TextView text = (TextView) convertView.findViewById(R.id.reminder_subcards_spinner_text);
		
		text.setText(getItem(position));
		
		return convertView;
	}
	
}
