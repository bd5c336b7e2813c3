/*
 * Shows the user's medications fetched from the Human API, lets the user tick which ones to
 * import, and passes the ticked ones to the summary screen. On first launch the screen either
 * starts the AlarmService fetch at once or first sends the user through WeldeNorActivity for
 * authorization, starting the fetch only when that returns OK. The fetched list arrives in
 * onGetHaJsonObjectEvent and is filtered against groups already imported. It then becomes two
 * parallel lists: haJsonObjectList holds the raw records and the adapter holds the HAline rows,
 * both sorted by the same display name so index i in one matches index i in the other.
 * getCheckedMedicines depends on that alignment, and onSaveInstanceState keeps both lists across
 * rotation.
 */
package com.zallavia.android.base.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.ConfirmationExitDialogFragment;
import com.zallavia.android.base.client.fragments.WeldeNorDialog;
import com.zallavia.android.base.dataobjects.HAjsonObject;
import com.zallavia.android.base.dataobjects.HAline;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.HaJsonObjectEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class WeldeNorImportMedsActivity extends DefaultFragmentActivityActionBar implements ConfirmationExitDialogFragment.DialogListener,
        WeldeNorDialog.DialogListener {

    private User user;
    private ListView listView;

    /**
     * Null until a fetched list arrives or state is restored, which is why onSaveInstanceState
     * checks it before reading rows.
     */
    ImportMedsAdapter adapter;

    private View missingMedsText;
    private View selectMedsText;

    public static final int WELDENOR_AUTH = 1;
    public static final int WELDENOR_DATA_STATUS_NODATA = -1;
    public static final int WELDENOR_DATA_STATUS_STARTED_PROCESSING = 1;
    public static final int WELDENOR_DATA_STATUS_AVAILABLE = 2;


    /**
     * Kept in the same order as the adapter's rows, so a ticked row at position i maps back to the
     * record at position i.
     */
    public ArrayList<HAjsonObject> haJsonObjectList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_meds_screen);

        // Marks Human API data as not available every time the screen is created, including
        // re-creation after rotation.
        Config.saveIntPref("human_api_data_available", WELDENOR_DATA_STATUS_NODATA, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(getString(R.string.import_meds_title));

        selectMedsText = findViewById(R.id.import_meds_subtitle);
        missingMedsText = findViewById(R.id.import_meds_error);
        // The hints stay hidden until a non-empty list is shown; their visibility later decides
        // whether showHints is saved.
        selectMedsText.setVisibility(View.GONE);
        missingMedsText.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.import_meds_medicine_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HAline line = (HAline) parent.getItemAtPosition(position);
                // A row tap toggles the same isChecked flag the row's checkbox toggles, and
                // notifyDataSetChanged redraws the row so the checkbox matches.
                line.isChecked = !line.isChecked;

                adapter.notifyDataSetChanged();

            }
        });

        user = getApplicationContext().getDefaultUser();

        // The restore path does not fetch again: the saved rows carry their isChecked flags, and
        // both lists were saved in their aligned order.
        if (savedInstanceState != null) { // After rotation

            ArrayList<HAline> haLineList = (ArrayList<HAline>) savedInstanceState.getSerializable("haLineList");
            haJsonObjectList = (ArrayList<HAjsonObject>) savedInstanceState.getSerializable("haJsonObjectList");

            adapter = new ImportMedsAdapter(this, haLineList);
            listView.setAdapter(adapter);

            if (savedInstanceState.getBoolean("showHints", false)) {
                selectMedsText.setVisibility(View.VISIBLE);
                missingMedsText.setVisibility(View.VISIBLE);
            }

        } else {
            // With showMedicines set, authorization is skipped and the fetch starts at once.
            // Otherwise the fetch starts only after WeldeNorActivity returns OK in
            // onActivityResult.
            if (getIntent().getBooleanExtra("showMedicines", false)) {
                showProgress(getString(R.string.human_api_progress_importing));
                Intent intent = new Intent(this, AlarmService.class);
                intent.setAction("get_human_api_meds_list");
                startService(intent);
            } else {
                connectWeldeNor(user.getWeldeNorPublicToken());
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.import_meds_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The cancel icon only asks for confirmation; the screen finishes in
            // onConfirmExitClicked.
            case android.R.id.home:
                ConfirmationExitDialogFragment.newInstance().show(getFragmentManager(), "confirm_exit");
                break;
            case R.id.next:
                onNextClicked();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWeldeNorDialogOk() {
        finish();
    }

    @Override
    public void onWeldeNorDialogCancel() {
        finish();
    }

    @Subscribe
    public void onGetHaJsonObjectEvent(HaJsonObjectEvent event) {

        hideProgress();
        if (event.haJsonObjectList != null && !event.haJsonObjectList.isEmpty()) {
            selectMedsText.setVisibility(View.VISIBLE);
            missingMedsText.setVisibility(View.VISIBLE);

            new AloomaWrapper().trackEventAndDescription("human api meds recieved", "presented meds: " + event.haJsonObjectList.size());

            haJsonObjectList = removeExistMedicines(event.haJsonObjectList);
            adapter = new ImportMedsAdapter(WeldeNorImportMedsActivity.this, createHaLineList(haJsonObjectList));
            listView.setAdapter(adapter);
        } else {
            WeldeNorDialog.newInstance(getString(R.string.meds_summary_fail_title),
                    getString(R.string.meds_summary_fail_subtitle),
                    getString(R.string.meds_summary_fail_button))
                    .show(getFragmentManager(), WeldeNorDialog.class.getSimpleName());
        }
    }

    /**
     * Builds one display row per record and overwrites each record's name with the row's display
     * name, so both lists sort by the same key. originalName keeps the API name so it can be put
     * back on Next. If any record throws, for example on an unparsable date, the loop stops, the
     * error is logged, and the rows built so far are still sorted and returned.
     */
    private ArrayList<HAline> createHaLineList(List<HAjsonObject> haJsonObjectList) {
        ArrayList<HAline> haLineList = new ArrayList<>();

        try {
            for (HAjsonObject object : haJsonObjectList) {
                HAline line = new HAline();

                // format date
                if (!TextUtils.isEmpty(object.createdAt)) {
                    // Converts the API's timestamp, which has milliseconds and a literal Z, into
                    // an abbreviated-month, day, year string in the default locale.
                    SimpleDateFormat WeldeNorDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                    WeldeNorDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = WeldeNorDateFormat.parse(object.createdAt);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    line.createdAt = sdf.format(date);
                }

                // format name
                if (object.elsevierInfo != null) {
                    line.name = object.elsevierInfo.name;
                    // Shape and color are copied only as a pair; if either is empty, both stay
                    // unset on the row.
                    if (!TextUtils.isEmpty(object.elsevierInfo.shape) && !TextUtils.isEmpty(object.elsevierInfo.color)) {
                        line.shape = object.elsevierInfo.shape;
                        line.color = object.elsevierInfo.color;
                    }
                } else {
                    line.name = getName(object);
                }
                line.originalName = object.name;
                object.name = line.name;

                haLineList.add(line);
            }
        } catch (Exception e) {
            Mlog.e("createHaLineList()", "error", e);
            haJsonObjectList.subList(haLineList.size(), haJsonObjectList.size()).clear();
        }

        // Both sorts compare names ignoring case, and object.name now equals line.name, so each
        // position in the two lists refers to the same medicine.
        Collections.sort(haLineList, new HaLineComparator(this));
        Collections.sort(haJsonObjectList, new HaJsonObjectComparator(this));

        return haLineList;
    }

    private void onNextClicked() {
        Intent intent = new Intent(this, WeldeNorMedsSummaryActivity.class);
        ArrayList<HAjsonObject> checkedMeds = getCheckedMedicines(haJsonObjectList);
        intent.putExtra("checkedMedicineList", checkedMeds);
        intent.putExtra("user", user);

        // If a summary activity is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        new AloomaWrapper().trackEventAndDescription("human api meds selected", "selected meds: " + checkedMeds.size());
    }

    /**
     * Walks rows and records together by index. For each ticked row it returns the record at the
     * same index, with the original API name and the row's shape and color put back. For example,
     * with rows [A unticked, B ticked], it returns the record at index 1. An empty record list
     * returns early, before the adapter (possibly still null) is read.
     */
    private ArrayList<HAjsonObject> getCheckedMedicines(List<HAjsonObject> haJsonObjectList) {
        ArrayList<HAjsonObject> checkedMeds = new ArrayList<>();
        ArrayList<HAline> haLineList;

        if (haJsonObjectList.isEmpty()) {
            return checkedMeds;
        }

        haLineList = adapter.getHaLineList();
        int i = 0;

        for (HAline line : haLineList) {
            if (line.isChecked) {
                HAjsonObject object = haJsonObjectList.get(i);
                object.name = line.originalName;
                object.shape = line.shape;
                object.color = line.color;
                checkedMeds.add(object);
            }
            i++;
        }

        return checkedMeds;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // When no adapter exists yet an empty list is saved, so the restore path always gets a
        // list to build an adapter from.
        ArrayList<HAline> haLineList = new ArrayList<>();
        if (adapter != null) {
            haLineList = adapter.getHaLineList();
        }

        if (selectMedsText.getVisibility() == View.VISIBLE) {
            outState.putBoolean("showHints", true);
        }

        outState.putSerializable("haLineList", haLineList);
        outState.putSerializable("haJsonObjectList", haJsonObjectList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts WeldeNorActivity with the auth URL on the sync server, the user's auth token as the
     * client user id, and the stored public token only when one exists. The result returns under
     * request code WELDENOR_AUTH.
     */
    private void connectWeldeNor(String publicToken) {

        Intent intent = new Intent(this, WeldeNorActivity.class);
        Bundle extras = new Bundle();
        extras.putString("client_id", "WELDENOR_CLIENT_ID_PLACEHOLDER");
        extras.putString("auth_url", WebServiceHelper.getServerUrl(WebServiceHelper.SERVER.SYNC) + "/services/v2/weldenor/sessionTokenJson?");
        extras.putString("client_user_id", user.getAuthToken());
        if (!TextUtils.isEmpty(publicToken)) {
            extras.putString("public_token", publicToken);
        }
        intent.putExtras(extras);
        startActivityForResult(intent, WELDENOR_AUTH);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not the request code. On OK the returned public token
        // is stored on the user and saved; a database failure is ignored, so the fetch still
        // starts. Any other result closes the screen.
        if (resultCode == RESULT_OK) {
            NotificationManager NM = ((NotificationManager) getSystemService(AlarmService.NOTIFICATION_SERVICE));
            NM.cancel(6);

            new AloomaWrapper().trackEvent("human api user connected");
            String publicToken = data.getStringExtra("public_token");
            user.setWeldeNorPublicToken(publicToken);
            try {
                DatabaseManager.getInstance().updateUser(user);
            } catch (Exception e) {
            }
            showProgress();
            Intent intent = new Intent(this, AlarmService.class);
            intent.setAction("get_human_api_meds_list");
            startService(intent);

        } else {
            finish();
        }
    }

    /**
     * Uses the elsevier name unchanged when present. Otherwise it takes the first non-empty value
     * of name, productName and commonBrandName, uppercases its first letter and removes every "%".
     * For example, an empty name with productName "ibuprofen 10%" gives "Ibuprofen 10".
     */
    public static String getName(HAjsonObject object) {
        String name;

        if (object.elsevierInfo != null) {
            name = object.elsevierInfo.name;
        } else {
            if (!TextUtils.isEmpty(object.name)) {
                name = object.name;
            } else if (!TextUtils.isEmpty(object.productName)) {
                name = object.productName;
            } else {
                name = object.commonBrandName;
            }

            name = name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);

            name = name.replace("%", "");
        }

        return name;
    }

    /**
     * Drops records whose id matches a group already imported from the Human API. For example, a
     * stored id a1 with incoming ids a1 and b2 returns only b2. An exception while collecting ids
     * is logged, and the result is then empty, because filtering runs only after all ids are
     * gathered.
     */
    private ArrayList<HAjsonObject> removeExistMedicines(List<HAjsonObject> haJsonObjectList) {

        ArrayList<HAjsonObject> nonExistObjectList = new ArrayList<>();
        List<String> existsWeldeNorIds = new ArrayList<>();
        List<ScheduleGroup> scheduleGroupList = DatabaseManager.getInstance().getAllUserGroups(user);
        try {
            for (ScheduleGroup group : scheduleGroupList) {
                // Only groups whose custom schedule type is HUMAN_API, ignoring case, count. The
                // id in their custom JSON is compared with haJsonObject.id.
                if (!TextUtils.isEmpty(group.getCustomScheduleType()) && (group.getCustomScheduleType().equalsIgnoreCase("HUMAN_API"))) {
                    JSONObject customJson = new JSONObject(group.getCustomScheduleJson());
                    existsWeldeNorIds.add(customJson.getString("id"));
                }
            }
            for (HAjsonObject haJsonObject : haJsonObjectList) {
                if (!existsWeldeNorIds.contains(haJsonObject.id)) {
                    nonExistObjectList.add(haJsonObject);
                }
            }

        } catch (Exception e) {
            Mlog.e("removeExistMedicines()", "error", e);
        }

        return nonExistObjectList;
    }

    @Override
    public void onConfirmExitClicked() {
        finish();
    }
}
