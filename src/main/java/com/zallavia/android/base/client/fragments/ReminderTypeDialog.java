/*
 * Shows a list of reminder types in a dialog and reports the one picked to the target fragment,
 * which the code casts to ReminderTypeDialogCallback. newInstance carries the list and the current
 * type in the arguments bundle, so the list object must be Serializable at runtime.
 * RemindersTypesAdapter styles each row by its integer type code and highlights the row equal to
 * the current type. Only codes 0, 1 and 3 act on a tap, reporting the choice and closing the
 * dialog; code 2 is shown in smaller text and code 4 as a separator line.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.client.views.addmed.EveryDayReminderSubCard.ReminderTypeObject;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.util.List;

public class ReminderTypeDialog extends DialogFragment {
	
	private List<ReminderTypeObject> freqIntervalArray;
	private RemindersTypesAdapter freqIntervalAdapter;
	
	ReminderTypeObject currentReminderType;
	ReminderTypeDialogCallback callback;
	
	public static ReminderTypeDialog newInstance(List<ReminderTypeObject> freqIntervalArray, ReminderTypeObject currentReminderType) {
		Bundle args = new Bundle();
		// The cast throws ClassCastException if the given List implementation is not Serializable.
		args.putSerializable("freqIntervalArray", (Serializable) freqIntervalArray);
		args.putSerializable("currentReminderType", currentReminderType);
		ReminderTypeDialog frag = new ReminderTypeDialog();
		frag.setArguments(args);
		return frag;
	}
	    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The caller must have set a target fragment that implements ReminderTypeDialogCallback,
		// or this cast fails.
		callback = (ReminderTypeDialogCallback) getTargetFragment();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		freqIntervalArray = (List<ReminderTypeObject>) getArguments().getSerializable("freqIntervalArray");
		currentReminderType = (ReminderTypeObject) getArguments().getSerializable("currentReminderType");
		
		freqIntervalAdapter = new RemindersTypesAdapter(getActivity(), R.layout.freq_spinner, freqIntervalArray);
		
		ListView listView = new ListView(getActivity());
		
		listView.setAdapter(freqIntervalAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				ReminderTypeObject reminderType = (ReminderTypeObject) adapterView.getItemAtPosition(position);
				
				// only types 0, 1 and 3 are reported back to the target fragment
				switch (reminderType.getType()) {
				case 0:
				case 1:
				case 3:
					callback.onReminderTypeSelected(reminderType);
					// The callback runs before the dialog is cancelled, so the target receives the
					// choice while the dialog is still attached.
					getDialog().cancel();
					break;
				
				default:
					break;
				}
			}
		});
		
		// Moves the list to the first entry equal to the current type, using equals. If there is
		// none, the list starts at the top.
		for (int i = 0; i < freqIntervalArray.size(); i++) {
			if (currentReminderType.equals(freqIntervalArray.get(i))) {
				listView.setSelection(i);
				break;
			}
		}
		
	    builder.setView(listView);
        return builder.create();
		
    }

	public interface ReminderTypeDialogCallback {
		void onReminderTypeSelected(ReminderTypeObject reminderType);
	}

	/**
	 * Kept as an inner class so getView can read currentReminderType and the dialog's resources.
	 */
	public class RemindersTypesAdapter extends ArrayAdapter<ReminderTypeObject> {
		
		private int resourceId;
		
		public RemindersTypesAdapter(Context context, int layoutResource, List objects) {
			super(context, layoutResource, objects);
			resourceId = layoutResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			// Rows are recycled, and updateView resets text and separator visibility for codes 0
			// to 4. A recycled row with any other code keeps its previous visibility.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(resourceId, null);
			}
			ReminderTypeObject object = getItem(position);
	        updateView(object, convertView);
	        TextView lineText = ((TextView)convertView.findViewById(R.id.freq_spinner_line_text));
	        // The current type is drawn in the primary color; every other row gets the primary
	        // text color, which clears any highlight left on a recycled row.
	        if (object.equals(currentReminderType)) {
	        	lineText.setTextColor(ReminderTypeDialog.this.getResources().getColor(R.color.sgColorPrimary));
	        }
	        else {
	        	lineText.setTextColor(ReminderTypeDialog.this.getResources().getColor(R.color.sgColorPrimaryText));
	        }
	        return convertView;
		}
		
		private void updateView(ReminderTypeObject object, View convertView) {	
			TextView lineText = ((TextView)convertView.findViewById(R.id.freq_spinner_line_text));
			View separatorView = convertView.findViewById(R.id.freq_spinner_line_separator);
			lineText.setText(object.getText());
			
			// Codes 0, 1 and 3 are shown at 16sp and code 2 at 14sp, both without a separator.
			switch (object.getType()) {
			case 0:
			case 1:
			case 3:
				lineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				lineText.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.GONE);
				break;
			case 2:
				lineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				lineText.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.GONE);
				break;
			case 4: // separator row: show the line only
				separatorView.setVisibility(View.VISIBLE);
				lineText.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		
	}
	
}
