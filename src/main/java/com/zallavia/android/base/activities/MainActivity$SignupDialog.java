package com.zallavia.android.base.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.util.Calendar;

/**
 * Sign-up suggestion; each creation counts one more showing and records its time.
 */
public class MainActivity$SignupDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AnalyticsHelper.sendGA("Promotion", "Sign Up dialog", "show");

        Config.increaseSuggestRegisterTimes(getActivity());
        Config.saveSuggestRegisterLastTime(getActivity(), Calendar.getInstance().getTime());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View promptsView = getActivity().getLayoutInflater().inflate(R.layout.please_signup, null);
        ImageButton closeBtn = (ImageButton ) promptsView.findViewById(R.id.suggest_signup_cancel_btn);
        Button signupBtn = (Button ) promptsView.findViewById(R.id.suggest_signup_btn);

        closeBtn.setOnClickListener(new MainActivityDismissClickListener(this));

        signupBtn.setOnClickListener(new MainActivitySignUpClickListener(this));

        // Not cancelable and not closed by touching outside, so only its own two buttons close it.
        builder.setCancelable(false);
        builder.setView(promptsView);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
