package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zallavia.android.pain.R;

/**
 * The letter that explains the HelpRx card (from RequestRXCouponFragment).
 */
public class CeoRxLetterActivity extends DefaultFragmentActivityActionBar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_page_screen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle(R.string.rx_ceo_letter_title);
		((TextView) findViewById(R.id.text_page_content)).setText(R.string.rx_ceo_letter_text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
