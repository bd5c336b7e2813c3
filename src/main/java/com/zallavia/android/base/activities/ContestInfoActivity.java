/*
 * Runs a promo signup screen where the user enters an email address and joins. On a valid address
 * it records the join, turns off the promo dialog and contest card, sends a signup request, and
 * cross-fades from the join panel to a success panel. Whether the user has joined is kept in the
 * saved-instance bundle, so a recreated screen opens straight on the success panel. Screen views
 * and clicks are reported through Apptimize.track.
 */
package com.zallavia.android.base.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.dialogs.ContestInfoTermsDialog;
import com.zallavia.android.base.feed.cards.ContestCard;
import com.zallavia.android.base.helpers.AnimationHelper;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.pain.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class ContestInfoActivity extends DefaultFragmentActivityActionBar implements View.OnClickListener {

	/**
	 * Bundle key under which isJoined survives recreation.
	 */
	private static final String IS_JOINED = "isJoined";
	private MaterialEditText etxEmail;
	private User user;
	/**
	 * Becomes true only after a valid email passes onJoinClick. When true at creation, the success
	 * panel replaces the join panel.
	 */
	private boolean isJoined;
	ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contest_info_join);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //make the toolbar transparent

		isJoined = false;
		// Starts as false and takes the saved value only when restoring.
		if (savedInstanceState != null) {
			isJoined = savedInstanceState.getBoolean(IS_JOINED);
		}
		user = DatabaseManager.getInstance().getDefaultUser();
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		final Button button = (Button) findViewById(R.id.buttonJoin);
		button.setOnClickListener(this);

		etxEmail = (MaterialEditText) findViewById(R.id.editTextEmail);
		etxEmail.setOnClickListener(this);
		// The address is filled in only for a stored non-guest user. A guest, or no user at all,
		// leaves the field empty.
		if (user != null && !AuthHelper.isGuestUser(user)) {
			etxEmail.setText(user.getEmail());
		}
		
		// This listener replaces the one set just above, since a View holds one click listener.
		// After 200 ms it scrolls so that the top of the viewport sits at the join button's bottom
		// edge.
		etxEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.smoothScrollTo(0, button.getBottom());
					}
				}, 200L);
			}
		});

		((TextView) findViewById(R.id.textViewTerms)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonOk)).setOnClickListener(this);

		// Restoring shows the success panel directly, without the cross-fade used in onJoinClick.
		if (isJoined) {
			findViewById(R.id.linearLayoutJoin).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutSuccess).setVisibility(View.VISIBLE);
		}
		Apptimize.track("vsp signup activity showed");

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// The toolbar's home arrow acts as Back. Every other item goes to the parent.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. The terms link opens a dialog, OK closes the screen, and clicks
		// from any other id do nothing.
		switch (v.getId()) {
		case R.id.buttonJoin:
			onJoinClick();
			break;
		case R.id.textViewTerms:
			Apptimize.track("vsp terms button clicked");
			ContestInfoTermsDialog dialog = ContestInfoTermsDialog.newInstance();
			dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
			break;

		case R.id.buttonOk:
			Apptimize.track("vsp ok button clicked");
			finish();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_JOINED, isJoined);
		super.onSaveInstanceState(outState);
	}

	private void onJoinClick() {

		// An invalid address only sets the inline error. None of the join steps below run.
		if (!StringHelper.validateEmail(etxEmail.getText().toString())) {
			etxEmail.setError("Email address is invalid");
		} else {
			etxEmail.setError(null);
			// The join is recorded and the promo UI switched off before the request is sent,
			// rather than after it returns.
			isJoined = true;
			Config.saveViralSharePromoDialog(this, false);
			ContestCard.removeContestCard();
			WebServiceHelper.createViralSharePromoSignupRequest(etxEmail.getText().toString(), this).enqueueAndRun(this);
			UIHelper.hideKeyboard(this);
			Apptimize.track("vsp sign me up button clicked");
			// Cross-fades from the join panel to the success panel over 1000 ms.
			AnimationHelper.getSwitchViewCrossFadeAnim(findViewById(R.id.linearLayoutJoin), findViewById(R.id.linearLayoutSuccess), 1000).start();
		}

	}

}
