/*
 * Shows the page named by the "url" extra in a JavaScript-enabled WebView and keeps link clicks
 * inside that view. The back key walks the page history before leaving. Each onStop reports the
 * seconds elapsed since onCreate to analytics, labelled with the "pharmaName" extra.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.pain.R;
import com.normezo.sdk.NormeZo;

public class RefillWebsiteActivity extends Activity {
    private WebView webview;
    private String pharmaName;
    private long startTime;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        // Set only in onCreate, so each onStop reports time since creation, not since the last
        // onStart. Stopping 75,400 ms after creation reports 75, since integer division truncates.
        startTime = System.currentTimeMillis();

        getActionBar().hide();

        pharmaName = getIntent().getStringExtra("pharmaName");
        webview = (WebView) findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setJavaScriptEnabled(true); // enable javascript
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webview.loadUrl(getIntent().getStringExtra("url"));

    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsHelper.getInstance().startActivity(this);

        NormeZo.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsHelper.getInstance().stopActivity(this);

        NormeZo.unRegister(this);

        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);

        AnalyticsHelper.sendGA("Promotion", "Refill brand promo: page view", pharmaName, seconds);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back steps through web history while there is any; otherwise the default handling closes
        // the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
