/*
 * Hosts the appointments list inside the side-drawer screen and gives it a floating button that
 * opens the appointment editor. onCreate sets up the toolbar title and drawer, wires the button,
 * and adds the list fragment only on a fresh start. A restored activity reuses the fragment
 * already restored by the fragment manager.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.fragments.AppointmentsListFragment;
import com.zallavia.android.base.client.views.fab.FabButton;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.pain.R;

public class AppointmentsListActivity extends DefaultActivitySideDrawer {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_appointments);
		setMaterialTransitions();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.appointments_title));
		
		// Marks APPOINTMENTS as the current screen in the navigation drawer.
		initNavigationDrawer(toolbar, DefaultActivitySideDrawer.DrawerNavigationScreen.APPOINTMENTS);
		
		FabButton fab = (FabButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tap is logged before the editor opens.
				new AloomaWrapper().trackEvent("add appointment", "appointments list");
				openAddAppointmentScreen();
			}
		});


		// Only add the fragment when there is a container and we're not being restored
		// from a previous state, or else we could end up with overlapping fragments.
		if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
			// Create a new Fragment to be placed in the activity layout
			AppointmentsListFragment appointmentListFragment = AppointmentsListFragment.newInstance(0, null);

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, appointmentListFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage_appointments_menue, menu);
		return true;
	}

	/**
	 * Opens EditAppointmentActivity with no appointment extra. It passes the slideFromBottom flag
	 * and an INITIATOR tag naming this list as the source.
	 */
	final void openAddAppointmentScreen() {

		Intent intent = new Intent(this, EditAppointmentActivity.class);
		intent.putExtra("slideFromBottom", true);
		intent.putExtra("INITIATOR", "appointments list");
		startActivity(intent);
	}
	
	@Override
	@Subscribe
	public void onUserUpdated(UserUpdatedEvent event) {
		super.onUserUpdated(event);
	}

}
