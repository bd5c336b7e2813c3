/*
 * Asks for a new password and its confirmation, and shows the error state passed to newInstance;
 * the dialog does not validate input itself. A caller that finds errors can create a new instance
 * with flags and messages describing them. Change hands both EditText views to the host activity's
 * OnChangeInputListener, which reads the text itself. Cancel calls onCancelClicked on the host,
 * and the dialog also registers itself with the event bus when it builds its view.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.pain.R;

public class ChangePasswordDialog extends DialogFragment {
	private EditText password;
	private EditText reTypePassword;
    private OnChangeInputListener callback;

    public interface OnChangeInputListener {
        void onChangeClicked(EditText password, EditText reTypePassword);
        void onCancelClicked();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BusProvider.getInstance().register(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.change_password_dialog, null);
		builder.setView(view);
		builder.setTitle(getString(R.string.label_change_password));
		Bundle bundle = getArguments();
		boolean isPasswordEmpty = bundle.getBoolean("isPasswordEmpty");
		boolean isRetypePasswordEmpty = bundle.getBoolean("isRetypePasswordEmpty");
		boolean isPasswordsEqual = bundle.getBoolean("isPasswordsEqual");
		String passwordError = bundle.getString("passwordError");
		String reTypePasswordError = bundle.getString("reTypePasswordError");

		password = (EditText) view.findViewById(R.id.password);
		reTypePassword = (EditText) view.findViewById(R.id.retype_password);
		// Both fields get the default typeface and a password transformation, so each typed
		// character is shown masked.
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		reTypePassword.setTypeface(Typeface.DEFAULT);
		reTypePassword.setTransformationMethod(new PasswordTransformationMethod());

		// The empty flag takes precedence; otherwise passwordError is shown, and a null value
		// leaves no error.
		password.setError(isPasswordEmpty ? getString(R.string.err_password_not_empty) : passwordError);
		// Precedence for the confirmation field is: empty flag, then an explicit
		// reTypePasswordError, then the mismatch message. For example, not empty, null error and
		// isPasswordsEqual false gives err_password_not_equal.
		reTypePassword.setError(isRetypePasswordEmpty ? getString(R.string.err_password_not_empty) : null);
		if (!isRetypePasswordEmpty) {
			if (reTypePasswordError != null){
				reTypePassword.setError(reTypePasswordError);
			} else {
				reTypePassword.setError(isPasswordsEqual ? null : getString(R.string.err_password_not_equal));
			}
		}

		// The default button behaviour dismisses the dialog after each click, so any retry needs a
		// new instance.
		builder.setPositiveButton(R.string.button_change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onChangeClicked();
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
			}
		});
		
		return builder.create();
	}
	
	/**
	 * Packs the error state into arguments so onCreateDialog can show it; null error strings mean
	 * no custom message.
	 */
	public static ChangePasswordDialog newInstance(boolean isPasswordEmpty, boolean isRetypePasswordEmpty, boolean isPasswordsEqual, String passwordError, String reTypePasswordError){
		ChangePasswordDialog dialog = new ChangePasswordDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isPasswordEmpty", isPasswordEmpty);
		bundle.putBoolean("isRetypePasswordEmpty", isRetypePasswordEmpty);
		bundle.putBoolean("isPasswordsEqual", isPasswordsEqual);
		bundle.putString("passwordError", passwordError);
		bundle.putString("reTypePasswordError", reTypePasswordError);
		dialog.setArguments(bundle);
		return dialog;
	}

	protected void onChangeClicked() {
        // Passes the views rather than strings, so the host sees whatever text is in the fields at
        // click time.
        callback.onChangeClicked(password, reTypePassword);
	}

    protected void onCancelClicked() {
        callback.onCancelClicked();
	}

	//lifecycle
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// A host that fails the cast is rethrown as ClassCastException at attach time.
		try {
            callback = (OnChangeInputListener) getActivity();
		} catch (Exception all) {
            throw new ClassCastException("Activity must implement OnNameInputListener");
		}
	}

}
