package com.zallavia.android.base.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.pain.R;

/**
 * Dialog that either offers to connect Google Fit or confirms a successful connection.
 */
public class MainActivity$GoogleFitConnectDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.googlefit_connect_dialog, null);
        builder.setView(promptsView);
        TextView msgTv = (TextView)promptsView.findViewById(R.id.googlefit_dialog_msg);
        String msgStr = "";

        // Missing argument counts as false, so the connect prompt is the default.
        if (!getArguments().getBoolean("showSuccessText", false)) {
            builder.setTitle(R.string.title_connect_google_fit);
            msgStr = getString(R.string.google_fit_connect_prmo, getString(R.string.app_inapp_name));
            builder.setPositiveButton(R.string.button_connect, new MainActivityConnectGoogleFitClickListener(this));
            builder.setNegativeButton(R.string.button_cancel, null);
        } else {
            builder.setTitle("Success");
            msgStr = getString(R.string.google_fit_connect_succsess);
            builder.setPositiveButton(R.string.button_ok, null);
        }

        // The message strings are parsed as HTML, so markup in them is rendered.
        msgTv.setText(Html.fromHtml(msgStr));
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus registration is kept to the resumed period and paired with unregister in onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    /**
     * Arguments are stored in a bundle so they survive the fragment being recreated.
     */
    public static MainActivity$GoogleFitConnectDialog newInstance(boolean showSuccessText) {
        MainActivity$GoogleFitConnectDialog frag = new MainActivity$GoogleFitConnectDialog();
        Bundle args = new Bundle();
        args.putBoolean("showSuccessText", showSuccessText);
        frag.setArguments(args);
        return frag;
    }

}
