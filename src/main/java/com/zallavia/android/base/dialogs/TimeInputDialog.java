/*
 * Lets the user pick times of day and weekdays, and returns them to the caller as a float array of
 * hours and an int bitmask of days. onCreate reads the extras. initViews then maps each hour
 * toggle by the hour part of its tag, after which initAutoHours and initDays check the toggles for
 * the incoming times and days. Touching an hour toggle stores its hour, minutes and the toggle
 * itself in fields; a long press reads these to open a TimeChangeDialog, which can rewrite one
 * toggle's time. OK and the back key both end in doSave, which reads the toggles' tags back, while
 * Cancel returns RESULT_CANCELED.
 */
package com.zallavia.android.base.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TimeInputDialog extends Activity {
	
	public static final String RADIO_ITEMS = "radio_items";
	public static final String ID_ITEMS = "id_items";
	public static final String EMAIL_ITEMS = "email_items";
	
	/**
	 * The title and message extras are read with getInt and passed to setTitle and setText, so
	 * callers must put string resource ids here, not text.
	 */
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_SHORT_MESSAGE = "extra_short_message";
	public static final String EXTRA_LONG_MESSAGE = "extra_long_message";
	/**
	 * EXTRA_VALUE is used only as the result key for the chosen times, while EXTRA_DAYS carries a
	 * day bitmask both in and out. EXTRA_AUTO_SET_TIME is the incoming float array of hours.
	 */
	public static final String EXTRA_VALUE = "extra_init_value";
	public static final String EXTRA_DAYS = "extra_init_days";
	public static final String EXTRA_AUTO_SET_TIME = "auto_set_time";
	public static final String EXTRA_HIDE_HTTP_TEST = "extra_hide_http_test";
	
	
	private TextView mTvShortMsg; 
	private TextView mTvLongMsg;
	private LinearLayout mParentLayout;
	private LinearLayout mDaysLayout;
	
	private Button mBtnOk;
	private Button mBtnCancel;
	private ArrayList<CheckBox> checkArr;
	
	GestureDetector gestureDetector;
	
	/**
	 * Set by an hour toggle's touch listener from that toggle's tag, then read by the long-press
	 * handler to preset the dialog and to know which toggle was pressed.
	 */
	int hour;
	int minutes;
	ToggleButton lastToggle;
	/**
	 * Keyed by the hour part of each toggle's tag as found in initViews, for example "7" for
	 * "7:00". Later tag edits keep the same hour, so the key stays valid.
	 */
	HashMap<String, ToggleButton> toggleMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_input);
		Bundle extras = getIntent().getExtras();
		setTitle(extras.getInt(EXTRA_TITLE));
		checkArr = new ArrayList<CheckBox>();
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// findViews
		initViews();
		// parse Extras
	    if (extras.containsKey(EXTRA_SHORT_MESSAGE)) {
			mTvShortMsg.setText(extras.getInt(EXTRA_SHORT_MESSAGE));
		}
		if (extras.containsKey(EXTRA_LONG_MESSAGE)) {
			mTvLongMsg.setText(extras.getInt(EXTRA_LONG_MESSAGE));
			mTvLongMsg.setVisibility(View.VISIBLE);
		}
		// init listeners
		assignListeners();
		// parse auto set time extra and days extra
		float[] hours = extras.getFloatArray(EXTRA_AUTO_SET_TIME);
		// This must run after initViews, because it looks toggles up in toggleMap, which initViews
		// fills.
		if (hours!=null) {
			this.initAutoHours(hours);
		}
		// getInt returns 0 when the key is absent, so a missing days extra falls into the "no
		// days" case and the day toggles keep their layout state.
		int days = extras.getInt(EXTRA_DAYS);
		// if passed 0 (no days) or 0111 1111 (all days) then forget we ever got it 
		if (days != 0 && days != 127) {
			this.initDays(days);
		}
		
	}
	
	/**
	 * Each float is an hour with the minutes as a fraction. For 7.5, the toggle keyed "7" gets
	 * minutes round(0.5*60)=30 and is labelled and tagged "7:30". Hours that have no toggle in the
	 * map are skipped.
	 */
	private void initAutoHours(float[] hours) {
		for (float hour: hours) {
			ToggleButton hourIndicator = toggleMap.get(String.valueOf((int)hour));
			if (hourIndicator==null)
				continue;
			// find minutes:
			double hourDouble = hour;
			// For 8.05 this gives round(3.0)=3, which the next lines pad to "03".
			int minutes = (int)Math.round((hourDouble-Math.floor(hourDouble))*60);
			String minuteString = String.valueOf(minutes);
			if (minutes<10)
				minuteString = "0"+minuteString;
			String hourKey = String.valueOf((int)hour)+":"+minuteString;
			// In 12-hour form, hour 13 becomes "1:MM" with PM and hour 9 stays "9:MM" with AM. The
			// label is set for both states so it does not change when toggled.
			if (Config.loadAMPMPref(this)) {
				String clockString = "";
				String amString = "";
				if ((int)hour > 12) {
					clockString = String.valueOf((int)hour-12);
					amString = "PM";
				} else {
					clockString = String.valueOf((int)hour);
					amString = (hour<12?"AM":"PM");
				}
				hourIndicator.setText(clockString + ":" + minuteString + "\n" + amString);
				hourIndicator.setTextOn(clockString + ":" + minuteString + "\n" + amString);
				hourIndicator.setTextOff(clockString + ":" + minuteString + "\n" + amString);
			} else {
				String onText = String.valueOf((int)hour)+":"+minuteString;
				hourIndicator.setTextOn(onText);
				hourIndicator.setTextOff(onText);
				hourIndicator.setText(onText);
			}
			// The tag now carries the real minutes, which doSave and the touch listener parse. The
			// map key is not changed.
			hourIndicator.setTag(hourKey);
			hourIndicator.setChecked(true);
		}
	}
	
	/**
	 * Bit i of days decides the toggle at child position i. For example, days=5 (binary 101)
	 * checks positions 0 and 2 and unchecks the others. Only the first seven children are looked
	 * at, and children that are not toggles are skipped.
	 */
	private void initDays(int days) {
		for (int i=0;i<7;i++) {
			if (this.mDaysLayout.getChildAt(i) instanceof ToggleButton) {
				ToggleButton button = 
					(ToggleButton)this.mDaysLayout.getChildAt(i);
				if ((days & (int)Math.pow(2.0, i))>0) {
					// position i represents day i. check it
					Mlog.d("initDays", "days chosen found "+i);
					button.setChecked(true);
				} else {
					button.setChecked(false);
				}
			}
			
		}
	}

	/**
	 * Scans every LinearLayout child of the parent layout except the days row. Each ToggleButton
	 * in those rows must carry a String tag of the form hour:minutes, because the split and parse
	 * rely on it.
	 */
	private void initViews() {
		mBtnOk = (Button)findViewById(R.id.si_btn_ok);
		mBtnCancel = (Button)findViewById(R.id.si_btn_cancel);
		
		mParentLayout = (LinearLayout)findViewById(R.id.layout);
		mDaysLayout = (LinearLayout)findViewById(R.id.days);
		mTvShortMsg = (TextView)findViewById(R.id.si_tv_short_message);
		mTvLongMsg = (TextView)findViewById(R.id.si_tv_long_message);
		this.toggleMap = new HashMap<String, ToggleButton>();
		// With the AM/PM preference on, labels below switch to 12-hour form.
		boolean isAmPm = Config.loadAMPMPref(this);
		for (int i=0; i<this.mParentLayout.getChildCount(); i++) {
			if ((this.mParentLayout.getChildAt(i) instanceof LinearLayout)
					&& (this.mParentLayout.getChildAt(i).getId() != R.id.days)) {
				LinearLayout curRow = (LinearLayout)this.mParentLayout.getChildAt(i);
				for (int j=0; j<curRow.getChildCount(); j++) {
					if (curRow.getChildAt(j) instanceof ToggleButton) {
						Mlog.d("initViews", "adding item with tag "+
								curRow.getChildAt(j).getTag());
						this.toggleMap.put(
								((String)curRow.getChildAt(j).getTag()).split(":")[0], 
								((ToggleButton)curRow.getChildAt(j)) 
								);
						((ToggleButton)curRow.getChildAt(j)).setOnTouchListener(new View.OnTouchListener() {
							
							// Records the touched toggle's time and the toggle itself before
							// passing the event to the gesture detector. Returning false leaves
							// the event to the toggle, so a plain tap still checks or unchecks it.
							public boolean onTouch(View v, MotionEvent event) {
								// pass to gesture detector, react
								Mlog.d("HourToggle", "Touch");
								
								hour = Integer.parseInt(((String)v.getTag()).split(":")[0]);
								minutes = Integer.parseInt(((String)v.getTag()).split(":")[1]);
								lastToggle = (ToggleButton)v;
								gestureDetector.onTouchEvent(event);
								return false;
							}
						});
						// Tag "15:00" is shown as "3:00" with PM, and "12:00" stays "12:00" with
						// PM.
						if (isAmPm) {
							// AM/PM preference: show the hour in 12-hour form with AM/PM
							String temp = ((String)curRow.getChildAt(j).getTag());
							String hourString = temp.split(":")[0];
							String minString = temp.split(":")[1];
							int hour = Integer.parseInt(hourString);
							String amString = "";
							if (hour > 12) {
								hourString = String.valueOf(hour-12);
								amString = "PM";
							} else {
								amString = (hour<12?"AM":"PM");
							}
							((ToggleButton)curRow.getChildAt(j)).setText(hourString+":"+minString+"\n"+amString);
							((ToggleButton)curRow.getChildAt(j)).setTextOn(hourString+":"+minString+"\n"+amString);
							((ToggleButton)curRow.getChildAt(j)).setTextOff(hourString+":"+minString+"\n"+amString);
						}
					} // is a togglebutton
				}
			} // row & not days row
		}
		// set the days
		String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		// getShortWeekdays has an empty entry at index 0 and Calendar day numbers from 1, so the
		// child at position i gets the locale's short name for day i+1, starting from Sunday.
		for (int i=0; i< this.mDaysLayout.getChildCount(); i++) {
			if (this.mDaysLayout.getChildAt(i) instanceof ToggleButton) {
				Mlog.d("initViews", "set day: "+weekdays[i+1]);// weekdays start at 1
				((ToggleButton)this.mDaysLayout.getChildAt(i)).setText(weekdays[i+1]);
				((ToggleButton)this.mDaysLayout.getChildAt(i)).setTextOn(weekdays[i+1]);
				((ToggleButton)this.mDaysLayout.getChildAt(i)).setTextOff(weekdays[i+1]);
			}
		}
	}
	
	/**
	 * OK and the back key both go through doSave, so leaving by either one returns the current
	 * selection as RESULT_OK.
	 */
	private View.OnClickListener mBtnOkOnClick = new View.OnClickListener() {
		
		public void onClick(View view) {
			doSave();
		}
	};
	
	private View.OnClickListener mBtnCancelOnClick = new View.OnClickListener() {
		
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	
	private View.OnClickListener mBtnTestOnClick = new View.OnClickListener() {
		
		public void onClick(View view) {
		}
	};

	/**
	 * The back key saves instead of cancelling, so the caller gets RESULT_OK here too.
	 */
	@Override
	public void onBackPressed() {
		doSave();
	}

	private void assignListeners() {
		mBtnOk.setOnClickListener(mBtnOkOnClick);
		mBtnCancel.setOnClickListener(mBtnCancelOnClick);
	}
	
	/**
	 * Walks hour keys 0 to 23 in order, so the result array is sorted by hour. The layout must
	 * provide a toggle for every one of these keys. Each checked toggle adds hour + minutes/60,
	 * parsed from its current tag.
	 */
	final void doSave() {
		Intent mResultIntent = new Intent();
		ArrayList<Float> hoursFloats = new ArrayList<Float>();
		// determine which hours are on on that day !
		for (int i=0; i<24; i++) {
			ToggleButton hourIndicator = this.toggleMap.get(String.valueOf(i));
			if (hourIndicator.isChecked()) {
				int hour = Integer.parseInt(((String)hourIndicator.getTag()).split(":")[0]);
				int minutes = Integer.parseInt(((String)hourIndicator.getTag()).split(":")[1]);
				// A tag of "7:45" gives 7 + 45/60 = 7.75.
				float finalHour = hour+minutes/60.0F;
				hoursFloats.add(finalHour);
			}
		}
		
		// Copied into a primitive float array because the result extra is stored as float[].
		float[] hoursArr = new float[hoursFloats.size()];
		int j=0;
		for (float hour: hoursFloats) {
			hoursArr[j++] = hour;
		}
		
		// get days, to be sent in an int: the sum of 2^x for every chosen day,
		// where x is the day toggle's tag
		int daysArg = 0;
		// Each checked day toggle's tag is parsed as a bit index. Tags "1" and "3" give 2+8=10.
		// Math.pow returns a double, and the compound += narrows the sum back to int.
		for (int k=0; k<this.mDaysLayout.getChildCount(); k++) {
			if (this.mDaysLayout.getChildAt(k) instanceof ToggleButton) {
				ToggleButton daytoggle = (ToggleButton)this.mDaysLayout.getChildAt(k);
				if (daytoggle.isChecked()) {
					daysArg += Math.pow(2, Integer.parseInt((String)daytoggle.getTag()));
				}
			}
		}
		// 127 has bits 0 to 6 set, meaning every day. onCreate treats both 0 and 127 as "leave the
		// day toggles alone".
		if (daysArg==0) {
			// got none? OR never set days? either way 
			daysArg = 127;
		}
		Mlog.d("Schedule", "days chosen in binary: "+daysArg);
		
		mResultIntent.putExtra(EXTRA_DAYS, daysArg);
		mResultIntent.putExtra(EXTRA_VALUE, hoursArr);
		setResult(RESULT_OK, mResultIntent);
		finish();
	}
	
	/**
	 * Only long press is handled. It opens a TimeChangeDialog preset with the hour and minutes
	 * that the touch listener stored just before.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
		
		@Override
		public void onLongPress(MotionEvent e) {
			Mlog.d("MyGestureDetector", "MyGestureDetector onLongPress");
			super.onLongPress(e);
			Vibrator vibrator = (Vibrator)TimeInputDialog.this.getSystemService(TimeInputDialog.VIBRATOR_SERVICE);
			// A 35 ms vibration confirms the long press before the dialog opens.
			vibrator.vibrate(35);
			final TimeChangeDialog dialog = new TimeChangeDialog(TimeInputDialog.this, hour, minutes);
			final Button okButton = (Button)dialog.findViewById(R.id.si_btn_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					final TimePicker picker = (TimePicker)dialog.findViewById(R.id.picker);
					// Clearing focus commits a value still being typed in the picker before it is
					// read.
					picker.clearFocus();
					if (dialog.isShowing())
						dialog.dismiss();
					// The pressed toggle is unchecked first. The toggle for the picked hour is
					// then checked, so picking a different hour moves the selection, and picking
					// the same hour checks the same toggle again.
					if (lastToggle!=null)
						if (lastToggle.isChecked()) {
							lastToggle.setChecked(false);
						}
					// find proper toggle button and fill it in
					for(int i=0; i<24; i++) {
						ToggleButton toggle = toggleMap.get(String.valueOf(i));
						if ((toggle!=null) 
								&& toggle.getTag().toString().split(":")[0].equals(String.valueOf((picker.getCurrentHour())))) {
							
							// found it. set it and its tag and its toggles
							// DEFINITLY DUPLICATED CODE
							String minuteString = String.valueOf(picker.getCurrentMinute());
							if (picker.getCurrentMinute()<10)
								minuteString = "0"+minuteString;
							if (Config.loadAMPMPref(TimeInputDialog.this)) {
								String clockString;
								String amString;
								if (picker.getCurrentHour() > 12) {
									clockString = String.valueOf(picker.getCurrentHour()-12);
									amString = "PM";
								} else {
									clockString = String.valueOf(picker.getCurrentHour());
									amString = (picker.getCurrentHour()<12?"AM":"PM");
								}
								toggle.setText(clockString + ":" + minuteString + "\n" + amString);
								toggle.setTextOn(clockString + ":" + minuteString + "\n" + amString);
								toggle.setTextOff(clockString + ":" + minuteString + "\n" + amString);
							} else {
								
								toggle.setText(String.valueOf(picker.getCurrentHour())+":"+minuteString);
								toggle.setTextOn(String.valueOf(picker.getCurrentHour())+":"+minuteString);
								toggle.setTextOff(String.valueOf(picker.getCurrentHour())+":"+minuteString);
							}
							// Updating the tag makes doSave return 14 + 5/60 for the example
							// above.
							toggle.setTag(String.valueOf(picker.getCurrentHour())+":"+minuteString);
							toggle.setChecked(true);
							toggle.invalidate();
							break;
							
						}
					}
				}
			});
			Button cancelButton = (Button)dialog.findViewById(R.id.si_btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Cancel only closes the dialog; no toggle is changed.
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});
			dialog.show();
			
		}

	}
}
