package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Asks why the user leaves the add-medicine wizard. The answers are numbered from 1 in the order
 * of R.array.questions_dialog_options; cancelling reports no answer and just closes the host.
 */
public class QuestionsFragment extends DialogFragment {

    public interface QuestionsDialogListener {
        void optionSelected(int option);

        void finishActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.questions_dialog_title);
        builder.setItems(R.array.questions_dialog_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((QuestionsDialogListener) getActivity()).optionSelected(which + 1);
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((QuestionsDialogListener) getActivity()).finishActivity();
    }
}
