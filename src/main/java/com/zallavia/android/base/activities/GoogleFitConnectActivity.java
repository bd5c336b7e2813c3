/*
 * Runs a Google Fit client connection whose outcome drives the screen: connecting in normal mode
 * stores the Google Fit preference as true and starts a sync, while in disconnect mode it stores
 * false and shows a toast. Both modes set RESULT_OK and finish only after a successful connection.
 * Connection failures are handled in one of two ways. Either an error dialog is shown, and
 * dismissing it closes the screen, or a resolution activity is started under REQUEST_OAUTH.
 * authInProgress keeps a second resolution from starting while one is pending, and it survives
 * recreation through the AUTH_PENDING bundle key.
 */
package com.zallavia.android.base.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.fitness.Fitness;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.service.GoogleFitService;
import com.zallavia.android.pain.R;

/**
 * Activity that connects the user to Google Fit, or, when started in disconnect mode,
 * turns the Google Fit preference off.
 */
public class GoogleFitConnectActivity extends DefaultFragmentActivityActionBar {

	public static final String tag = "fit.connect.screen";

	private GoogleApiClient mClient = null;
	
	/**
	 * Set when a resolution activity is launched and cleared in onActivityResult; a failure
	 * reported while it is true is only logged.
	 */
	boolean authInProgress = false;

	/**
	 * Request code matched in onActivityResult to recognise the return from the resolution flow.
	 */
	private static final int REQUEST_OAUTH = 1;

	private static final String AUTH_PENDING = "auth_state_pending";

	boolean isDisconnectMode = false; // the user already connected to google fit before and wants to disconnect
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_fit_connect);
		
		// The caller chooses the mode with the boolean extra "disconnectmode"; it defaults to
		// connecting.
		isDisconnectMode = getIntent().getBooleanExtra("disconnectmode", false);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle(getString(R.string.title_connect_google_fit));

		if (savedInstanceState != null) {
			// Restoring this before the client is built keeps a restarted screen from launching a
			// second resolution flow.
			authInProgress = savedInstanceState.getBoolean(AUTH_PENDING);
		}
		
		if (isDisconnectMode) {
			((TextView)findViewById(R.id.google_fit_connect_message)).setText(R.string.label_googlefit_disconnect);
		}

		initGoogleFitClient();
	}
	
	private void disconnect() {
		if (mClient != null && mClient.isConnected()) {
			Fitness.ConfigApi.disableFit(mClient);	
		}
	}

	private void initGoogleFitClient() {
		// The client comes from GoogleFitService's builder, with this activity's success and
		// failure callbacks attached.
		mClient = GoogleFitService.createGoogleFitBuilder(this)
			.addConnectionCallbacks(new ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					Mlog.d(GoogleFitConnectActivity.tag, "Google Fit connected");
					onConnectionSuccess();
				}
	
				@Override
				public void onConnectionSuspended(int cause) {
					// Only logs the reason the connection was lost.
					if (cause == ConnectionCallbacks.CAUSE_NETWORK_LOST) {
						Mlog.d(GoogleFitConnectActivity.tag, "Google Fit: Connection lost.  Cause: Network Lost.");
					} else if (cause == ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
						Mlog.d(GoogleFitConnectActivity.tag, "Google Fit: Connection lost.  Reason: Service Disconnected");
					}
				}
			})
		.addOnConnectionFailedListener(new OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Mlog.w(GoogleFitConnectActivity.tag, "Google Fit: Connection failed. Cause: " + result.toString());
				
				// The two branches depend on result.hasResolution(); one shows an error dialog and the other
				// starts the resolution flow.
				if (!result.hasResolution()) {
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), GoogleFitConnectActivity.this, 0);
					
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Dismissing the dialog ends the screen without setResult, so the
							// caller gets the default RESULT_CANCELED.
							GoogleFitConnectActivity.this.onConnectionFailed();
						}
					});
					dialog.show();
				}
				else if (!authInProgress) {
					// start resolution flow
					try {
						Mlog.w(GoogleFitConnectActivity.tag, "Google Fit: Attempting to resolve failed connection");
						// Set before starting the flow, so failures reported while it is open do
						// not start another one.
						authInProgress = true;
						result.startResolutionForResult(GoogleFitConnectActivity.this, REQUEST_OAUTH);
						
					} catch(IntentSender.SendIntentException e) {
						Mlog.e(GoogleFitConnectActivity.tag, "Google Fit: Exception while starting resolution activity", e);
						authInProgress = false;
						GoogleFitConnectActivity.this.onConnectionFailed();
					}
				}
			}
		})
		.build();
	}
	
	final void onConnectionFailed() {
		finish();
	}

	// persist whether the user is connected with google fit...
	final void onConnectionSuccess() {
		if (isDisconnectMode){
			// Disconnect mode still needs a successful connection before the preference is turned
			// off.
			disconnect();
			Config.saveBooleanPref("PREF_KEY_USE_GOOGLE_FIT", false, this);
			Toast.makeText(this, getString(R.string.toast_googlefit_disconnected), Toast.LENGTH_SHORT).show();
		}
		else {
			Config.saveBooleanPref("PREF_KEY_USE_GOOGLE_FIT", true, this);
			// Sync is started only when connecting, after the preference is already true.
			GoogleFitService.startSync(this);
		}
		// RESULT_OK tells the caller that the preference was written in either mode.
		setResult(RESULT_OK);
		finish();
	}

    @Override
    protected void onStart() {
        super.onStart();
        mClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mClient.isConnected()) {
			mClient.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == REQUEST_OAUTH ) {
            // Cleared whatever the result, so a later failure can start resolution again.
            authInProgress = false;
            if( resultCode == RESULT_OK ) {
                if (!mClient.isConnecting() &&
				    !mClient.isConnected()) {
					// Only a RESULT_OK return leads to this call, and only when both client checks
					// are false.
					mClient.connect();
                }
            }
        }
    }

	/**
	 * Save the current resolving state to restore it on activity restart
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(AUTH_PENDING, authInProgress);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving with the back arrow reports RESULT_CANCELED and writes no preference.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
