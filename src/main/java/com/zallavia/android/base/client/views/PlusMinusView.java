/*
 * A numeric stepper widget: a text field between minus and plus buttons, holding a float value
 * kept between a minimum and a maximum and moved by a step. A tap moves the value by one step. A
 * long press starts a Handler loop that moves it by four steps every 100 ms until the finger
 * lifts. Text typed into the field is parsed back into value, clamped, and snapped to the step
 * grid. updateViews draws value as an integer or with two decimals, depending on whether the step
 * is whole.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.text.NumberFormat;
import java.text.ParseException;

public class PlusMinusView extends RelativeLayout {

	private ImageButton qunatMinus;
	private ImageButton qunatPlus;
	private TextView qunatText;
	
	float value;
	float minValue;
	float maxValue;
	float stepValue;
	
	Handler handler;
	
	/**
	 * Ends the long-press repeat when the finger lifts or the touch is cancelled by removing both
	 * pending message codes. It
	 * returns false so the button still handles the touch for its click and long-click listeners.
	 */
	private OnTouchListener stopRepeatListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				handler.removeMessages(1);
				handler.removeMessages(-1);
			}
			return false;
		}
	};
	
	/**
	 * Must run before any other method, because it creates the child views and the handler they
	 * all use. When attrs is null, value stays at the field default 0, so with step 0.25 the field
	 * first shows "0.00".
	 */
	public void init(AttributeSet attrs)
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.plus_minus_widget, null);
		addView(view);
		qunatText = (TextView) view.findViewById(R.id.plus_minus_widget_number);
		qunatMinus = (ImageButton) view.findViewById(R.id.plus_minus_widget_minus);
		qunatPlus = (ImageButton) view.findViewById(R.id.plus_minus_widget_plus);
		
		// Each message moves value and then reposts itself after 100 ms, so the loop runs until
		// stopRepeatListener removes the pending message. Code 1 raises the value and -1 lowers
		// it, each by four steps: 1.0 at the default step of 0.25.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case -1:
						decreaseValue(stepValue*4);
						updateViews();
						sendEmptyMessageDelayed(-1, 100);
						break;
					case 1:
						increaseValue(stepValue*4);
						updateViews();
						sendEmptyMessageDelayed(1, 100);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		minValue = 0.25f;
		maxValue = 10000.0f;
		stepValue = 0.25f;
		
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, com.zallavia.android.client.R.styleable.PlusMinusView);
			
			value = ta.getFloat(com.zallavia.android.client.R.styleable.PlusMinusView_value, 1.0f);
			stepValue = ta.getFloat(com.zallavia.android.client.R.styleable.PlusMinusView_step, 0.25f);
			minValue = ta.getFloat(com.zallavia.android.client.R.styleable.PlusMinusView_min, 0.25f);
			maxValue = ta.getFloat(com.zallavia.android.client.R.styleable.PlusMinusView_max, 10000.0f);
			
			ta.recycle();
		}

		// Runs before the watcher is attached, so this first setText is not parsed back. Every
		// later updateViews call does trigger afterTextChanged, which re-reads the formatted text
		// into value.
		updateViews();
		
		qunatText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float newVal = 0.0f;
				try {
					// Parses with the default-locale NumberFormat, the same locale String.format
					// uses in updateViews. If that fails, commas become dots for Float.valueOf,
					// and if that also fails the value falls to 0.
					newVal = NumberFormat.getInstance().parse(s.toString()).floatValue();
				} catch (ParseException e) {
					try {
						Mlog.e("plusminusWidget", s.toString());
						String value = s.toString().replace(",", ".");
						newVal = Float.valueOf(value);
					} catch (NumberFormatException nfe) {
						Mlog.e("plusminusWidget", "Error");
						newVal = 0.0f;
					}
				}
				
				// Above max becomes max, and anything in (0, min] becomes min. Everything else,
				// including 0 and negatives, snaps to the nearest multiple of step: with step
				// 0.25, typed 1.3 gives 1.3/0.25 = 5.2, rounded to 5, so 1.25. The text itself is
				// not rewritten here.
				if (newVal > maxValue) {
					value = maxValue;
				} else {
					if (newVal <= minValue && newVal > 0) {
						value = minValue;
					} else {
						if ((newVal % stepValue) != 0) {
							value = stepValue * Math.round(newVal / stepValue);
						} else {
							value = newVal;
						}
					}
				}

			}
		});

		qunatMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseValue(stepValue);
				updateViews();
			}
		});

		// The first repeat fires after 100 ms. Returning true consumes the long click, so onClick
		// does not also fire when the finger lifts.
		qunatMinus.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				handler.sendEmptyMessageDelayed(-1, 100);
				return true;
			}
		});
		qunatMinus.setOnTouchListener(stopRepeatListener);

		qunatPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseValue(stepValue);
				updateViews();
			}
		});
		qunatPlus.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				handler.sendEmptyMessageDelayed(1, 100);
				return true;
			}
		});
		qunatPlus.setOnTouchListener(stopRepeatListener);
	}

	public PlusMinusView(Context context) {
		super(context);
		
		init(null);
	}

	public PlusMinusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(attrs);

	}

	public PlusMinusView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(attrs);
	}

	/**
	 * Clamps only at max and does not redraw; callers follow it with updateViews.
	 */
	final void increaseValue(float step) {
		value += step;
		if (value > maxValue)
			value = maxValue;
	}

	/**
	 * Any result at or below minValue becomes minValue, so the value never drops under the minimum
	 * by stepping.
	 */
	final void decreaseValue(float step) {
		value -= step;
		if (value <= minValue)
			value = minValue;
	}

	public float getValue() {
		
		return value;
	}

	/**
	 * Stores val with no clamping against the limits or the step.
	 */
	public void setValue(float val) {
		this.value = val;
		updateViews();
	}
	
	/**
	 * Ignores a step smaller than minValue and keeps the old one.
	 */
	public void setStepValue(float val) {
		if (val >= minValue) {
			this.stepValue = val;
			updateViews();
		}
	}
	
	/**
	 * True when step has no fractional part: 1.0 gives true, 0.25 gives false.
	 */
	private boolean isIntegerStep() {
		return ((int)stepValue == stepValue);
	}

	/**
	 * Assigns all four without checking that min <= val <= max.
	 */
	public void setValues(float val, float min, float max, float step) {
		this.value = val;
		this.minValue = min;
		this.maxValue = max;
		this.stepValue = step;
		
		updateViews();
	}
	
	/**
	 * With a whole step the cast truncates, so 2.7 shows as "2". Otherwise two decimals are shown
	 * and decimal input is allowed.
	 */
	final void updateViews() {
		if (isIntegerStep()) {
			qunatText.setText(String.format("%d", (int)value));
			qunatText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			qunatText.setText(String.format("%.2f", value));
			qunatText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		}
	}

	/**
	 * Returns only the superclass state; value, the limits and the step are not added to it.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

}
