/*
 * Hosts a GoodRxFragment for the default user and keeps a progress indicator showing until the
 * fragment reports back through onGetCouponsFinish. The fragment is tagged with its simple class
 * name, so a recreated activity can find the existing instance again instead of adding a second
 * one.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zallavia.android.base.client.fragments.GoodRxFragment;
import com.zallavia.android.base.client.fragments.RequestRXCouponFragment;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.pain.R;

public class GetCouponsActivity extends DefaultFragmentActivityActionBar implements GoodRxFragment.GoodRxFragmentListener {
	private GoodRxFragment goodRxFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.get_coupons_screen);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle(getString(R.string.get_coupon_tile));

		User user = getApplicationContext().getDefaultUser();
		// The progress indicator is shown before the fragment exists; only onGetCouponsFinish
		// hides it.
		showProgress();

		if (savedInstanceState == null) {
	    	goodRxFragment = GoodRxFragment.newInstance(user);
	        getFragmentManager().beginTransaction()
	        	.replace(R.id.get_coupons_list, goodRxFragment, GoodRxFragment.class.getSimpleName())
	        	.commit();
		} else {
			// Looks the fragment up by the same tag used when it was added, because the fragment
			// manager restores it on recreation.
			goodRxFragment = (GoodRxFragment)getFragmentManager().findFragmentByTag(GoodRxFragment.class.getSimpleName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.good_rx_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.good_rx_menu_discount_card:
			new RequestRXCouponFragment().show(getFragmentManager(), RequestRXCouponFragment.class.getSimpleName());
			break;
		}
		// Home finishes the screen, and the event is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onGetCouponsFinish() {
		hideProgress();
	}
}
