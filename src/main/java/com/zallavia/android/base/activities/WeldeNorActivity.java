/*
 * Thin subclass of the Human API ConnectActivity whose onCreate only calls the parent's.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;

import co.weldenor.connectsdk.ConnectActivity;

public class WeldeNorActivity extends ConnectActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
