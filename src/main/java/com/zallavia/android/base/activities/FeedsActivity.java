/*
 * Hosts a FeedFragment in feeds_fragment_container under a toolbar and navigation drawer. The
 * fragment is added only on a fresh start; after recreation the fragment manager brings back the
 * one it already holds.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.fragments.FeedFragment;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.pain.R;

public class FeedsActivity extends DefaultActivitySideDrawer {
	private FeedFragment feedFragment;
	Bundle saveState = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.updates);
		initNavigationDrawer(toolbar, DrawerNavigationScreen.FEED);

		if (savedInstanceState == null) {
			// The field is set only on this path, so after recreation feedFragment stays null even
			// though the fragment is on screen.
			feedFragment = FeedFragment.newInstance();
			getFragmentManager().beginTransaction()
					.replace(R.id.feeds_fragment_container, feedFragment)
					.commit();
		}
	}

	// Handles UserUpdatedEvent by delegating to the base class.
	@Override
	@Subscribe
	public void onUserUpdated(UserUpdatedEvent event) {
		super.onUserUpdated(event);
	}
}
