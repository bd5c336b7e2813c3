/*
 * Lets the user pick a dose amount and a medication type, and returns both to the caller as an
 * activity result. onCreate reads the title, the messages and an optional starting value and type
 * from the launching intent. setTypeConfiguration loads one entry of the MedTypeArray list into
 * the NumberPicker and the units label; the units row opens a list of those entries to choose
 * from. OK and the back key both return RESULT_OK through doSave, and only the cancel button
 * returns RESULT_CANCELED.
 */
package com.zallavia.android.base.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallavia.android.base.client.enums.MedType;
import com.zallavia.android.base.client.enums.MedTypeArray;
import com.zallavia.android.base.client.widget.NumberPicker;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;

public class TypeInputDialog extends Activity 
{
	/**
	 * The title and both message extras are read with getInt and passed to setTitle or setText, so
	 * callers supply string resource ids.
	 */
	public final static String EXTRA_TITLE = "extra_title";
	public final static String EXTRA_SHORT_MESSAGE = "extra_short_message";
	public final static String EXTRA_LONG_MESSAGE = "extra_long_message";
	/**
	 * A float starting dose, applied only together with EXTRA_TYPE and only when it is above zero.
	 */
	public final static String EXTRA_VALUE = "extra_init_value";
	/**
	 * A position in the MedTypeArray list; it is read on input and written back on save from the
	 * picker's units.
	 */
	public final static String EXTRA_TYPE = "extra_type";
	public final static String EXTRA_DOSE = "extra_dose";
	public final static String EXTRA_TEXT = "extra_text";
	public final static String EXTRA_HIDE_HTTP_TEST = "extra_hide_http_test";
	
		
	private EditText mEtInput;
	private TextView mTvShortMsg;
	private TextView mTvLongMsg;
	
	private Button mBtnOk;
	private Button mBtnCancel;
	private TextView mUnits;
	private NumberPicker numberPicker;
	private View.OnClickListener mBtnOkOnClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			doSave();
		}
	};
	private Button mBtnTest;
	
	private View.OnClickListener mBtnCancelOnClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	private RadioGroup groupType;

	private RadioGroup.OnCheckedChangeListener mBtnRadioOnClick = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			setTypeConfiguration(0);
		}
	};
	private ArrayList<RadioButton> radioArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.doze_input);
		
		// The launching intent must carry extras, because the bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getInt(EXTRA_TITLE));
		
		initViews();
		
		if ( bundle.containsKey(EXTRA_SHORT_MESSAGE) )
		{
			mTvShortMsg.setText( bundle.getInt(EXTRA_SHORT_MESSAGE) );
		}
		
		if ( bundle.containsKey(EXTRA_LONG_MESSAGE) )
		{
			mTvLongMsg.setText( bundle.getInt(EXTRA_LONG_MESSAGE) );
			mTvLongMsg.setVisibility(View.VISIBLE);
		}

		// The type is applied first because setTypeConfiguration sets that type's default value,
		// which the given value then overwrites: with a default of 1 and EXTRA_VALUE 2.5 the
		// picker ends at 2.5. If either extra is missing or the value is not positive, neither the
		// picker nor the units label is configured here.
		if (bundle.containsKey(EXTRA_VALUE) && bundle.containsKey(EXTRA_TYPE) && bundle.getFloat(EXTRA_VALUE) > 0) {
			setTypeConfiguration(bundle.getInt(EXTRA_TYPE));
			numberPicker.setValue(bundle.getFloat(EXTRA_VALUE));
			
		}

		// assign event listeners
		assignListeners();
		
	}
	
	private void initViews()
	{
		mEtInput = (EditText) this.findViewById(R.id.si_et_input);
		mBtnOk = (Button) this.findViewById(R.id.si_btn_ok);
		mBtnCancel = (Button) this.findViewById(R.id.si_btn_cancel);
		groupType = (RadioGroup) this.findViewById(R.id.groupType);
		mTvShortMsg = (TextView) this.findViewById(R.id.si_tv_short_message);
		mTvLongMsg = (TextView) this.findViewById(R.id.si_tv_long_message);
		numberPicker = (NumberPicker)this.findViewById(R.id.picker);
		mUnits = (TextView) this.findViewById(R.id.units);

        this.findViewById(R.id.unitsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPickUnits(view);
            }
        });


        radioArr = new ArrayList<RadioButton>();
	
	}
	
	private void assignListeners()
	{
		mBtnOk.setOnClickListener( mBtnOkOnClick );
		mBtnCancel.setOnClickListener( mBtnCancelOnClick );
		groupType.setOnCheckedChangeListener( mBtnRadioOnClick );
	}

    public void doPickUnits(View view) {
        // Labels come from each MedType's getType in list order, so a chosen position maps back to
        // the same list index.
        CharSequence[] types = new CharSequence[MedTypeArray.getInstance(this).getMedArr().size()];
        for (int i = 0; i < MedTypeArray.getInstance(this).getMedArr().size(); i++) {
            types[i] = MedTypeArray.getInstance(this).getMedArr().get(i).getType();
        }
        // Item 0 is always preselected, whatever type is current; there is no cancel button, so
        // closing the dialog any other way changes nothing.
        AlertDialog.Builder alert = new AlertDialog.Builder(TypeInputDialog.this).setSingleChoiceItems(types, 0, null);
        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                setTypeConfiguration(selectedPosition);
            }
        });
        alert.show();
    }

	@Override
	public void onBackPressed() {
		doSave();
	}

	final void doSave()
	{
		Intent data = new Intent();
		data.putExtra(EXTRA_DOSE, numberPicker.getValue());
		data.putExtra(EXTRA_TYPE, numberPicker.getUnits());
		// With decimals hidden, the int cast truncates the value, so 2.7 becomes "2"; otherwise
		// String.valueOf keeps the fraction, as in "2.5". The units string follows after a space.
		data.putExtra(EXTRA_TEXT, (numberPicker.isHideDecimalPoint()?String.valueOf((int)numberPicker.getValue()):String.valueOf(numberPicker.getValue())) + " " + StringHelper.getDoseString(numberPicker.getUnits(), this));
		setResult(RESULT_OK, data);
		finish();
	}
	/**
	 * Needs a non-empty type list; with an empty list the fallback calls get with -1.
	 */
	final void setTypeConfiguration(int selectedPosition) {
		MedType thisType;
		// Positions past the end fall back to the last type.
		if(selectedPosition < MedTypeArray.getInstance(this).getMedArr().size()) {
			thisType = MedTypeArray.getInstance(this).getMedArr().get(selectedPosition);
		} else {
			thisType = MedTypeArray.getInstance(this).getMedArr().get(MedTypeArray.getInstance(this).getMedArr().size()-1);
		}

		numberPicker.setInteval(thisType.getInterval());
		numberPicker.setMinValue(thisType.getMin());
		numberPicker.setMaxValue(thisType.getMax());
		numberPicker.setRound(thisType.isRound());
		// The units and the label use the requested position, not the clamped one: with three
		// types, position 5 loads the settings of index 2 but stores units 5.
		numberPicker.setUnits(selectedPosition);
		// The default value is set last, after the interval, the limits and the rounding.
		numberPicker.setValue(thisType.getDefaultVal());
		mUnits.setText(StringHelper.getDoseString(selectedPosition, this));
	}

}
