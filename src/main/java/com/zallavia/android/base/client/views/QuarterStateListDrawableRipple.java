/*
 * Builds the same quarter state list but with only three colors. There is no closed-pressed
 * drawable, so a pressed, unselected quarter matches stateClosed and keeps the closed color. The
 * state arrays are public and static, so other code can read the same specs.
 */
package com.zallavia.android.base.client.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.zallavia.android.pain.R;

/**
 *  Represents one quarter of a pillbox, with different states.
 */

public class QuarterStateListDrawableRipple extends StateListDrawable {
	
	private PillBoxQuarter.QUARTER quarter;
	
	
	public static int[] stateClosed = { -android.R.attr.state_selected };
	public static int[] stateClosedPressed = { -android.R.attr.state_selected, android.R.attr.state_pressed	 };
	public static int[] stateOpened = { android.R.attr.state_selected };
	public static int[] stateOpenedPressed = { android.R.attr.state_selected, android.R.attr.state_pressed	 };
	
	/**
	 * Constructs a QuarterStateListDrawableRipple which may serve a drawable for 
	 * button's states.
	 * 
	 * @param quarter Which quarter of the pillbox this is. (top_left, top_right, bottom_left, bottom_right)
	 * @param context A context of the caller.
	 */
	@SuppressLint("NewApi")
	public QuarterStateListDrawableRipple(PillBoxQuarter.QUARTER quarter, final Context context) {

	    this.quarter = quarter;

		int pillboxColorClosed = context.getResources().getColor(R.color.pillboxColorClosed);

		int pillboxColorOpened = context.getResources().getColor(R.color.pillboxColorOpened);
		int pillboxColorOpenedPressed = context.getResources().getColor(R.color.pillboxColorOpenedPressed);

		QuarterDrawable stateCloseDrawable = new QuarterDrawable(quarter, pillboxColorClosed, context);
		QuarterDrawable stateOpenedDrawable = new QuarterDrawable(quarter, pillboxColorOpened, context);
		QuarterDrawable stateOpenedPressedDrawable = new QuarterDrawable(quarter, pillboxColorOpenedPressed, context);
		
		// stateClosed can go first because it has no pressed variant and matches every unselected
		// state. The opened-pressed entry must come before the opened one, or the opened one would
		// always win.
		addState(stateClosed, stateCloseDrawable);
		addState(stateOpenedPressed, stateOpenedPressedDrawable);
		addState(stateOpened, stateOpenedDrawable);
		
		// Catches any state no entry above matched and shows the closed drawable.
		addState(StateSet.WILD_CARD, stateCloseDrawable);  // always last line
	}
}
