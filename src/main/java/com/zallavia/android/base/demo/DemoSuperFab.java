/*
 * Demo screen that sets up a toolbar and a SuperFab from its layout. Clicks on the main button and
 * on the line with id super_fab_btn_1 each show a short toast.
 */
package com.zallavia.android.base.demo;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.zallavia.android.base.activities.DefaultFragmentActivityActionBar;
import com.zallavia.android.base.client.views.SuperFab;
import com.zallavia.android.pain.R;

public class DemoSuperFab extends DefaultFragmentActivityActionBar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_super_fab);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle("FAB Menu");

		SuperFab superFab = (SuperFab) findViewById(R.id.demo_super_fab);
		// Besides the listener, a label string is passed; the same text appears in the toast.
		superFab.setMainFabClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(view.getContext(), "Add Medicine", Toast.LENGTH_SHORT).show();
			}
		}, "Add Medicine");
		// Only the line with this id gets a listener here; other lines in the layout get none from
		// this screen.
		superFab.setLineClickListener(R.id.super_fab_btn_1,new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(view.getContext(), "Line 1 click", Toast.LENGTH_SHORT).show();
			}
		});

	}
}
