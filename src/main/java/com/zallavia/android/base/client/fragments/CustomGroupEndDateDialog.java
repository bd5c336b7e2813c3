/*
 * Lets the user type a free-text group end date into a dialog and hands it to the target fragment,
 * which must implement GroupEndDateDialogCAllback. Each edit reports the trimmed text at once, so
 * OK adds nothing and only closes the dialog. Cancel instead reports the continuous end-date
 * string.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;

import com.zallavia.android.base.client.fragments.GroupEndDateDialog.GroupEndDateDialogCAllback;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.pain.R;

public class CustomGroupEndDateDialog extends DialogFragment {

    GroupEndDateDialogCAllback callback;
    
    public static CustomGroupEndDateDialog newInstance(){
    	return new CustomGroupEndDateDialog();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs setTargetFragment to be called with an implementing fragment before the dialog is
        // shown; any other fragment type makes this cast throw ClassCastException.
        callback = (GroupEndDateDialogCAllback) getTargetFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.group_end_date_custom_dialog_title));        
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.group_custom_end_date, null);
        EditText textBox = (EditText) v.findViewById(R.id.group_custom_end_date_text);
        textBox.addTextChangedListener(new TextWatcherAdapter(){
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every keystroke, so the callback gets each partial value, e.g. typing "5
				// d" reports "5", then "5" again (the space is trimmed), then "5 d".
				String endDate = s.toString().trim();							
				callback.onGroupEndDateSet(endDate);
			}
		});
        
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {        		        		        		
        		
        	}
		});
        
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// Replaces whatever was reported while typing with the continuous end-date text.
        		callback.onGroupEndDateSet(getString(R.string.group_end_date_continuous));
        	}
		});

        builder.setView(textBox);
        return builder.create();
    }
}
