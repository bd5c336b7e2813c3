package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zallavia.android.base.dialogs.PickDaysFragmentDialog;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;

/**
 * This activity is implemented as an activity that will get the data
 * and will pass the data to the startup that called it.
 *
 */
public class WeekendModeActivity extends FragmentActivity implements
        PickDaysFragmentDialog.PickDaysDialogFragmentListener{

	/**
	 * The dialog opens straight away with the stored weekend days as its starting value; the
	 * activity has no layout of its own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PickDaysFragmentDialog restoredDialog = (PickDaysFragmentDialog) getFragmentManager()
				.findFragmentByTag(PickDaysFragmentDialog.class.getSimpleName());
		if (restoredDialog != null) {
			restoredDialog.setListener(this);
			return;
		}

		//the default value of the picker will be what we have in the preferences
		PickDaysFragmentDialog pickDaysFragDialog = PickDaysFragmentDialog.newInstance(Config.loadWeekendModeDaysPref(this));
		Mlog.d("WeekendModeActivity.onCreate:","The state now is: " + Config.loadWeekendModeDaysPref(this) +
                " the days: " + StringHelper.convertDaysIntToString(Config.loadWeekendModeDaysPref(this),this));
		pickDaysFragDialog.setListener(this);
		pickDaysFragDialog.show(getFragmentManager(), PickDaysFragmentDialog.class.getSimpleName());
	}

	/**
	 * The picked days go back to the caller as an int under "weekend_mode_days" with RESULT_OK.
	 */
	@Override
	public void onPickDaysDialogMessage(int daysData) {
		Intent intent = new Intent();
		intent.putExtra("weekend_mode_days", daysData);
		setResult(RESULT_OK, intent);
		Mlog.d("onPickDaysDialogMessage", "the weekend days you've just picked:" + StringHelper.convertDaysIntToString(daysData,this));
		finish();
	}

	@Override
	public void onPickDaysDialogMessageCancel() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

}
