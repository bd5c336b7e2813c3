/*
 * Shows either the terms text or the privacy text, with a matching toolbar title, chosen by the
 * intent's "requestType" extra.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zallavia.android.pain.R;

public class EulaActivity extends DefaultFragmentActivityActionBar {
	TextView text ;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        text = (TextView)findViewById(R.id.eulaText);
        // Only the exact value "terms" selects the terms text; any other value shows the privacy
        // text.
        if(this.getIntent().getExtras().getString("requestType").equals("terms")){
		text.setText(getString(R.string.uela));
		getSupportActionBar().setTitle(getString(R.string.label_terms));
        }else{
        	text.setText(getString(R.string.privacy));
    		getSupportActionBar().setTitle(getString(R.string.label_privacy));
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, including the toolbar back arrow, simply closes the screen.
		finish();
		return true;
	}
}
