/*
 * Asks the user for an invite code. On Send, the text is trimmed and checked; a non-empty code is
 * uppercased, sent to AlarmService with the action "connect_to_user", and then passed to the host
 * activity. The host must implement InsertInviteListener, which onAttach enforces by cast, and the
 * reference is cleared in onDetach.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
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

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.pain.R;

import java.util.Locale;

public class InsertInviteCodeFragment extends DialogFragment {

    /**
     * Holds the activity between onAttach and onDetach and is null outside that window.
     */
    InsertInviteListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
        builder.setTitle(R.string.more_menu_title_enter_code);
        final View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.insert_invite_code, null);
        builder.setView(rootView);
        final EditText text = (EditText) rootView.findViewById(R.id.insert_invite_code_field);
        builder.setPositiveButton(R.string.button_send_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // validateCode returns null for a blank field and has already shown the error on
                // the field.
                String code = validateCode(text);
                if (code != null) {
                    // The service request is started before the host is told about the code.
                    sendInviteCode(code);
                    listener.onInsertInviteCode(code);
                }
            }
        });
        builder.setNegativeButton(R.string.button_no_code, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });
        return builder.create();
    }

    /**
     * The code travels to the service as the "code" extra on an intent whose action is
     * "connect_to_user".
     */
    final void sendInviteCode(String code) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction("connect_to_user");
        intent.putExtra("code", code);
        getActivity().startService(intent);
    }

    /**
     * For input "  ab12 ", the result is "AB12". Locale.US keeps the uppercasing the same whatever
     * the device language is.
     */
    final String validateCode(EditText editText) {
        String text = editText.getText().toString().trim();
        String res = null;
        // Checked after trimming, so input of only spaces is rejected like an empty field.
        if (!TextUtils.isEmpty(text)) {
            res = text.trim().toUpperCase( Locale.US );
            editText.setError(null);
        } else {
            editText.setError(editText.getContext().getString(R.string.err_code_not_empty));
        }
        return res;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message naming the activity, so a host that lacks the interface
            // fails as soon as it attaches.
            listener = (InsertInviteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding a detached activity.
        listener = null;
    }

    public interface InsertInviteListener {
        public void onInsertInviteCode(String code);
    }
}
