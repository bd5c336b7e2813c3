/*
 * Cycles a floating tip around one button through four positions in a fixed order. The order is
 * ABOVE, BELOW, LEFT_TO, then RIGHT_TO. The index field holds the next position and is advanced on
 * each button click. It also advances on a delayed call posted from onStart, and a label shows the
 * current position.
 */
package com.zallavia.android.base.demo;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.activities.DefaultFragmentActivityActionBar;
import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.pain.R;

public class DemoFloatingTip extends DefaultFragmentActivityActionBar {

	Button button;
	/**
	 * Next position to show, from 1 to 4. It wraps from 4 back to 1.
	 */
	int index = 1;
	private FloatingTips floatingTips;
	RelativeLayout parent;
	TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo_floating_tips);
		parent = (RelativeLayout) findViewById(R.id.parent);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonClick();
			}
		});
		text = (TextView) findViewById(R.id.text);

		floatingTips = new FloatingTips();
	}

	/**
	 * Runs on every start, including after a restart, so the delayed call shows the next position
	 * in the cycle and not always ABOVE.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Show the first tip after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onButtonClick();
			}
		}, 500);
	}

	public void onButtonClick() {
		// Called before the switch, so the previous tip's dismissal happens before the next tip is
		// shown.
		floatingTips.findAndDismiss(button);

		// Each case shows one position and moves to the next. For example, index 4 shows RIGHT_TO
		// and resets to 1. No other value is ever assigned, so the cycle never falls outside the
		// cases.
		switch(index) {
			case 1:
				showTip(FloatingTips.POS.ABOVE);
				text.setText("FloatingTips.POS.ABOVE");
				index = 2;
				break;
			case 2:
				showTip(FloatingTips.POS.BELOW);
				text.setText("FloatingTips.POS.BELOW");
				index = 3;
				break;
			case 3:
				showTip(FloatingTips.POS.LEFT_TO);
				text.setText("FloatingTips.POS.LEFT_TO");
				index = 4;
				break;
			case 4:
				showTip(FloatingTips.POS.RIGHT_TO);
				text.setText("FloatingTips.POS.RIGHT_TO");
				index = 1;
				break;
		}
	}

	public void showTip(FloatingTips.POS position) {
		// Every tip uses the same message, anchor button and parent layout; only the position
		// changes between calls.
		floatingTips.show(this, button, "This is a message", position, false, 0, 0, parent, false);
	}
}
