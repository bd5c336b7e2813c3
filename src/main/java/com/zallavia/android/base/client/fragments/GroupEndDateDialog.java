/*
 * Shows a list of group end-date choices in a dialog and reports the chosen entry to a target
 * fragment. The list is built with a "continuous" entry first, then the day counts from a string
 * array resource, then a "custom" entry last. The start date travels through the arguments bundle
 * from newInstance and is read back in onCreateDialog. At that point the target fragment is also
 * cast to the callback interface. The adapter reads the dialog's startDate so each numeric entry
 * can show the date that many days later.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A fragment showing a list of GroupEndDate options
 */
public class GroupEndDateDialog extends DialogFragment {

    /**
     * Taken from the target fragment in onCreateDialog, so the caller must set a target fragment
     * that implements the interface before showing the dialog; any other fragment type fails the
     * cast.
     */
    GroupEndDateDialogCAllback callback;
    /**
     * Read by the adapter through its dialog reference; rows work on clones so this value is never
     * shifted.
     */
    Calendar startDate;
    
	/**
	 * Calendar is Serializable, so it can be stored in the Bundle under the same "startDate" key
	 * that onCreateDialog reads back.
	 */
	public static GroupEndDateDialog newInstance(Calendar startDate) {
		Bundle args = new Bundle();
		args.putSerializable("startDate", startDate);
		GroupEndDateDialog fragment = new GroupEndDateDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		callback = (GroupEndDateDialogCAllback) getTargetFragment();
		startDate = (Calendar) getArguments().getSerializable("startDate");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater & Inflate the dialog custom view 
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.group_end_date_dialog, null);

		List<String> listItemsNamesList = populateDaysArray();
		
		GroupEndDateDialogAdapter adapter = new GroupEndDateDialogAdapter(this, getActivity(), listItemsNamesList);
		ListView endSlotsList = (ListView) rootView.findViewById(R.id.group_end_date_dialog_list);
		endSlotsList.setAdapter(adapter);
		endSlotsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// The item is the label text itself, so the callback receives either one of the
				// two special strings or a day count as written, not the computed date.
				String selectedEndDate = (String)av.getItemAtPosition(position);
				
				// The dialog is cancelled before the callback runs, so the callback works with the
				// dialog already closing.
				getDialog().cancel();
			    callback.onGroupEndDateSet(selectedEndDate);
			}

		});
		
		builder.setView(rootView);

		return builder.create();
	}
	
	/**
	 * Copied into an ArrayList because the list from Arrays.asList is fixed-size and would reject
	 * the two add calls. For an array of A, B, C the result is continuous, A, B, C, custom.
	 */
	private List<String> populateDaysArray() {
	    String[] daysArray = getActivity().getResources().getStringArray(R.array.days_to_take_medicine);
	    List<String> daysList = new ArrayList<String>(Arrays.asList(daysArray));

	    daysList.add(0, getActivity().getResources().getString(R.string.group_end_date_continuous));
	    daysList.add(getActivity().getResources().getString(R.string.group_end_date_custom));
	    
	    return daysList;
	}

	/** 
	 * Adapter for the end date options list
	 */
	public static class GroupEndDateDialogAdapter extends ArrayAdapter<String> {

		final GroupEndDateDialog dialog;

		public GroupEndDateDialogAdapter(GroupEndDateDialog dialog, Context context, List<String> resource) {
			super(context, R.layout.group_end_date_line, resource);
			this.dialog = dialog;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.group_end_date_line, null);
			}
			TextView timeText = (TextView)convertView.findViewById(R.id.group_end_date_line_text);
			TextView dateText = (TextView)convertView.findViewById(R.id.group_end_date_line_date);
			String slotName = getItem(position); 
			timeText.setText(slotName);
			
			// The two special entries are recognised by comparing the row text, ignoring case,
			// with the same resources populateDaysArray inserted.
			boolean customEnabled = dialog.getString(R.string.group_end_date_custom).equalsIgnoreCase(slotName);
			boolean continuousEnabled = dialog.getString(R.string.group_end_date_continuous).equalsIgnoreCase(slotName);
			
			// Visibility is set in both branches because a recycled row may arrive with the date
			// hidden from an earlier special entry.
			if (customEnabled || continuousEnabled) {
				dateText.setVisibility(View.GONE);
			} else {
				dateText.setVisibility(View.VISIBLE);
				
				try {
					// For an entry "7", a clone of the start date is moved forward seven days.
					// Adding to DAY_OF_YEAR carries into later months and years, and the result is
					// shown as an abbreviated month, two-digit day and year in the default locale.
					int numDays = Integer.parseInt(slotName);
					Calendar selCal = (Calendar) dialog.startDate.clone();
					selCal.add(Calendar.DAY_OF_YEAR, numDays);
					DateFormat daf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
					String date = daf.format(selCal.getTime());
					dateText.setText(date);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			return convertView;
		}
	}

	/**
	 * Interface for GroupEndDateDialog to communicate with fragment
	 */
	public interface GroupEndDateDialogCAllback {
		public void onGroupEndDateSet(String endDate);
	}
}
