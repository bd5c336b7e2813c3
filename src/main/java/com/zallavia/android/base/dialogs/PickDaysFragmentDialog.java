/*
 * Lets the user pick weekdays from localized short day names, using a bitmask to pass days in and
 * out. newInstance stores the mask under "daysArg". onCreateDialog decodes it into mSelectedItems
 * through StringHelper and pre-checks those items. Checkbox clicks then add or remove item
 * indices, and Set encodes them with calculateDays for the listener. The listener comes from
 * setListener, or else from the host activity if it implements the interface.
 */
package com.zallavia.android.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PickDaysFragmentDialog extends DialogFragment {

	static String TAG = "PickDaysFragmentDialog";
	/**
	 * Holds 0-based item indices, where 0 is the first name after the empty slot that
	 * getShortWeekdays leaves at index 0.
	 */
	ArrayList<Integer> mSelectedItems;
	PickDaysDialogFragmentListener mListener;
	
	
	public interface PickDaysDialogFragmentListener {
		public void onPickDaysDialogMessage(int binaryDays);
		public void onPickDaysDialogMessageCancel();
	}
	
	public static PickDaysFragmentDialog newInstance(int binaryDays) {
		PickDaysFragmentDialog dialog = new PickDaysFragmentDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("daysArg", binaryDays);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	public void setListener(PickDaysDialogFragmentListener listener) {
		this.mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// A listener passed to setListener takes precedence, so the activity is only a fallback.
		if (mListener == null && getActivity() instanceof PickDaysDialogFragmentListener)
			mListener = (PickDaysDialogFragmentListener) getActivity();
		mSelectedItems = new ArrayList<Integer>();  // Where I unpack all the already chosen days (from the binary)
		Bundle args = this.getArguments();
		// A missing argument gives -1, and only positive masks are decoded, so 0 leaves every item
		// unchecked.
		int incomingDays = args.getInt("daysArg", -1);
				
		if (incomingDays > 0)  {
			populateSelectedDays(incomingDays);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] daysToPick = symbols.getShortWeekdays();
		List<String> list = Arrays.asList(daysToPick);
		// getShortWeekdays returns an unused empty entry at index 0, so dropping it leaves 7
		// names; item i matches Calendar day i + 1.
		list = list.subList(1,daysToPick.length);
		// Each decoded index marks one item, so indices must fall in 0..6 to fit this array.
		boolean[] checkedDays = new boolean[list.size()];

		// cycle for marking selected days
		for (int selected : mSelectedItems)
			checkedDays[selected] = true;

		builder.setTitle(getString(R.string.button_pick_days))

		.setMultiChoiceItems(list.toArray(new String[list.size()]), checkedDays,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
							Mlog.d(TAG,"picked day:" + which);
							// If the user checked the item, add it to the selected items
							mSelectedItems.add(which);
						} else if (mSelectedItems.contains(which)) {
							// Else, if the item is already in the array, remove it 
							Mlog.d(TAG,"removed day:" + which);
							// The index is boxed so the call removes the matching value, not the
							// element at that position.
							mSelectedItems.remove(Integer.valueOf(which));
						}
					}
				})
		.setPositiveButton(getString(R.string.button_set), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener may be missing after recreation, so it is checked before use.
				if (mListener != null)
					mListener.onPickDaysDialogMessage(calculateDays(mSelectedItems));
			}
		})
		.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel reports back without a mask, so the caller keeps its previous days.
				if (mListener != null)
					mListener.onPickDaysDialogMessageCancel();				
			}
		});

		return builder.create();
	}

	private void populateSelectedDays(int days) {
		List<Integer> myList = new ArrayList<Integer>();
		
		// 127 is all seven bits set; a value outside 0..127 leaves the list empty and adds
		// nothing.
		if ((days >= 0) && (days <= 127))
			myList = StringHelper.convertDaysToIntList(days);
		
		if (!myList.isEmpty()) 
			mSelectedItems.addAll(myList);
	}

	/**
	 * Sets bit i for each index i; for example, [0, 2] gives 1 + 4 = 5. The double from Math.pow
	 * is narrowed back to int by the compound assignment.
	 */
	final int calculateDays(ArrayList<Integer> daysList) {
		int binaryDays = 0;
		for (int aDay : daysList) {
			Mlog.d(TAG, "adding day:" + aDay);
			binaryDays += Math.pow(2, aDay);
		}
		Mlog.d(TAG, "days = " + binaryDays);

		return binaryDays;
	}

	
}
