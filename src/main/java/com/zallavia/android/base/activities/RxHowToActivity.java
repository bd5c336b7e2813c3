/*
 * Shows one fixed help text in the shared text-page layout, under a toolbar with a back icon that
 * closes the screen.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zallavia.android.pain.R;

/**
 * How to use the HelpRx card (from HelpRXCouponFragment).
 */
public class RxHowToActivity extends DefaultFragmentActivityActionBar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_page_screen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle(R.string.rx_how_to_title);
		((TextView) findViewById(R.id.text_page_content)).setText(R.string.rx_how_to_text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's navigation icon reports android.R.id.home, and finishing returns to the
		// calling screen; other items go to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
