/*
 * Builds a state list for one pillbox quarter from four QuarterDrawables, one for each mix of
 * selected (opened) and pressed, with colors read from resources. All four share the quarter's
 * geometry and differ only in fill color.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.zallavia.android.pain.R;

/**
 *  Represents one quarter of a pillbox, with different states.
 */

public class QuarterStateListDrawable extends StateListDrawable {
	
	private PillBoxQuarter.QUARTER quarter;
	
	
	/**
	 * A negative attribute means the state must be absent, so closed means not selected.
	 */
	private static int[] stateClosed = { -android.R.attr.state_selected };
	private static int[] stateClosedPressed = { -android.R.attr.state_selected, android.R.attr.state_pressed	 };
	private static int[] stateOpened = { android.R.attr.state_selected };
	private static int[] stateOpenedPressed = { android.R.attr.state_selected, android.R.attr.state_pressed	 };
	
	/**
	 * Constructs a QuarterStateListDrawable which may serve a drawable for 
	 * button's states.
	 * 
	 * @param quarter Which quarter of the pillbox this is. (top_left, top_right, bottom_left, bottom_right)
	 * @param context A context of the caller.
	 */
	public QuarterStateListDrawable(PillBoxQuarter.QUARTER quarter, final Context context) {

	    this.quarter = quarter;

		int pillboxColorClosed = context.getResources().getColor(R.color.pillboxColorClosed);
		int pillboxColorClosedPressed = context.getResources().getColor(R.color.pillboxColorClosedPressed);

		int pillboxColorOpened = context.getResources().getColor(R.color.pillboxColorOpened);
		int pillboxColorOpenedPressed = context.getResources().getColor(R.color.pillboxColorOpenedPressed);

		QuarterDrawable stateCloseDrawable = new QuarterDrawable(quarter, pillboxColorClosed, context);
		QuarterDrawable stateClosePressedDrawable = new QuarterDrawable(quarter, pillboxColorClosedPressed, context);
		QuarterDrawable stateOpenedDrawable = new QuarterDrawable(quarter, pillboxColorOpened, context);
		QuarterDrawable stateOpenedPressedDrawable = new QuarterDrawable(quarter, pillboxColorOpenedPressed, context);

		// StateListDrawable uses the first entry whose spec matches. The pressed specs therefore
		// come first; otherwise a pressed quarter would match the plain closed or opened entry and
		// never show its pressed color.
		addState(stateClosedPressed, stateClosePressedDrawable);
		addState(stateOpenedPressed, stateOpenedPressedDrawable);
		addState(stateClosed, stateCloseDrawable);
		addState(stateOpened, stateOpenedDrawable);
		
		// The wildcard matches any state, so it must come last or it would hide every entry added
		// after it. It reuses the closed drawable as the fallback.
		addState(StateSet.WILD_CARD, stateCloseDrawable);  // always last line
	}

}
