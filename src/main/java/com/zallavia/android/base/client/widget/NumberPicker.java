/*
 * Holds a float that only changes through setValue, which the minus and plus buttons call with the
 * value moved by one interval. setValue rounds first when the picker is round, then clamps into
 * the range, then redraws the text. setRound also rounds the stored value at once, so a round
 * picker keeps a whole number. The bounds and the interval take effect on the next setValue and do
 * not move the current value.
 */
package com.zallavia.android.base.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks a decimal value between a minimum and a maximum with minus and plus buttons that move it
 * by the interval. A round picker holds whole numbers only and shows no decimal point. The units
 * index is kept for the caller.
 */
public class NumberPicker extends LinearLayout {

    private float value;
    private float minValue = 0;
    /**
     * The upper bound starts at Float.MAX_VALUE, so the plus button never stops until setMaxValue
     * is called.
     */
    private float maxValue = Float.MAX_VALUE;
    private float interval = 1;
    private boolean round;
    private int units;

    private final TextView valueText;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press goes through setValue, so it is rounded and clamped too: with min 0,
                // interval 1 and value 0.5, the result -0.5 becomes 0.
                setValue(value - interval);
            }
        });
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(value + interval);
            }
        });
        addView(minus);
        // Zero width with weight 1 gives the text all the width left between the two buttons.
        addView(valueText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(plus);
        // The fields still hold their defaults here, so a new picker shows "0.0" until round or a
        // value is set.
        updateText();
    }

    public void setValue(float newValue) {
        if (round)
            newValue = Math.round(newValue);
        // Clamping happens after rounding: with max 10, round and value 9.6 plus 1, 10.6 rounds to
        // 11 and is held to 10.
        value = Math.max(minValue, Math.min(maxValue, newValue));
        updateText();
    }

    public float getValue() {
        return value;
    }

    public void setMinValue(float min) {
        minValue = min;
    }

    public void setMaxValue(float max) {
        maxValue = max;
    }

    public void setInteval(float step) {
        interval = step;
    }

    public void setRound(boolean isRound) {
        round = isRound;
        if (round)
            value = Math.round(value);
        updateText();
    }

    public boolean isHideDecimalPoint() {
        return round;
    }

    public void setUnits(int unitsIndex) {
        units = unitsIndex;
    }

    public int getUnits() {
        return units;
    }

    private void updateText() {
        // The int cast prints a round value without ".0"; otherwise the float's own text is shown,
        // e.g. "2.5".
        valueText.setText(round ? String.valueOf((int) value) : String.valueOf(value));
    }
}
