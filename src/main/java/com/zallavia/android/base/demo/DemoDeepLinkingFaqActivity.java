/*
 * Shows one fixed FAQ answer when opened by a VIEW intent with a data URI, and reports the page to
 * App Indexing while it is visible. onCreate builds the API client and finds the views, then sends
 * the launch intent through onNewIntent. onStart connects the client and starts a view action.
 * onStop ends that same action, then disconnects.
 */
package com.zallavia.android.base.demo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zallavia.android.base.activities.DefaultFragmentActivityActionBar;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

public class DemoDeepLinkingFaqActivity extends DefaultFragmentActivityActionBar {

	TextView txvTitle;

	TextView txvContent;

	private final static String TAG = DemoDeepLinkingFaqActivity.class.getSimpleName();

	/**
	 * Title, app URI and web URL describe this page to App Indexing. They are passed unchanged to
	 * both the start and end calls.
	 */
	static final String TITLE = "FAQ - How do I export my medication history in an excel";
	static final Uri APP_URI = Uri.parse("android-app://com.zallavia.android.client/http/dosely.example/faqs/how-do-i-export-my-medication-history-in-an-excel");
	static final Uri WEB_URL =Uri.parse("http://dosely.example/faqs/how-do-i-export-my-medication-history-in-an-excel");

	/**
	 * Built in onCreate, connected in onStart, and disconnected in onStop. It lives for the
	 * activity's whole life.
	 */
	private GoogleApiClient mClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_faq_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        getSupportActionBar().setTitle(getString(R.string.settings_faqs));
		mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	    
	    txvTitle = (TextView) findViewById(R.id.faq_item_title);
		txvContent = (TextView) findViewById(R.id.faq_item_text);
	
		// Must run after the text views are found, because a matching intent writes to them.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		String dataString = intent.getDataString();

		Mlog.d(TAG, "action=" + action);
		Mlog.d(TAG, "data=" + dataString);

		if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
			// Takes the text after the last slash, for example "a/b/faq-7" gives "faq-7". With no
			// slash, lastIndexOf returns -1, so the whole string is kept. A trailing slash gives
			// an empty id. The id is only logged.
			String id = dataString.substring(dataString.lastIndexOf("/") + 1);
			Mlog.d(TAG, "faqId="+id);
			
			txvTitle.setText("How do I export my medication history in an excel?");
			txvContent.setText("1. Tap on 'Report' at the bottom of the screen\n2. You can edit the dates and medications and tap 'Send'\n3. Tap 'Export to Excel'\n4. Enter your email address and tap 'Send'");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The start call below is made right after connect(), in the same onStart.
		mClient.connect();
		// Built with the same four arguments that onStop uses, so the end call refers to the same
		// action.
		Action viewAction = Action.newAction("http://schema.org/ViewAction", TITLE, WEB_URL, APP_URI);
		AppIndex.AppIndexApi.start(mClient, viewAction);
	}

	@Override
	public void onStop() {
		Action viewAction = Action.newAction("http://schema.org/ViewAction", TITLE, WEB_URL, APP_URI);
		// The action is ended before disconnect(), while the client is still connected, and
		// super.onStop runs last.
		AppIndex.AppIndexApi.end(mClient, viewAction);
		mClient.disconnect();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other items are not handled but still reported as consumed.
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
		}
		return true;
	}
}
