/*
 * Shows a non-cancelable dialog that asks for a first and last name and reports the result to the
 * hosting activity through OnNameInputListener. Text watchers copy each edit into firstName and
 * lastName, and the OK click checks those copies through validateFields. Validation runs in a
 * listener attached after the dialog is shown, so a failed check leaves the dialog open with field
 * errors. Cancel reports onNameInputCancelled, and an argument flag picks which of two explanatory
 * messages stays visible.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.pain.R;

public class AddMyNameFragment extends DialogFragment {
    /**
     * Set in onAttach from the host activity; both button handlers call it without a null check.
     */
    private OnNameInputListener callback;

    /**
     * Both stay null until the user edits the matching field; validateFields treats null and ""
     * alike because TextUtils.isEmpty accepts both.
     */
    String firstName;
    String lastName;

    private TextView firstNameText;
    private TextView lastNameText;

    public interface OnNameInputListener {
        public void onNameInput(String usrFirstName, String usrLastName);

        public void onNameInputCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads the flag written by newInstance; if the key is absent, getBoolean returns false
		// and the recipient message is kept.
		boolean isExplainMedFriend = getArguments().getBoolean("isExplainMedFriend");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.add_my_name_screen, null);
		builder.setView(view);
		// Both the builder and the fragment are made non-cancelable, so back presses and outside
		// touches do nothing and only the two buttons close the dialog.
		builder.setCancelable(false);
		setCancelable(false);
		builder.setTitle(R.string.message_enter_name);

		firstNameText = (TextView) view.findViewById(R.id.user_first_name);
		firstNameText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                firstName = s.toString();
            }
        });
		lastNameText = (TextView) view.findViewById(R.id.user_last_name);
		lastNameText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                lastName = s.toString();
            }
        });

		TextView msgExplainMedFriend = (TextView) view.findViewById(R.id.msg_explain_med_friend);
		TextView msgExplainRecipient = (TextView) view.findViewById(R.id.msg_explain_recipient);
		// Exactly one message stays visible: true hides the recipient text, false hides the
		// med-friend text.
		if (isExplainMedFriend) {
			msgExplainRecipient.setVisibility(View.GONE);
		} else {
			msgExplainMedFriend.setVisibility(View.GONE);
		}

		// A null listener still creates the button, but getButton returns it only once the dialog
		// is shown, so the real handler is attached in onShow.
		builder.setPositiveButton(R.string.button_ok, null);

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

				onCancelClicked();
			}
		});
		final AlertDialog alertDialog = builder.create();
		// the positive button gets its own listener so the dialog stays open while validation fails
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
			public void onShow(DialogInterface dialog) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
						// On failure the field errors set by validateFields stay visible and
						// nothing is dismissed; on success the callback runs before dismiss.
						if (validateFields()) {
                            onSetClicked();
                            alertDialog.dismiss();
                        }
					}
				});
			}
		});

		return alertDialog;
	}

	/**
	 * Both checks always run, so two empty fields show two errors at once and return false; a
	 * whitespace-only name passes because only length is tested.
	 */
	final boolean validateFields() {

        boolean firstNameIsValid = true;
        boolean lastNameIsValid = false;
        if (TextUtils.isEmpty(firstName)) {
            firstNameText.setError(getString(R.string.err_first_name_not_empty));
            firstNameIsValid = false;
        }

        if (TextUtils.isEmpty(lastName)) {
            lastNameText.setError(getString(R.string.err_last_name_not_empty));
		} else {
            lastNameIsValid = true;
        }

        return firstNameIsValid && lastNameIsValid;
	}

    protected void onCancelClicked() {
        callback.onNameInputCancelled();
    }

	protected void onSetClicked() {
		callback.onNameInput(firstName, lastName);
	}

	//lifecycle
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Any failure to cast the host is rethrown as ClassCastException, so a host without the
        // interface fails at attach time rather than on the first button click.
        try {
            callback = (OnNameInputListener) getActivity();
        } catch (Exception all) {
            throw new ClassCastException("Activity must implement OnNameInputListener");
        }
    }

    public static AddMyNameFragment newInstance(boolean isExplainMedFriend) {
        AddMyNameFragment addMyNameFragment = new AddMyNameFragment();
		Bundle args = new Bundle();
		args.putBoolean("isExplainMedFriend", isExplainMedFriend);
		addMyNameFragment.setArguments(args);
        return addMyNameFragment;
    }
}
