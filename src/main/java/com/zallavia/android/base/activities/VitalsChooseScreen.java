/*
 * Lets the user tick vital types in a multiple-choice list and, on Save, turns on the feed card
 * for each ticked type. The rows are the display names from Config.createVitalTypes in that order,
 * so a checked position indexes straight into vitalTypes. onSaveClicked writes the per-type
 * show-card preference, which is the same key VitalDetailsActivity uses, and updates each card. It
 * also records the first-card preference and an analytics event, posts feed reload events and
 * closes the screen.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.feed.cards.VitalLevelsCard;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The class needed for choosing which
 * vital card will appear in the
 * Dashboard.
 * 
 */
public class VitalsChooseScreen extends DefaultFragmentActivityActionBar {

	/**
	 * Kept so checked positions map back to handlers; it is built in the same order as the
	 * adapter's names.
	 */
	private List<VitalsTypeHandler> vitalTypes;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.vitals_choose_screen );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        getSupportActionBar().setTitle(getString(R.string.title_choose_measurements));

		vitalTypes = Config.createVitalTypes ( this );
		
		List<String> vitalNames = new ArrayList<String>();
		for (VitalsTypeHandler vitalsTypeHandler : vitalTypes) {
			vitalNames.add ( vitalsTypeHandler.getDisplayName() );
		}

		listView = ( ListView ) findViewById ( R.id.vitals_choose_list );
		ArrayAdapter<String> adapter = new ArrayAdapter<String> ( this, android.R.layout.simple_list_item_multiple_choice, vitalNames );
		listView.setAdapter ( adapter );
		// Multiple-choice mode makes getCheckedItemPositions track every tick.
		listView.setChoiceMode ( AbsListView.CHOICE_MODE_MULTIPLE );
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                onSaveClicked();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vitals_choose_screen, menu);
		return true;
	}

	private void onSaveClicked() {
		StringBuilder eventBuilder = new StringBuilder();
		// The array can hold false entries for rows ticked and then unticked, hence the valueAt
		// check. For example, ticking 0 and 2 and then unticking 2 gives {0:true, 2:false}, and
		// only index 0 is saved.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		List<VitalsTypeHandler> selectedVitalTypeHandlers = new ArrayList<VitalsTypeHandler>();
		for ( int i = 0; i < checked.size(); i++ ) {
			int position = checked.keyAt ( i );
			if ( checked.valueAt ( i ) ) {
				VitalsTypeHandler selectedVitalTypeHandler = vitalTypes.get ( position );
                selectedVitalTypeHandlers.add(selectedVitalTypeHandler);
				// Builds the analytics label from each type's name plus a space; two types give "A
				// B ".
				eventBuilder.append ( selectedVitalTypeHandler.getVitalType().toString() + " " );
			}
		}

		// Only ticked types are written; unticked ones keep whatever value is already stored.
		for (VitalsTypeHandler selectedVitalTypeHandler : selectedVitalTypeHandlers) {
			String key = "PREF_KEY_FEED_VITALS_SHOW_CARD_NAME_" + selectedVitalTypeHandler.getVitalType().toString();
			Config.saveBooleanPref ( key, true, this );
			VitalLevelsCard.updateVitalLevelsCard(this, selectedVitalTypeHandler.getVitalType());
        }

        Intent intent = new Intent(this, VitalDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Config.saveBooleanPref("PREF_KEY_FEED_VITALS_FIRST_CARD_CLICKED", true, this);

        AnalyticsHelper.sendGA ( "Feed", "Choose vitals", eventBuilder.toString() );
        // Posts DB and then CALCULATED reload events, in the same order as VitalDetailsActivity.
        sendRefreshFeedEvent();

		finish();
	}

    private void sendRefreshFeedEvent() {
        // Registration covers only these two posts; the activity is unregistered again before
        // returning.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post ( new ReloadFeedEvent( ReloadFeedEvent.TYPE.DB) );
        BusProvider.getInstance().post ( new ReloadFeedEvent( ReloadFeedEvent.TYPE.CALCULATED) );
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onStart ()
    {
        super.onStart ();
        // Paired with stopActivity in onStop, so analytics brackets the time the screen is
        // started.
        AnalyticsHelper.getInstance ().startActivity ( this );
    }

    @Override
    protected void onStop ()
    {
        super.onStop ();
        AnalyticsHelper.getInstance ().stopActivity ( this );
    }
}
