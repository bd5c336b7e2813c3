package com.normezo.view.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoAnnotations;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontInvokeEventsForListener;
import com.normezo.view.pages.NormeZoRulePageBase;
import com.normezo.view.util.NormeZoUtils;

/**
 * An activity that will be used for display our rulePages.
 */
@NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener
@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
final public class NormeZoActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAP_REASON_ACTIVITY_PLEASE_MAKE_SURE_THAT_PARAMS_BUNDLE_EXISTS_IN_THE_INTENT = "NormeZoActivity - Please make sure that params bundle exists in the intent";

    // A flag to save if the data is valid, in case there is a problem
    // with the data we will close the activity
    private boolean validData = false;

    // Stays null unless the intent carries a known event type. Every use below is guarded by
    // validData, which can only be true when this is set.
    private NormeZoRulePageBase rulePage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is not closed here when the extras are missing or invalid; validData stays
        // false, so a later click or activity result finishes it.
        if (getIntent().hasExtra("TR_INTENT_BUNDLE_PARAM")) {
            Bundle params = getIntent().getBundleExtra("TR_INTENT_BUNDLE_PARAM");

            if (params != null && !params.isEmpty()) {

                // A bundle without a valid event type logs nothing and leaves validData false.
                if (params.containsKey("TR_INTENT_EVENT_TYPE_PARAM") && NormeZoAdvancedListener.NormeZoEventTypes.isValidType(params.getInt("TR_INTENT_EVENT_TYPE_PARAM"))) {
                    int eventTypeId = params.getInt("TR_INTENT_EVENT_TYPE_PARAM");
                    final NormeZoAdvancedListener.NormeZoEventTypes eventType = NormeZoAdvancedListener.NormeZoEventTypes.getById(eventTypeId);

                    // create the rule page that will be related to the
                    // event type
                    rulePage = NormeZoRulePageBase.createPageByEventType(eventType, params);

                    // Check if a rule page exists for this event type
                    if (rulePage == null) {
                        Log.e("NormeZo", "Can't find page for event type "
                                + eventType.name()
                                + " , unknown event type. "
                                + "Please make sure that you are using the latest version of the SDK");

                    } else {
                        // copy the params to the page, after we will
                        // start configure the page UI according to the
                        // relevant type
                        validData = rulePage.parseBundle();

                        if (validData) {
                            rulePage.onCreate(this, this);

                        } else {
                            Log.e("NormeZo",
                                    "Can't open Activity for event type, the bundle parameters are incomplete. Check the logs for error message.");
                        }

                    }

                }

            } else {
                Log.e("NormeZo", TAP_REASON_ACTIVITY_PLEASE_MAKE_SURE_THAT_PARAMS_BUNDLE_EXISTS_IN_THE_INTENT);
            }

        } else {
            Log.e("NormeZo",
                    TAP_REASON_ACTIVITY_PLEASE_MAKE_SURE_THAT_PARAMS_BUNDLE_EXISTS_IN_THE_INTENT);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so the SDK only sees this activity while it is
        // visible.
        NormeZo.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NormeZo.unRegister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drawables are cleared on every destroy, including a rotation that recreates the
        // activity.
        NormeZo.clearDrawablesCache();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (validData) {
            rulePage.onResume(this);
        }

    }

    @Override
    @TargetApi(11)
    public void setContentView(int layoutResID) {

        // requestFeature must run before the content is added, or the window throws, so this comes
        // before super.setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);
        getWindow().setBackgroundDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // available from API 11: keep the window open on touches outside of it
            setFinishOnTouchOutside(false);
        } else {
            // older API levels: handle outside touches through the decor view
            getWindow().getDecorView().setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // The event is consumed only for a down press outside the window, and only when the page
        // is valid. Returning true here swallows the touch without closing the dialog.
        return validData && motionEvent.getAction() == MotionEvent.ACTION_DOWN
                && NormeZoUtils.isOutOfBounds(motionEvent, this, getWindow());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!validData) {
            return super.onKeyDown(keyCode, event);
        } else {
            // The page sees the key first, but the default handling still runs, so Back keeps
            // working as usual.
            rulePage.onKeyDown(this, keyCode, event);

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        if (!validData) {
            finish();
        } else {
            rulePage.onClick(this, v);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches finish the activity. With valid data the page still receives the result
        // after finish.
        if (!validData) {
            finish();
        } else {
            // close the given rule dialog on each result from an activity
            finish();
            super.onActivityResult(requestCode, resultCode, data);

            rulePage.onActivityResult(this, requestCode, resultCode, data);
        }

    }
}
