/*
 * Builds the measurements screen as one vertical list: vital types the user already has records
 * for come first under their own header, and all other types follow, each row opening that type's
 * detail screen. The list is rebuilt in onStart from the configured type handlers and the user's
 * stored vital records. A delayed floating tip points at the send-report button. The tip manager
 * created in onCreate is shared by that tip, by the report button handler that dismisses it and by
 * the counter callbacks it calls back into.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FloatingTips.POS;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.base.managerobjects.FloatingTipsManager;
import com.zallavia.android.base.service.GoogleFitService;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public class VitalsListActivity extends DefaultActivitySideDrawer implements FloatingTipsManager.onTipPrefsReqListener {
    /**
     * Created in onCreate and used both to show the report tip and to dismiss it by id when the
     * report screen is opened.
     */
    FloatingTipsManager floatingTipsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.vitals_list);
        setMaterialTransitions();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_measurements));
        initNavigationDrawer(toolbar, DrawerNavigationScreen.VITALS);

        floatingTipsManager = new FloatingTipsManager(this);

        // Runs on every creation of the screen; whether a sync actually starts is decided inside
        // the service helper.
        GoogleFitService.startDailySyncIfNeeded(this);

    }



    @Override
    protected void onStart() {
        super.onStart();

        // The configured handlers fix the display order: both groups below keep this order, not
        // the order of the stored records.
        List<VitalsTypeHandler> vitals = Config.createVitalTypes(this);
        List<VitalsItem> allVitals = DatabaseManager.getInstance().getAllUserVitalTypes();

        List<VitalsTypeHandler> myVitals = new ArrayList<>();
        List<VitalsTypeHandler> theRest = new ArrayList<>();

        // A handler joins the user's group when any stored record has the same type as the
        // handler.
        for (VitalsTypeHandler handler : vitals){
            for (VitalsItem item : allVitals){
                if (item.getType().equals(handler.getVitalType()))
                        myVitals.add(handler);
            }
        }

        // Every handler not already in the user's group goes to the second group, so each
        // configured type ends up in exactly one group.
        for (VitalsTypeHandler handler : vitals){
            if (!myVitals.contains(handler))
                theRest.add(handler);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout vitalList = (LinearLayout) findViewById(R.id.all_vitals_list);
        // onStart runs again each time the screen returns to the foreground, so old rows are
        // cleared first to avoid showing the list twice.
        vitalList.removeAllViews();



//----------- my vitals list

        View  myMeasurementsLine = inflater.inflate(R.layout.measurement_list_header_line, null);

        // The user's header appears only when that group has at least one row.
        if (!myVitals.isEmpty())
            vitalList.addView(addTitleLine(myMeasurementsLine, getString(R.string.my_measurements_label)));

        for (VitalsTypeHandler handler : myVitals){
            View line = inflater.inflate(R.layout.measurement_type_line, null);
            line = addMeasurementLine(line, handler);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row carries its handler as the view tag (set in addMeasurementLine), so
                    // one listener shape serves every row.
                    VitalsTypeHandler item = (VitalsTypeHandler) v.getTag();
                    onMeasurementClicked(item);
                }
            });
            vitalList.addView(line);
        }

//----------- the rest

        View otherMeasurementsLine = inflater.inflate(R.layout.measurement_list_header_line, null);

        if (!theRest.isEmpty()) {
            // With both groups present, a divider and an "other" header separate them; with only
            // the second group, it gets the general measurements title and no divider.
            if (!myVitals.isEmpty()) {
                vitalList.addView(createDividerView());

                vitalList.addView(addTitleLine(otherMeasurementsLine, getString(R.string.other_measurements_label)));
            }else{
                vitalList.addView(addTitleLine(otherMeasurementsLine, getString(R.string.title_measurements)));

            }
        }
            // Runs whatever the header branch chose; an empty group adds no rows.
            for (VitalsTypeHandler handler : theRest) {
                View line = inflater.inflate(R.layout.measurement_type_line, null);
                line = addMeasurementLine(line, handler);
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VitalsTypeHandler item = (VitalsTypeHandler) v.getTag();
                        onMeasurementClicked(item);
                    }
                });
                vitalList.addView(line);
            }


        ((Button)findViewById(R.id.send_report_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatusReport();
            }
        });

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted on the main thread's queue and run 500 ms after onStart; any
                    // exception from showing the tip is caught and dropped, so the screen keeps
                    // running.
                    floatingTipsManager.show(VitalsListActivity.this, findViewById(R.id.send_report_button)
                            , getString(R.string.floating_tip_measurements_status_report), POS.ABOVE, false, 0, 0,
                            (ViewGroup) findViewById(R.id.vitals_list_screen_root), false, FloatingTipsIds.REPORT);

                } catch (Exception e) {
                }
            }
        }, 500);
    }

    /**
     * Draws a one-dp line with eight-dp margins above and below, scaled to pixels; for example at
     * density 2.0 the margins are 16 px and the minimum height is 2 px.
     */
    private View createDividerView() {
        float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dividerParams.setMargins(0, (int) (8 * scale), 0, (int) (8 * scale));
        View divider = new View(this);
        divider.setLayoutParams(dividerParams);
        divider.setMinimumHeight((int)scale);
        divider.setBackgroundColor(getResources().getColor(R.color.sgColorDivider));

        return divider;
    }

    /**
     * Stores the handler as the row's tag, which the click listeners read back, and shows its
     * display name.
     */
    private View addMeasurementLine(View measurement, VitalsTypeHandler item){
        measurement.setTag(item);
        TextView text = (TextView) measurement.findViewById(R.id.measurement_type_line);
        text.setText(item.getDisplayName());
        return measurement;
    }

    private View addTitleLine(View measurement, String title){
        TextView text = (TextView) measurement.findViewById(R.id.measurement_header_line);
        text.setText(title);
        return measurement;
    }

    /**
     * The handler travels whole as an intent extra, so its type has to be Serializable or
     * Parcelable for putExtra to accept it.
     */
    final void onMeasurementClicked(VitalsTypeHandler selectedVital){
        Intent intent = new Intent(this, VitalDetailsActivity.class);
        intent.putExtra("vital item type", selectedVital);
        startActivity(intent);
    }

    @SuppressWarnings("UnusedDeclaration")
    final void sendStatusReport() {
        new AloomaWrapper().trackEvent("open send report screen","measurements list");

        // Dismisses the report tip by the same REPORT id used when showing it, so it does not stay
        // over the screen after the report screen opens.
        if (floatingTipsManager != null)
            floatingTipsManager.dismiss(FloatingTipsIds.REPORT.getId());

        AnalyticsHelper.sendGA("App usage","Status report","open report (from measurements)");

        Intent intent = new Intent(getApplicationContext(), SendReportActivity.class);
        intent.putExtra("sentFrom", "measurements");

        startActivity(intent);
    }

    @Override
    public int getTipCounterListener(int tipId) {
        // The tip id is ignored: this screen keeps a single tip counter in the config store.
        return Config.loadTipsCounterMeasurementActivity(this);
    }

    @Override
    public void saveTipCounterListener(int tipId) {
        Config.saveTipsCounterMeasurementActivity(this);
    }

    @Override
    @Subscribe
    public void onUserUpdated(UserUpdatedEvent event){
        // Only forwards the event to the parent drawer activity.
        super.onUserUpdated(event);
    }

    /**
     * Tip ids for this screen; REPORT carries the value 1, which getId returns for the tip
     * manager.
     */
    enum FloatingTipsIds implements FloatingTipsManager.tipData{

        REPORT(1);

        private int value;

        FloatingTipsIds(int code){
            value  = code;
        }

        @Override
        public int getId() {
            return value;
        }
    }
}
