/*
 * Shows a refill reminder dialog for one ScheduleGroup passed in the fragment arguments, with the
 * medicine's name, a pill image and a message built from the group's refill type. onCreate
 * restores the group before onCreateDialog reads it and binds the coupon views; onStart then asks
 * GoodRxHelper for coupon data when coupons are enabled, and the answer comes back through
 * onGoodRxDataFetched, which fills the header and reveals the coupon layout. The refill button
 * hands the same group to RefillDialogFragment, the later button dismisses, and in the US locale a
 * third button opens GetCouponsActivity.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.activities.GetCouponsActivity;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.RX_TYPE;
import com.zallavia.android.base.helpers.GoodRxHelper;
import com.zallavia.android.base.helpers.GoodRxTask;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.Locale;

public class PreRefillDialogFragment extends DialogFragment implements GoodRxTask.GoodRxListener {
	private static final String tag = "PreRefillDialogFragment";
	private ScheduleGroup group;
	private static final String ARG_ITEM = "item";
	private static final String US = "US";
	View goodRxLayout;
	TextView goodRxHeader;

    @Override
    public void onStart() {
        super.onStart();
        // The lookup runs on every start, only when coupons are enabled, with this fragment as the
        // listener that receives the result.
        if (GoodRxHelper.isCouponsEnabled(getActivity())) {
            new GoodRxHelper(this).getRxCoupons(group);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance always sets the arguments, so the group is available here before
		// onCreateDialog uses it.
		if (getArguments() != null) {
			group = (ScheduleGroup) getArguments().getSerializable(ARG_ITEM);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
		
		builder.setTitle(R.string.refill_dialog_title);
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.prerefill_dialog, null);		
		
		builder.setView(view);
		
		builder.setNegativeButton(R.string.prerefill_dialog_refill_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showRefillDialog();
			}
		});
		
		builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		TextView pillNameText = (TextView) view
				.findViewById(R.id.prerefill_dialog_pill_name);
		TextView messageText = (TextView) view
				.findViewById(R.id.prerefill_dialog_message);
		ImageView pillImage = (ImageView) view
				.findViewById(R.id.prerefill_dialog_pill_image);
		
		// The bitmap is drawn from the medicine's stored shape and color.
		Bitmap bitmap = UIHelper.createPillBitmap(group.getMedicine().getShape(), group.getMedicine().getColor(), getActivity());

		pillNameText.setText(group.getMedicine().getName());
		pillImage.setImageBitmap(bitmap);

		// For any refill type other than DAYS or PILLS, the message stays empty.
		String s = "";
		if (group.getRefillType().equals(RX_TYPE.DAYS)) {		
			// The number of days from now until the stock's next reminder date, worked out by
			// ScheduleHelper.
			Integer daysLeft = ScheduleHelper.getDaysLeft(group.getStock().getNextStockReminder(), getActivity());
			s = getString(R.string.message_notification_refill, group.getMedicine().getName(), daysLeft.toString());			
		}
		else if (group.getRefillType().equals(RX_TYPE.PILLS)) {
			// The current pill count is rounded by StringHelper where needed and inserted into the
			// format string.
			s = String.format(
					getString(R.string.medinfo_refill_pills_left),
					StringHelper.roundFloatIfNeeded(group.getCurrentPills()));
		}
		messageText.setText(s);

        // These views are kept in fields so that onGoodRxDataFetched can update them after the
        // dialog is built.
        goodRxLayout = view.findViewById(R.id.good_rx_layout);
        goodRxHeader = (TextView)view.findViewById(R.id.good_rx_header);
		// The coupon button is added only when the default locale's country is "US"; in other
		// locales the dialog has just two buttons.
		if (Locale.getDefault().getCountry().equals(US)) {
			builder.setPositiveButton(R.string.get_coupon_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), GetCouponsActivity.class);
					startActivity(intent);
				}
			});
		}

		return builder.create();
	}
	
	/**
	 * The local tag hides the field of the same name, so the refill dialog is tagged with
	 * RefillDialogFragment's simple name. It is shown through the activity's fragment manager.
	 */
	final void showRefillDialog() {
		String tag = RefillDialogFragment.class.getSimpleName();
		RefillDialogFragment newFragment = RefillDialogFragment.newInstance(group);
		newFragment.show(getActivity().getFragmentManager(), tag);
	}
	
	/**
	 * The group travels as a Serializable argument, so it can be restored by onCreate.
	 */
	public static PreRefillDialogFragment newInstance(ScheduleGroup group) {
		PreRefillDialogFragment fragment = new PreRefillDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ITEM, group);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * The layout is shown only for a non-empty price; otherwise it keeps its inflated visibility.
     * Any exception from the update is swallowed.
     */
    @Override
    public void onGoodRxDataFetched(GoodRxTask.GetCouponLine result) {
        String priceText = result.price;
        try {
            if (!TextUtils.isEmpty(priceText)) {
                String text = getString(R.string.med_details_good_rx_starting_from, priceText);
                goodRxHeader.setText(text);
                goodRxLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {}
    }
}
