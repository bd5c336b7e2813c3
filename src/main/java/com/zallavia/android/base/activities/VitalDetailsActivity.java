/*
 * Shows the recorded entries for one vital type, chosen by the VITAL_ITEM_TYPE intent extra, as a
 * list and, when the type allows it, as a graph. onCreate matches that extra to one of the
 * handlers from Config.createVitalTypes and builds the adapter and graph for it. reloadData then
 * fills both from the handler's stored items. Adding or tapping an entry opens EditVitalActivity
 * for a result, and any return under LAUNCH_VITAL_DEAILS reloads the data. The Google Fit
 * preference decides whether the connect button shows and whether the sync menu item stays; a
 * successful connect flags a dialog that onPostResume shows once.
 */
package com.zallavia.android.base.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.views.VitalsGraphView;
import com.zallavia.android.base.client.views.fab.FabButton;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GoogleFitSyncEnd;
import com.zallavia.android.base.eventbus.GoogleFitSyncStart;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.feed.cards.VitalLevelsCard;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.base.managerobjects.FloatingTipsManager;
import com.zallavia.android.base.service.GoogleFitService;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public class VitalDetailsActivity extends DefaultFragmentActivityActionBar implements
        ActionBar.OnNavigationListener, AdapterView.OnItemClickListener, FloatingTipsManager.onTipPrefsReqListener {

    public static final int LAUNCH_VITAL_DEAILS = 1;
    public static final int LAUNCH_CONNECT_TO_GOOGLE_FIT = 3;
    public static final String VITAL_ITEM_TYPE = "vital item type";
    private VitalsListAdapter dataAdapter;
    private View actionBarProgress;
    private List<VitalsTypeHandler> vitalTypeHandlers;
    /**
     * Handler for the vital type on screen, set in onCreate from the intent extra or by
     * onNavigationItemSelected. Nearly every other method reads it, so it must be non-null once
     * onCreate has matched the extra.
     */
    private VitalsTypeHandler currentVitalTypeHandler;

    /**
     * Package-private, like floatingTipsManager, so ShowGraphTipRunnable can read it.
     */
    VitalsGraphView graphView;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.vital_details );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        FabButton addFab = (FabButton) findViewById(R.id.fab);
        addFab.setOnClickListener(new AddClickListener(this));

        actionBarProgress = findViewById(R.id.my_vitals_screen_progress);

        // Hides the sync progress indicator.
        onGoogleFitSyncEnd(new GoogleFitSyncEnd());

        vitalTypeHandlers = Config.createVitalTypes(this);

        List<String> vitalNames = new ArrayList<String>();
        for (VitalsTypeHandler vitalsTypeHandler : vitalTypeHandlers) {
            vitalNames.add ( vitalsTypeHandler.getDisplayName() );
        }
        // The extra is matched by getVitalType rather than by identity, so the screen works with
        // the instance from vitalTypeHandlers. If no type matches, currentVitalTypeHandler stays
        // null and setting the title below throws.
        if (getIntent().hasExtra(VITAL_ITEM_TYPE)) {
            VitalsTypeHandler toSearchBy = (VitalsTypeHandler) getIntent().getSerializableExtra(VITAL_ITEM_TYPE);
            for (VitalsTypeHandler vitalTypeHandler : vitalTypeHandlers) {
                if (vitalTypeHandler.getVitalType().equals(toSearchBy.getVitalType())) {
                    currentVitalTypeHandler = vitalTypeHandler;
                    break;
                }
            }
        }
        else {
            throw new RuntimeException("Intent must have VITAL_ITEM_TYPE parameter");
        }

        getSupportActionBar().setTitle(currentVitalTypeHandler.getDisplayName());

        TextView unitName = (TextView) findViewById(R.id.unitNameText);
        unitName.setText(currentVitalTypeHandler.getUnitName(this));

        TextView vitalName = (TextView) findViewById(R.id.vital_name_text);
        vitalName.setText(currentVitalTypeHandler.getDisplayName() + " (" + currentVitalTypeHandler.getUnitName(this) + ")");

        ListView listView = (ListView) findViewById(R.id.vitals_screen_list);
        // Starts empty; reloadData fills it with the handler's items.
        dataAdapter = new VitalsListAdapter( this, new ArrayList<VitalsItem>(), currentVitalTypeHandler );
        listView.setAdapter(dataAdapter);
        listView.setOnItemClickListener(this);

        refreshGooGleFitButton();

        // graph view
        graphView = (VitalsGraphView) findViewById(R.id.vitals_screen_graph);
        graphView.setType(currentVitalTypeHandler);

        reloadData();

        // syncs google fit, just in case...
        GoogleFitService.startDailySyncIfNeeded(this);

        // Created before onStart runs, so ShowGraphTipRunnable, posted from onStart, finds it set.
        floatingTipsManager = new FloatingTipsManager(this);
    }

    private void refreshGooGleFitButton() {
        LinearLayout googleFitButton = (LinearLayout) findViewById ( R.id.vitals_screen_connect_gfit_button );
        // Same preference that onCreateOptionsMenu checks; while it is false the button is shown
        // and starts GoogleFitConnectActivity for a result.
        boolean isGoogleFitOn = Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", this);

        if (isGoogleFitOn) {
            googleFitButton.setVisibility(View.GONE);
        }
        else {
            googleFitButton.setVisibility(View.VISIBLE);
            googleFitButton.setOnClickListener(new ConnectToGoogleFitClickListener(this));

        }
    }

    final void onConnectToGoogleFitClicked () {
        Intent intent = new Intent ( this, GoogleFitConnectActivity.class );

        startActivityForResult ( intent, LAUNCH_CONNECT_TO_GOOGLE_FIT );
    }

    private void toggleCardEnabled(boolean isCardEnabled) {
        // Per-type key: a vital type whose toString is X gives
        // PREF_KEY_FEED_VITALS_SHOW_CARD_NAME_X, the same key VitalsChooseScreen writes.
        String prefKey = "PREF_KEY_FEED_VITALS_SHOW_CARD_NAME_" + currentVitalTypeHandler.getVitalType().toString();
        Config.saveBooleanPref( prefKey, isCardEnabled, this );
        if ( isCardEnabled ) {
            VitalLevelsCard.updateVitalLevelsCard ( this, currentVitalTypeHandler.getVitalType() );
        }
        else {
            VitalLevelsCard.removeVitalLevelsCard ( currentVitalTypeHandler.getVitalType() );
        }

        // Posts a DB reload and then a CALCULATED reload so the feed reflects the card change.
        sendRefreshFeedEvent();
    }

    private void reloadData() {
        // The handler list is rebuilt on every reload, but currentVitalTypeHandler keeps the
        // instance chosen earlier rather than one from the fresh list.
        vitalTypeHandlers = Config.createVitalTypes(this);

        dataAdapter.clear();

        dataAdapter.setVitalType(currentVitalTypeHandler);

        // The same list feeds both the adapter and the graph's data processor, so the list and the
        // graph show the same items.
        final List<VitalsItem> vitalsItems = currentVitalTypeHandler.loadVitalsList();
        if (vitalsItems.isEmpty() == false) {
            for (VitalsItem vitalsItem : vitalsItems) {
                dataAdapter.add(vitalsItem);
            }
        }

        if (currentVitalTypeHandler.isGraphEnabled()) {
            graphView.setVisibility(View.VISIBLE);
            List<VitalLevelsCard.VitalsGraphPoint> data = currentVitalTypeHandler.getVitalType().getDataProcessor().processVitalsItems(vitalsItems);
            graphView.setData(data);
            graphView.requestLayout();
            graphView.calculateDataPoints();
            graphView.invalidate();
        }
        else {
            // A GONE graph has zero height, which ShowGraphTipRunnable treats as no place for the
            // tip.
            graphView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tapped item and the current handler to EditVitalActivity; the result comes
        // back under LAUNCH_VITAL_DEAILS and triggers reloadData.
        VitalsItem vitalsItem = (VitalsItem) parent.getItemAtPosition ( position );
        Intent intent = new Intent( this, EditVitalActivity.class);
        intent.putExtra("vitalsItem", vitalsItem);
        intent.putExtra(VITAL_ITEM_TYPE, currentVitalTypeHandler);

        startActivityForResult(intent, LAUNCH_VITAL_DEAILS);
    }

    FloatingTipsManager floatingTipsManager;

    final void onAddClicked () {
        if (floatingTipsManager != null) {
            // Dismisses the graph tip by GRAPH's id, 1, when the user adds an entry.
            floatingTipsManager.dismiss(FloatingTipsIds.GRAPH.getId());
        }
        AnalyticsHelper.sendGA( "App usage", "Measurements", "Add");

        Intent intent = new Intent ( this, EditVitalActivity.class );
        intent.putExtra(VITAL_ITEM_TYPE, currentVitalTypeHandler);
        startActivityForResult(intent, LAUNCH_VITAL_DEAILS);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // Index i must lie within vitalTypeHandlers. Only the handler is swapped here; the adapter
        // and graph keep showing the earlier type until reloadData runs.
        currentVitalTypeHandler = vitalTypeHandlers.get ( i );
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vitals_menu, menu);

        // The sync item is kept only while Google Fit is on; invalidateOptionsMenu after a
        // successful connect rebuilds the menu so the item appears.
        if (Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", this) == false) {
            menu.removeItem(R.id.google_fit_sync);
        }
        return true;
    }

    /**
     * Set when a Google Fit connect returns RESULT_OK and never cleared; isGoogleFitOpened limits
     * the dialog to one showing.
     */
    private boolean showGoogleFitSuccessDialog = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads on any result code, including a cancelled edit.
        if(requestCode == LAUNCH_VITAL_DEAILS){
            reloadData();
        }
        else if(requestCode == LAUNCH_CONNECT_TO_GOOGLE_FIT){
            if(resultCode == RESULT_OK){
                AnalyticsHelper.sendGA( "Google Fit", "connect", "connect");

                refreshGooGleFitButton();
                invalidateOptionsMenu();
                // The dialog is not shown here; it is deferred to onPostResume, when the activity
                // is resumed and fragment transactions can be committed.
                showGoogleFitSuccessDialog = true;
            }
            else {
                Toast.makeText ( this, getString ( R.string.toast_googlefit_connect_error ), Toast.LENGTH_SHORT ).show ();
            }
        }
    }

    private boolean isGoogleFitOpened;
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(showGoogleFitSuccessDialog && isGoogleFitOpened == false) {
            try {
                android.app.FragmentManager fm = getFragmentManager();
                MainActivity.GoogleFitConnectDialog googleFitConnectDialog =
                        MainActivity.GoogleFitConnectDialog.newInstance(true);
                googleFitConnectDialog.show(fm, MainActivity.GoogleFitConnectDialog.class.getSimpleName());

                // Set only after show returns, so a failed show is retried on the next resume.
                isGoogleFitOpened = true;
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.google_fit_sync:
                runGoogleFitSync();
                break;
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return true;
    }

    private void runGoogleFitSync() {
        GoogleFitService.startSync(this);
    }

    private void sendRefreshFeedEvent() {
        BusProvider.getInstance().post(new ReloadFeedEvent( ReloadFeedEvent.TYPE.DB ));
        BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.CALCULATED));
    }

    @Subscribe
    public void onGoogleFitSyncStart(GoogleFitSyncStart e) {
        // Null only if the progress view has not been found yet.
        if (actionBarProgress != null) {
            actionBarProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The 500 ms delay gives the graph time to be laid out; the runnable skips the tip while
        // the graph's height is still 0. Each onStart posts one more attempt.
        new Handler().postDelayed(new ShowGraphTipRunnable(this), 500L);
    }

    @Subscribe
    public void onGoogleFitSyncEnd(GoogleFitSyncEnd e) {
        if (actionBarProgress != null) {
            actionBarProgress.setVisibility(View.GONE);
        }

        // Reload failures are swallowed, so the progress view change stands even when the data
        // cannot be reloaded.
        try {
            reloadData();
        }
        catch (Exception e1) {
        }
    }

    @Override
    public int getTipCounterListener ( int id ) {
        // The id is ignored: one counter, stored through Config, covers every tip on this screen.
        return Config.loadTipsCounterMeasurementDetailsActivity(this);
    }

    @Override
    public void saveTipCounterListener ( int id ) {
        Config.saveTipsCounterMeasurementDetailsActivity ( this );
    }

}
