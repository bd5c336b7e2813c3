/*
 * Shows a titled single-choice list built from an array resource, with one row checked in advance,
 * and reports the result to the host activity, which must implement DialogListener. newInstance
 * writes every input into the arguments Bundle, so the framework can recreate the fragment and it
 * rebuilds the same list. A tap passes the row index and the caller's request code to the host and
 * then closes the dialog. Backing out passes only the request code.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A titled single-choice list from an array resource; the host activity gets the chosen index
 * (or the cancel) with the request code it passed.
 */
public class ListOptionsSingleItemDialogFragment extends DialogFragment {

    /**
     * Keys of the arguments Bundle; newInstance writes them, and onCreateDialog and onCancel read
     * them back.
     */
    private static final String TITLE = "title";
    private static final String ARRAY = "arrayRes";
    private static final String SELECTED = "selected";
    private static final String REQUEST_CODE = "requestCode";

    private DialogListener listener;

    public interface DialogListener {
        void onListSingleOptionDialogItemClick(int selection, int requestCode);

        void onListSingleOptionDialogCancel(int requestCode);
    }

    public static ListOptionsSingleItemDialogFragment newInstance(String title, int arrayRes, int selected, int requestCode) {
        ListOptionsSingleItemDialogFragment dialog = new ListOptionsSingleItemDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(ARRAY, arrayRes);
        args.putInt(SELECTED, selected);
        args.putInt(REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DialogListener fails here with a ClassCastException,
        // before any dialog is shown.
        listener = (DialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured as final so the click handler can pass it on; the request code
        // lets one host tell several of these dialogs apart.
        final int requestCode = getArguments().getInt(REQUEST_CODE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));
        builder.setSingleChoiceItems(getArguments().getInt(ARRAY), getArguments().getInt(SELECTED),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onListSingleOptionDialogItemClick(which, requestCode);
                        // dismiss closes the dialog without cancelling it, so a pick reaches the
                        // host only as an item click and never also as a cancel.
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onListSingleOptionDialogCancel(getArguments().getInt(REQUEST_CODE));
    }
}
