/*
 * Shows one ScheduleItem in a full-width dialog with a transparent background. It displays a pill
 * image, the medicine name, food instructions, the scheduled time and the dose. The constructor
 * sets up the window and layout before setupDialogInfo looks up and fills the views. The close
 * button, doClose and a touch outside all cancel the dialog.
 */
package com.zallavia.android.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavia.android.base.client.views.PillView;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;

public class PrnInformationDialog extends Dialog {

	LinearLayout mContainer;
	FrameLayout mMedicineImageHolder;
	TextView mMedicineName, mInstructions, mTime, mDose, mStatus, mInfo;
	Button mBackButton;
	ScheduleItem dbInfo;
	Context context;
	int width, height, left, right, bottom, top;
	private Paint paint;

	public PrnInformationDialog(Context context, final ScheduleItem dbInfo) {
		super(context, R.style.TestDialogTheme);

		this.context = context;
		this.dbInfo = dbInfo;
		setCanceledOnTouchOutside(true);
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prn_item_info);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the screen behind the dialog to 30%.
		params.dimAmount = 0.3f;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		
		
		// Runs last because it needs the views from the layout set above.
		setupDialogInfo();
 
	}

	private void setupDialogInfo() {
		SimpleDateFormat sdf = null;
		// The 12/24-hour preference picks the pattern, so 14:05 shows as "14:05" or "02:05 PM".
		if (Config.loadAMPMPref(context).booleanValue() == false)
			sdf = new SimpleDateFormat("HH:mm");
		else
			sdf = new SimpleDateFormat("hh:mm a");
		
		mContainer = (LinearLayout) findViewById(R.id.container);
		mMedicineImageHolder = (FrameLayout) findViewById(R.id.imgMed);
		mMedicineImageHolder.addView(new PillView(dbInfo, context));

		mMedicineName = (TextView) findViewById(R.id.txtMedName);
		mInstructions = (TextView) findViewById(R.id.txtFood);
		mDose = (TextView) findViewById(R.id.txtDose);
		mTime = (TextView) findViewById(R.id.txtTime);
		String temp = dbInfo.getGroup().getMedicine().getName();
		
		mMedicineName.setText(temp);
		// debug details are shown only for one specific account
		if (dbInfo.getGroup() != null && dbInfo.getGroup().getUser() != null && !TextUtils.isEmpty(dbInfo.getGroup().getUser().getEmail()) && dbInfo.getGroup().getUser().getEmail().equals("debug.user@mail.example")) {
			temp += "\n" + dbInfo.getId() + "(" + dbInfo.getGroup().getId() + ")";
			if (dbInfo.getGroup().getChildGroup() != null)
				temp += "->" +  dbInfo.getGroup().getChildGroup().getId();
			mMedicineName.setText(temp);
		}
		mInstructions.setText(StringHelper.instructions2String(dbInfo.getGroup().getFoodInstructions(), context));
		mTime.setText(sdf.format(dbInfo.getActualDateTime()));
		String val = String.valueOf(dbInfo.getGroup().getDose());
		// A whole-number dose drops its decimal, so 2.0 shows "2" and 2.5 stays "2.5"; the
		// dose-type word is then added after it.
		if (dbInfo.getGroup().getDose() == Math.round(dbInfo.getGroup().getDose()))
			val = String.valueOf((int) dbInfo.getGroup().getDose());
		val += " " + StringHelper.getDoseString(dbInfo.getGroup().getType(), context);
		mDose.setText(val);

		ImageView snooze = (ImageView) findViewById(R.id.btnSnooze);
		ImageView dismiss = (ImageView) findViewById(R.id.btnDismiss);

		ImageButton mBackButton = (ImageButton) findViewById(R.id.btn_close);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

	}

	/**
	 * Cancels in the same way as the close button; the View argument is ignored.
	 */
	public void doClose(View v) {
		cancel();
	}
}
