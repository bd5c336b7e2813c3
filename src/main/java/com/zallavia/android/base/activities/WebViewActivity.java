/*
 * Loads one page from the intent into a WebView with JavaScript enabled. Back moves through the
 * page history before it leaves the screen.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallavia.android.pain.R;

/**
 * Shows the page of the "url" extra under a toolbar titled by the "TOOL_BAR_TITLE" extra.
 */
public class WebViewActivity extends DefaultFragmentActivityActionBar {

	private WebView webview;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_screen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle(getIntent().getStringExtra("TOOL_BAR_TITLE"));

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back steps through the pages visited here first; only at the first page does it close
		// the activity.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's back icon closes the screen at once, skipping the page history.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
