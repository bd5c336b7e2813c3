/*
 * Lets the user edit a note, prefilled from the "notes" argument, and returns it to a target
 * fragment. Save copies the field text into notes and calls the target's onActivityResult with the
 * target request code and a "notes" extra. Cancel closes the dialog without sending anything. The
 * caller must set a target fragment before Save is pressed, because sendResult calls it directly.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zallavia.android.pain.R;

public class AddNoteFragmentDialog extends DialogFragment {
    static final String tag = "AddNoteFragmentDialog";

    public static final String NOTES = "notes";

    EditText txtNote;
    String notes;

    public static AddNoteFragmentDialog newInstance(String notes) {

        AddNoteFragmentDialog addNoteFragmentDialog = new AddNoteFragmentDialog();
        Bundle args = new Bundle();
        args.putString(NOTES, notes);
        addNoteFragmentDialog.setArguments(args);
        return addNoteFragmentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.add_note, null);
		setCancelable(false);
		builder.setTitle(R.string.takedialog_addnote);
		builder.setView(view);
		txtNote = (EditText) view.findViewById(R.id.takedialog_addnote);

		Bundle b = getArguments();
		notes = b.getString(NOTES);
		// A null or empty initial note leaves the field blank; otherwise the cursor goes to the
		// end of the text, for example position 5 for "hello".
		if (!TextUtils.isEmpty(notes)) {
			txtNote.setText(notes);
			txtNote.setSelection(notes.length());
		}
		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reads the field at click time, so an erased note is sent as an empty string, not
                // the original value.
                notes = txtNote.getText().toString();
                sendResult();
            }
		});

		// The listener is empty, so Cancel only dismisses the dialog and the target fragment
		// receives no result.
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
			}
		});

        return builder.create();
	}

    public void sendResult() {
        Intent intent = new Intent();
        // The key matches NOTES, the same key newInstance uses, so the target reads the edited
        // note under one name.
        intent.putExtra(NOTES, notes);
        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
    }
}
