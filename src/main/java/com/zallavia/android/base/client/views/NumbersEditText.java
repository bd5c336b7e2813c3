/*
 * An EditText that reads its content as a float, rounds the result to two decimal places and
 * writes the rounded value back as its own text.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;

import java.text.NumberFormat;
import java.text.ParseException;

@Deprecated
public class NumbersEditText extends EditText {
	
	public NumbersEditText(Context context) {
		super(context);
		init();
	}
	
	public NumbersEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public NumbersEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
	}

	public float getNumber() {
		// If both parse attempts below fail, the result stays 0 and the field is rewritten as
		// "0.0".
		float number = 0;
		try {
			NumberFormat format = NumberFormat.getInstance();
			// The default-locale parser is tried first. If it fails, commas are swapped for dots
			// and Float.valueOf is tried, so "2,5" can still read as 2.5.
			number = format.parse(this.getText().toString()).floatValue();
		} catch (ParseException e) {
			try {
				Mlog.e("getNumberFromString","Error - formatting string to float, Trying second attempt");
				String result = getText().toString().replace(",", ".");
				number = Float.valueOf(result);
			} catch (NumberFormatException nfe) {
				Mlog.e("getNumberFromString","Error - Could not format string to float");
			}
		}

		number = StringHelper.roundFloatAfterDot(number, 2);
		// Writing the rounded number back replaces what the user typed with the String.valueOf
		// form.
		setText(String.valueOf(number));
		return number;
	}
}
