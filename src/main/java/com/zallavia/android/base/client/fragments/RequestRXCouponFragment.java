/*
 * Shows a dialog that offers a prescription coupon, with a logo drawn at the start of its text and
 * a button that opens the letter screen. Pressing OK builds a request URL with fixed query
 * parameters and passes it to HelpRXTask.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallavia.android.base.activities.CeoRxLetterActivity;
import com.zallavia.android.base.client.net.response.HelpRXTask;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

public class RequestRXCouponFragment extends DialogFragment {

	final static String tag = "RequestRXCouponFragment";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.rx_request_title);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.request_rx_coupon, null);
		builder.setView(v);

		v.findViewById(R.id.rx_request_explaination_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onExplainBtnClick();
			}
		});

		TextView couponText = (TextView) v.findViewById(R.id.request_rx_coupon_text);
		// Two spaces are prepended so the logo span can take over the first one while the second
		// keeps a gap before the layout's text.
		SpannableStringBuilder ssb = new SpannableStringBuilder("  " + couponText.getText());

		// add an extra character before the bitmap!!!
		Bitmap d = BitmapFactory.decodeResource(getResources(), R.drawable.helprx_logo);
		ImageSpan iSpan = new ImageSpan(getActivity(), d, ImageSpan.ALIGN_BOTTOM);
		// The span covers only index 0, the first added space, and ALIGN_BOTTOM lines the logo's
		// bottom up with the text line's bottom.
		ssb.setSpan(iSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		couponText.setText(ssb, TextView.BufferType.SPANNABLE);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				getCoupon();
			}
		});

		return builder.create();
	}

	final void onExplainBtnClick() {

		Intent intent = new Intent(getActivity(), CeoRxLetterActivity.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Builds the request URL from fixed credential, campaign, method and card-type parameters with
	 * a JSON return type, then passes its string form to HelpRXTask together with the hosting
	 * activity.
	 */
	public void getCoupon() {

		Uri url = new Uri.Builder()
				.scheme("https")
				.authority("www.scriptrelief.com")
				.path("services/ContactServiceQS.aspx")
				.appendQueryParameter("pUser", "YOUR_USER")
				.appendQueryParameter("pPass", "YOUR_PASSWORD")
				.appendQueryParameter("UTMCampaign", "New Media")
				.appendQueryParameter("UTMMedium", "Affiliate")
				.appendQueryParameter("UTMSource", "pillapp")
				.appendQueryParameter("method", "addcardrequest")
				.appendQueryParameter("ctid", "53")
				.appendQueryParameter("returnType", "json")
				.build();

		// the query holds the service credentials, so only the endpoint is logged
		Mlog.d(tag, "request coupon. url: " + url.getAuthority() + url.getPath());

		new HelpRXTask(getActivity()).execute(url.toString());
	}
}
