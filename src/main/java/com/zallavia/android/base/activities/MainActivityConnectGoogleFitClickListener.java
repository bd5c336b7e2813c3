/*
 * Handles a button of the fitness connect dialog. It does not start the connection itself; instead
 * it posts a LaunchGoogleFitConnectDialog event on the shared bus, and subscribers react to that
 * event.
 */
package com.zallavia.android.base.activities;

import android.content.DialogInterface;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.LaunchGoogleFitConnectDialog;

class MainActivityConnectGoogleFitClickListener implements DialogInterface.OnClickListener {

    final MainActivity.GoogleFitConnectDialog dialog;

    MainActivityConnectGoogleFitClickListener(MainActivity.GoogleFitConnectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BusProvider.getInstance().post(new LaunchGoogleFitConnectDialog());
    }
}
