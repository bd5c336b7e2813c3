/*
 * Shows the stored discount coupon in a dialog without a title bar. The coupon is loaded once
 * through Config and its member number, BIN, group number, PCN and formatted expiration are placed
 * into the layout. A share control inside the layout reloads the coupon when tapped, fills an SMS
 * text from a string resource and passes it to the share helper. The positive button only closes
 * the dialog, and the negative button opens the how-to activity.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zallavia.android.base.activities.RxHowToActivity;
import com.zallavia.android.base.dataobjects.RXCouponObject;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HelpRXCouponFragment extends DialogFragment {

	/**
	 * HTML template whose positional placeholders are filled in the order member ID, group, BIN
	 * and PCN, the same order the share listener passes to String.format.
	 */
	private static final String body = "<div dir=\"auto\"><div><div class=\"adM\">\n</div><p style=\"font-weight:bold;font-size:18px\">" +
			"Here's The Discount Card You Requested</p>\n<div style=\"font-size:14px;background-color:#eee;padding:10px\">" +
			"\n\n<p style=\"margin:5px 0px\">&nbsp;</p>\n" +
			"<p style=\"margin:5px 0px\"><span style=\"font-weight:bold;font-size:16px\">" +
			"Show The Information Below To Your Pharmacist:</span></p>\n" +
			"<table cellpadding=\"10\" cellspacing=\"0\" style=\"margin:20px;border:2px dashed black\"><tbody><tr>\n" +
			"<td>Member ID: <span style=\"font-size:16px;font-weight:bold\">%1$s</span></td>\n" +
			"<td>RxGroup: <span style=\"font-size:16px;font-weight:bold\">%2$s</span></td></tr>\n" +
			"<tr><td>RxBin: <span style=\"font-size:16px;font-weight:bold\">%3$s</span></td>\n" +
			"<td>RxPCN: <span style=\"font-size:16px;font-weight:bold\">%4$s</span></td></tr>\n" +
			"</tbody></table>\n" +
			"<p style=\"margin:5px 0px\">Questions? Call: <a href=\"tel:1-800-555-0100\" value=\"+18005550199\" target=\"_blank\">1-800-555-0199</a>\n" +
			"<p style=\"margin:5px 0px\">&nbsp;</p>\n\n" +
			"<p style=\"margin:5px 0px\"><span style=\"font-weight:bold\">Easy To Follow Instructions</span></p>\n" +
			"<p style=\"margin:5px 0px\">&nbsp;</p>\n" +
			"<p style=\"margin:5px 0px\">1. Print, text or email this coupon.</p>\n" +
			"<p style=\"margin:5px 0px\">2. Bring the coupon and your prescription to any participating pharmacy.</p>\n" +
			"<p style=\"margin:5px 0px\">3. Present the coupon to the pharmacist and save!</p>\n" +
			"<p style=\"margin:5px 0px\">There are no hidden fees or obligations to use this coupon. " +
			"This coupon will help you save on most medications at most U.S. pharmacies.</p>\n" +
			"\n<p style=\"margin:5px 0px\">&nbsp;</p>\n\n<p style=\"margin:5px 0px\">&nbsp;</p>" +
			"\n<p style=\"margin:5px 0px\"><span style=\"font-weight:bold\">For The Pharmacist</span></p>\n" +
			"<p style=\"margin:5px 0px\">&nbsp;</p>\n\n" +
			"<p style=\"margin:5px 0px\">This coupon displays a contracted rate based on agreements between " +
			"your pharmacy or purchasing group and a Pharmacy Benefit Manager (PBM).</p>\n" +
			"<p style=\"margin:5px 0px\">Please use the above BIN, PCN " +
			"and Group number to adjudicate.</p>\n" +
			"<p style=\"margin:5px 0px\">If you have any questions about how to process this coupon, please call</p>\n\n" +
			"<p style=\"margin:5px 0px\">&nbsp;</p>\n" +
			"<div style=\"font-size:10px;background-color:#eee;padding:10px\">\n" +
			"</div>";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loaded once to fill the views. The share listener loads its own copy at click time, so a
        // share reflects whatever Config holds at that moment.
        final RXCouponObject obj = Config.loadRXCoupon(getActivity().getApplicationContext());

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View rootView = inflater.inflate(R.layout.rx_coupon, null);
		builder.setView(rootView);

        TextView memberNumber = (TextView) rootView.findViewById(R.id.rx_coupon_member_content);
        TextView BIN = (TextView) rootView.findViewById(R.id.rx_coupon_BIN_content);
        TextView grpNumber = (TextView) rootView.findViewById(R.id.rx_coupon_grp_content);
        TextView PCN = (TextView) rootView.findViewById(R.id.rx_coupon_pcn_content);
        TextView expiration = (TextView) rootView.findViewById(R.id.rx_expiration_day);
        // With no Locale argument, SimpleDateFormat uses the default locale. "LLL d y" gives a
        // standalone abbreviated month, an unpadded day and the year.
        String expirationDate = new SimpleDateFormat("LLL d y").format(new Date(obj.ExpirationDate));
        memberNumber.setText(obj.MemberNumber);
        BIN.setText(obj.BIN);
        grpNumber.setText(obj.GroupNumber);
        PCN.setText(obj.PCN);
        expiration.setText(expirationDate);

        // Attached to a view inside the layout rather than to a dialog button, so tapping it does
        // not close the dialog.
        View.OnClickListener shareClsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                RXCouponObject obj = Config.loadRXCoupon(context.getApplicationContext());
                String expirationDate = new SimpleDateFormat("LLL d y").format(new Date(obj.ExpirationDate));
                // The resource string must take five arguments in this order: member number, group
                // number, BIN, PCN and expiration date.
                String sms = String.format(context.getString(R.string.rx_coupon_sms_content),
                        obj.MemberNumber,
                        obj.GroupNumber,
                        obj.BIN,
                        obj.PCN,
                        expirationDate);

                String shareTitle = getString(R.string.rx_send_coupon);
                String emailSubject = getString(R.string.rx_coupon_email_title);
                String emailBody = String.format(body, obj.MemberNumber, obj.GroupNumber, obj.BIN, obj.PCN);
                // The helper receives the SMS text, the chooser title, the email subject and the
                // activity context.
                GeneralHelper.openShareEmailPickerIntent(sms, shareTitle, emailSubject, context);
            }
        };
		// A null listener means the button does nothing beyond the dialog's own closing.
		builder.setPositiveButton(R.string.button_ok, null);
		// The negative slot is reused for the how-to screen rather than for cancelling.
		builder.setNegativeButton(R.string.rx_how_to_us_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				onHowToUseClick();
			}
		});

        final AlertDialog dlg =  builder.create();
        // Removes the title bar on the built dialog before it is returned and shown.
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView.findViewById(R.id.rx_coupon_share).setOnClickListener(shareClsListener);
		return dlg;
	}

	/**
	 * Starts the how-to screen from the hosting activity.
	 */
	final void onHowToUseClick() {
		Intent intent = new Intent(getActivity(), RxHowToActivity.class);
		getActivity().startActivity(intent);
	}
}
