/*
 * Stores an int under the preference's key and shows it on a seek bar. onGetDefaultValue reads the
 * XML default, and onSetInitialValue loads the stored or default int into value. onCreateView
 * stacks the usual row above a new SeekBar, and onBindView pushes value into that bar. When the
 * user drags the bar, the change listener is asked before the int is stored, while setNewValue
 * stores without asking and redraws through notifyChanged.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference row with a seek bar from 0 to 100, stored as an int under its key.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final int MAX = 100;
	private int value;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The Integer cast expects the int from onGetDefaultValue.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(layout));
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(MAX);
		layout.addView(bar);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Index 1 is the bar, because onCreateView adds the row first and the bar second.
		SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(1);
		// The listener is removed while the progress is set, so filling the bar from value does
		// not call onProgressChanged.
		bar.setOnSeekBarChangeListener(null);
		bar.setProgress(value);
		bar.setEnabled(isEnabled());
		bar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Sets and stores the value and redraws the bar.
	 */
	public void setNewValue(int newValue) {
		value = newValue;
		persistInt(newValue);
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A listener that returns false leaves value and the stored int unchanged, though the bar
		// stays where it was dragged.
		if (fromUser && callChangeListener(progress)) {
			value = progress;
			persistInt(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
