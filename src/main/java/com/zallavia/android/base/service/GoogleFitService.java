/*
 * Runs a one-shot background sync that connects to the Google Fit history service, reads six
 * months of weight, pulse, calories taken, calories spent and step data, and stores each kind in
 * the local database in place of the Google Fit readings held for that range. onHandleIntent
 * connects on the worker thread, then onApiConnected posts a start event, calls syncFitnessData
 * and records the run time before posting an end event. Each sync method builds a read request,
 * flattens the result with combineDataSets, turns data points into VitalsItem objects through a
 * per-type processor and hands them to saveVitalItems. The static starters check the Google Fit
 * preference, and startDailySyncIfNeeded also skips a run when the last recorded run fell on the
 * same day.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GoogleFitSyncEnd;
import com.zallavia.android.base.eventbus.GoogleFitSyncStart;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * As an IntentService, each start intent is handled one at a time on a worker thread, which is why
 * the blocking connect and await calls below can run here.
 */
public class GoogleFitService extends IntentService {
    public static final String tag = "fit.service";


    /**
     * Two-digit year pattern, used by readActivities to build its formatter.
     */
    public static final String DATE_FORMAT = "dd-MM-yy HH:mm:ss";

    /**
     * Upper bound in seconds for each History API read or insert await; the initial connect uses
     * its own 60 second limit.
     */
    public static final int CONNECTION_TIMEOIT_SEC = 45;

    public GoogleFitService() {
        super("GoogleFit sync service");
    }

    /**
     * Returns the builder unbuilt so a caller can add options before build(); onHandleIntent
     * builds it with only the history API and the two write scopes.
     */
    public static GoogleApiClient.Builder createGoogleFitBuilder(Context context) {
        return new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Declared outside the try so the finally block can disconnect it even when an exception
        // is thrown after it was built.
        GoogleApiClient apiClient = null;
        try {
            // The bus registration lasts for one intent only; finally unregisters it on every
            // path, including a failed connect.
            BusProvider.getInstance().register(this);
            Mlog.w(tag, "Google Fit in use: " + Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", GoogleFitService.this));

            apiClient = createGoogleFitBuilder(this)
                    .build();

            // Waits up to 60 seconds. On failure nothing is synced and the last-run time is not
            // saved, so a later startDailySyncIfNeeded call on the same day will still start a
            // run.
            if (apiClient.blockingConnect(60L, TimeUnit.SECONDS).isSuccess()) {
                Mlog.i(tag, "GoogleFitService connected");
                onApiConnected(apiClient);

            } else {
                Mlog.w(tag, "GoogleFitService connection failed");
            }

        } catch (Exception e) {
            // Any exception ends this run after logging; the finally block still unregisters and
            // disconnects.
            Mlog.e(tag, "GoogleFitService fatal error", e);

        } finally {
            BusProvider.getInstance().unregister(this);
            // A client whose connect failed or was never attempted is not connected and is left
            // alone.
            if (apiClient != null && apiClient.isConnected()) {
                apiClient.disconnect();
            }

            Mlog.i(tag, "GoogleFitService done");
        }

    }

    private void onApiConnected(GoogleApiClient apiClient) {

        // The start event goes out before any read; the end event is posted only after the
        // last-run time is saved, so a listener reacting to it sees the new value.
        BusProvider.getInstance().post(new GoogleFitSyncStart());

        // syncFitnessData catches its own exceptions, so control always reaches the save and the
        // end event below.
        syncFitnessData(apiClient);

        // Saved even when every individual sync failed, because each one catches its own errors;
        // startDailySyncIfNeeded reads this key to skip further runs that day.
        Config.saveLongPref("PREF_KEY_GOOGLE_FIT_LAST_SYNC_RUN", System.currentTimeMillis(), this);
        BusProvider.getInstance().post(new GoogleFitSyncEnd());
    }


    private void readActivities(GoogleApiClient apiClient) {

        Mlog.i(tag, "Reading activities data");

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        Calendar toCal = Calendar.getInstance();

        toCal.setTime(new java.util.Date());
        long endTime = toCal.getTimeInMillis();
        // Six calendar months back; see syncFitnessData for how short months are clamped.
        toCal.add(Calendar.MONTH, -6);
        long startTime = toCal.getTimeInMillis();

        DataReadRequest sessionReadRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_ACTIVITY_SEGMENT)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS).build();

        // Blocks the worker thread for at most CONNECTION_TIMEOIT_SEC seconds.
        DataReadResult activityResults = Fitness.HistoryApi.readData(apiClient, sessionReadRequest).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

        for (DataSet dataSet : activityResults.getDataSets()) {

            for (DataPoint dp : dataSet.getDataPoints()) {

                DataType activity = dp.getDataType();
                dp.getStartTime(TimeUnit.MILLISECONDS);
                dp.getEndTime(TimeUnit.MILLISECONDS);


                if (activity.equals(DataType.TYPE_ACTIVITY_SEGMENT)) {

                }

            }
        }

    }


    /**
     * Once the fetched flag has been set by readUserDetails, this does nothing on later calls.
     */
    private void readUserData(GoogleApiClient apiClient) {

        if (!Config.loadBooleanPref("PREF_KEY_GOOGLE_FIT_USER_INFO_FETCHED", this)) {
            readUserDetails(apiClient);
        }

    }

    private void readUserDetails(GoogleApiClient apiClient) {

        try {

            boolean needUpdate = false;

            MyApplication myApplication = (MyApplication) getApplication();

            User me = myApplication.getDefaultUser();
            Mlog.i(tag, "user name: [" + me.getName() + "]");

            // The guest label followed by two spaces is what counts as a placeholder name here.
            String guestName = getString(R.string.label_guest) + "  ";

            // An empty name, or one equal to the guest placeholder ignoring case, is treated as
            // missing and may be replaced from the profile.
            boolean needUserName = me.isNameEmpty() || me.getName().equalsIgnoreCase(guestName);
            boolean needGender = me.getGender() == User.SEX_UNDEFINED;

            if (needUserName || needGender) {
                Mlog.i(tag, "readUserDetails: need user name? " + needUserName + ", need gender? " + needGender);

                String userName = null;
                int gender = User.SEX_UNDEFINED;

                // With no current person, userName stays null and gender stays undefined, so
                // neither field is changed below, yet the fetched flag is still saved.
                if (Plus.PeopleApi.getCurrentPerson(apiClient) != null) {

                    Person person = Plus.PeopleApi.getCurrentPerson(apiClient);

                    userName = person.getDisplayName();
                    int googleGender = person.getGender();

                    // Map the Google+ gender code to the app's gender code
                    switch (googleGender) {

                        // Any Google gender code other than these three leaves gender undefined,
                        // so the stored gender is not overwritten.
                        case Person.Gender.MALE:
                            gender = User.SEX_MALE;
                            break;

                        case Person.Gender.FEMALE:
                            gender = User.SEX_FEMALE;
                            break;

                        case Person.Gender.OTHER:
                            gender = User.SEX_OTHER;
                            break;
                    }

                }


                if (needUserName) {

                    // Only a non-empty profile name replaces the stored one.
                    if (!TextUtils.isEmpty(userName)) {

                        me.setName(userName);
                        needUpdate = true;

                        Mlog.d(tag, "user name updated to " + userName);
                    }
                }

                if (needGender) {
                    // Only a mapped gender replaces the stored one.
                    if (gender != User.SEX_UNDEFINED) {
                        me.setGender(gender);
                        needUpdate = true;

                        Mlog.d(tag, "user gender updated to " + gender);
                    }
                }


                if (needUpdate) {
                    // The user is written to the database, cached on the application and sent for
                    // upload, in that order, and only when at least one field changed.
                    DatabaseManager.getInstance().updateUser(me);
                    myApplication.setDefaultUser(me);

                    uploadUserInfo(me);
                }

                // Saved whether or not anything changed, so after the first pass that needed data
                // the profile is never read again; an exception before this line leaves the flag
                // unset and the next call retries.
                Config.saveBooleanPref("PREF_KEY_GOOGLE_FIT_USER_INFO_FETCHED", true, GoogleFitService.this);
            } else {
                Mlog.i(tag, "no need to fetch user name and gender");
            }

        } catch (Exception e) {
            // Failures are logged and swallowed so a profile problem cannot stop the caller.
            Mlog.e(tag, "readUserDetails", e);
        }

    }

    private void uploadUserInfo(User user) {

        // Delegates the upload to AlarmService with the "update_my_user" action, passing the whole
        // User as the "handledUser" extra.
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledUser", user);
        intent.setAction("update_my_user");
        this.startService(intent);
    }


    /**
     * Computes one shared time window so all five syncs replace the same range. Each sync catches
     * its own exceptions, so a failure in one, say pulse, still lets calories and steps run.
     */
    private void syncFitnessData(GoogleApiClient apiClient) {

        try {

            Mlog.d(tag, "Reading fitness data");

            Calendar toCal = Calendar.getInstance();

            toCal.setTime(new java.util.Date());
            long endTime = toCal.getTimeInMillis();
            // Calendar clamps the day when going back: a run on 31 August starts from 28 or 29
            // February.
            toCal.add(Calendar.MONTH, -6);
            long startTime = toCal.getTimeInMillis();

            // Note the argument order: endTime comes before startTime in every sync method and in
            // saveVitalItems.
            syncWeight(apiClient, endTime, startTime);

            syncPulse(apiClient, endTime, startTime);

            syncCaloriesTaken(apiClient, endTime, startTime);

            syncCaloriesSpent(apiClient, endTime, startTime);

            syncSteps(apiClient, endTime, startTime);


        } catch (Exception e) {
            Mlog.e(tag, "syncFitnessData", e);
        }

    }

    /**
     * Reads the daily step totals of the range and replaces the stored Google Fit steps with them.
     */
    private void syncSteps(GoogleApiClient apiClient, long endTime, long startTime) {
        try {

            Mlog.i(tag, "syncing steps");

            // Asks for one aggregated step total per day over the window; enableServerQueries lets
            // the read include data held on the Google Fit servers, not only on the device.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build();

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(apiClient, readRequest).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

            // When the result carries no data sets, the item list stays empty and saveVitalItems
            // leaves the stored rows untouched.
            if (dataReadResult != null) {

                List<DataSet> dataSets = combineDataSets(dataReadResult);
                List<VitalsItem> vitalItems = new ArrayList<VitalsItem>();

                for (DataSet dataSet : dataSets) {

                    // Each daily bucket's data set yields at most one item per data point with a
                    // positive count.
                    List<VitalsItem> batchItems = processSingleStepsRecord(dataSet);
                    if (!batchItems.isEmpty()) {
                        vitalItems.addAll(batchItems);
                    }
                }

                //Replace the stored steps of the range
                saveVitalItems(VitalsType.STEPS_COUNT, endTime, startTime, vitalItems);


            }

        } catch (Exception e) {
            Mlog.e(tag, "syncSteps", e);
        }
    }

    /**
     * Reads the daily pulse summaries of the range and replaces the stored Google Fit pulse readings with them.
     */
    private void syncPulse(GoogleApiClient apiClient, long endTime, long startTime) {
        try {

            Mlog.i(tag, "syncing pulse");

            // Daily heart rate summaries; processSinglePulseRecord keeps only the value of the
            // summary's first field for each day.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_HEART_RATE_BPM, DataType.AGGREGATE_HEART_RATE_SUMMARY)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build();

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(apiClient, readRequest).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

            if (dataReadResult != null) {

                List<DataSet> dataSets = combineDataSets(dataReadResult);
                List<VitalsItem> vitalItems = new ArrayList<VitalsItem>();

                for (DataSet dataSet : dataSets) {

                    List<VitalsItem> batchItems = processSinglePulseRecord(dataSet);
                    if (!batchItems.isEmpty()) {
                        vitalItems.addAll(batchItems);
                    }
                }

                //Replace the stored pulse readings of the range
                saveVitalItems(VitalsType.PULSE, endTime, startTime, vitalItems);


            }

        } catch (Exception e) {
            Mlog.e(tag, "syncPulse", e);
        }
    }

    /**
     * Reads the calories spent in the range and replaces the stored Google Fit values with them.
     */
    private void syncCaloriesSpent(GoogleApiClient apiClient, long endTime, long startTime) {
        try {

            Mlog.i(tag, "syncing calories spent");

            // A plain read with no buckets, so combineDataSets takes the result's data sets
            // directly and each stored item is one recorded point rather than a daily total.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build();

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(apiClient, readRequest).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

            if (dataReadResult != null) {

                List<DataSet> dataSets = combineDataSets(dataReadResult);
                List<VitalsItem> vitalItems = new ArrayList<VitalsItem>();

                for (DataSet dataSet : dataSets) {

                    // Calories spent are stored under CALORIES_SPENT, which is also the type whose
                    // old rows saveVitalItems clears.
                    List<VitalsItem> batchItems = processSingleCaloriesIntRecord(VitalsType.CALORIES_SPENT, dataSet);
                    if (!batchItems.isEmpty()) {
                        vitalItems.addAll(batchItems);
                    }
                }

                //Replace the stored calories spent of the range
                saveVitalItems(VitalsType.CALORIES_SPENT, endTime, startTime, vitalItems);


            }

        } catch (Exception e) {
            Mlog.e(tag, "syncCaloriesSpent", e);
        }
    }


    /**
     * Reads the calories taken in the range and replaces the stored Google Fit values with them.
     */
    private void syncCaloriesTaken(GoogleApiClient apiClient, long endTime, long startTime) {
        try {

            Mlog.i(tag, "syncing calories intake");

            // Same shape as syncCaloriesSpent: raw points, no daily aggregation.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_CALORIES_CONSUMED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build();

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(apiClient, readRequest).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

            if (dataReadResult != null) {

                List<DataSet> dataSets = combineDataSets(dataReadResult);
                List<VitalsItem> vitalItems = new ArrayList<VitalsItem>();

                for (DataSet dataSet : dataSets) {

                    // Calories taken are stored under the CALORIES type.
                    List<VitalsItem> batchItems = processSingleCaloriesIntRecord(VitalsType.CALORIES, dataSet);
                    if (!batchItems.isEmpty()) {
                        vitalItems.addAll(batchItems);
                    }
                }

                //Replace the stored calories taken of the range
                saveVitalItems(VitalsType.CALORIES, endTime, startTime, vitalItems);


            }

        } catch (Exception e) {
            Mlog.e(tag, "syncCaloriesTaken", e);
        }
    }

    /**
     * Turns every data point with a positive value in its first field into a vitals item of the given type.
     */
    private List<VitalsItem> processSingleCaloriesIntRecord(VitalsType type, DataSet dataSet) {

        List<VitalsItem> items = new ArrayList<VitalsItem>();

        for (DataPoint dp : dataSet.getDataPoints()) {

            // Reads the first field of the point's own data type. For example, a point of 300
            // ending at 12:30 becomes one item of value 300 dated 12:30; points with zero,
            // negative or unset values are skipped.
            Value value = dp.getValue(dp.getDataType().getFields().get(0));

            if (value != null && value.asFloat() > 0) {

                VitalsItem item = new VitalsItem();
                // Ids are generated afresh on every run, so the same Fit point gets a different id
                // each sync.
                item.setNewUniqueId();
                item.setType(type);
                item.setReportingPlatform("GoogleFit");
                // Records which app produced the data set, taken from its data source.
                item.setReportingApp(dataSet.getDataSource().getAppPackageName());

                Calendar cDate = Calendar.getInstance();
                // Items are dated by the point's end time, not its start.
                cDate.setTimeInMillis(dp.getEndTime(TimeUnit.MILLISECONDS));
                item.setDate(cDate);

                item.setValue(value.asFloat());

                Mlog.v(tag, "got calories: " + type + " " + item.getValue() + " " + new java.util.Date(item.getDate().getTimeInMillis()).toString());

                items.add(item);


            }
        }


        return items;

    }

    /**
     * Same conversion as processSingleCaloriesIntRecord but always typed PULSE; any positive
     * first-field value is kept.
     */
    private List<VitalsItem> processSinglePulseRecord(DataSet dataSet) {

        List<VitalsItem> items = new ArrayList<VitalsItem>();

        for (DataPoint dp : dataSet.getDataPoints()) {

            Value value = dp.getValue(dp.getDataType().getFields().get(0));

            if (value != null && value.asFloat() > 0) {

                VitalsItem item = new VitalsItem();
                item.setNewUniqueId();
                item.setType(VitalsType.PULSE);
                item.setReportingPlatform("GoogleFit");
                item.setReportingApp(dataSet.getDataSource().getAppPackageName());

                Calendar cDate = Calendar.getInstance();
                cDate.setTimeInMillis(dp.getEndTime(TimeUnit.MILLISECONDS));
                item.setDate(cDate);

                item.setValue(value.asFloat());

                Mlog.v(tag, "got pulse: " + item.getValue() + " " + new java.util.Date(item.getDate().getTimeInMillis()).toString());
                items.add(item);

            }
        }


        return items;

    }

    /**
     * Reads the daily weight summaries of the range and replaces the stored Google Fit weights with them.
     */
    private void syncWeight(GoogleApiClient apiClient, long endTime, long startTime) {
        try {

            Mlog.i(tag, "syncing weight");

            // Daily weight summaries; only the first field of each summary point is kept by
            // processSingleWeightRecord.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_WEIGHT, DataType.AGGREGATE_WEIGHT_SUMMARY)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build();

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(apiClient, readRequest).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

            Mlog.d(tag, String.valueOf(dataReadResult));

            if (dataReadResult != null) {

                List<DataSet> dataSets = combineDataSets(dataReadResult);
                Mlog.d(tag, "dataSets = " + dataSets.toString());
                List<VitalsItem> weightItems = new ArrayList<VitalsItem>();

                for (DataSet dataSet : dataSets) {

                    List<VitalsItem> batchWeightItems = processSingleWeightRecord(dataSet);
                    if (!batchWeightItems.isEmpty()) {
                        weightItems.addAll(batchWeightItems);
                    }
                }

                //Replace the stored weight readings of the range
                saveVitalItems(VitalsType.WEIGHT, endTime, startTime, weightItems);


            }

        } catch (Exception e) {
            Mlog.e(tag, "syncWeight", e);
        }
    }

    /**
     * Turns every data point whose first field holds a weight between 0 and 1000 into a weight item.
     */
    private List<VitalsItem> processSingleWeightRecord(DataSet dataSet) {

        List<VitalsItem> items = new ArrayList<VitalsItem>();

        for (DataPoint dp : dataSet.getDataPoints()) {

            Value value = dp.getValue(dp.getDataType().getFields().get(0));

            // Keeps weights strictly between 0 and 1000: 72.5 is kept, while 0 or 1200 is dropped.
            if (value != null && value.asFloat() < 1000 && value.asFloat() > 0) {

                VitalsItem item = new VitalsItem();
                item.setNewUniqueId();
                item.setType(VitalsType.WEIGHT);
                item.setReportingPlatform("GoogleFit");
                item.setReportingApp(dataSet.getDataSource().getAppPackageName());

                Calendar cDate = Calendar.getInstance();
                cDate.setTimeInMillis(dp.getEndTime(TimeUnit.MILLISECONDS));
                item.setDate(cDate);

                item.setValue(value.asFloat());

                Mlog.d(tag, "got weight: " + item.getValue() + " " + new java.util.Date(item.getDate().getTimeInMillis()).toString());
                items.add(item);

            }
        }


        return items;

    }

    /**
     * Only when there is at least one new item are the Google Fit rows of this type in the window
     * deleted and the new items inserted; an empty list leaves the database as it was. Takes
     * endTime before startTime, matching its callers.
     */
    private void saveVitalItems(VitalsType vitalType, long endTime, long startTime, List<VitalsItem> vitalItems) {

        if (!vitalItems.isEmpty()) {

            Calendar cFrom = Calendar.getInstance();
            cFrom.setTimeInMillis(startTime);
            Calendar cTo = Calendar.getInstance();
            cTo.setTimeInMillis(endTime);

            // Drop the Google Fit readings of this type in the range before storing the new ones
            DatabaseManager.getInstance().deleteGoogleFitVitals(vitalType, cFrom, cTo);

            //Insert vitals items to DB
            for (VitalsItem vi : vitalItems) {
                // Items are inserted one call at a time in list order.
                DatabaseManager.getInstance().addVitalsItem(vi);
            }

        }
    }

    /**
     * Flattens a read result into one list of data sets, preferring bucket contents and returning
     * an empty list when the result holds neither.
     */
    private List<DataSet> combineDataSets(DataReadResult dataReadResult) {


        List<DataSet> dataSets = new ArrayList<>();

        // Bucketed reads hold their data sets in the buckets, plain reads return them directly
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> bucketDataSets = bucket.getDataSets();
                // Buckets with a null or empty data set list add nothing.
                if (bucketDataSets != null && !bucketDataSets.isEmpty()) {
                    dataSets.addAll(bucketDataSets);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            // Reached only for reads without bucketing, such as the two calorie reads.
            dataSets.addAll(dataReadResult.getDataSets());
        }

        return dataSets;


    }

    /**
     * Like the other processors, but reads and stores the first field as an int, the form step
     * counts use.
     */
    private List<VitalsItem> processSingleStepsRecord(DataSet dataSet) {

        List<VitalsItem> items = new ArrayList<VitalsItem>();

        for (DataPoint dp : dataSet.getDataPoints()) {

            Value value = dp.getValue(dp.getDataType().getFields().get(0));

            // A day with zero steps produces no item.
            if (value != null && value.asInt() > 0) {

                VitalsItem item = new VitalsItem();
                item.setNewUniqueId();
                item.setType(VitalsType.STEPS_COUNT);
                item.setReportingPlatform("GoogleFit");
                item.setReportingApp(dataSet.getDataSource().getAppPackageName());

                Calendar cDate = Calendar.getInstance();
                cDate.setTimeInMillis(dp.getEndTime(TimeUnit.MILLISECONDS));
                item.setDate(cDate);

                item.setValue(value.asInt());

                Mlog.v(tag, "got steps: " + item.getValue() + " " + new java.util.Date(item.getDate().getTimeInMillis()).toString());
                items.add(item);

            }
        }


        return items;

    }

    /**
     * Writes one heart rate point to Google Fit, using a new raw data source named with the
     * current time so each call creates a distinct source.
     */
    private void testInsertData(GoogleApiClient apiClient) {


        try {

            // Use a random time within the last 20 hours for the test point
            Random rand = new Random(System.currentTimeMillis());
            Calendar fromCal = Calendar.getInstance();

            // nextInt(20 * 60) gives 0 to 1199 minutes back; a draw of 300 places the point five
            // hours ago.
            fromCal.add(Calendar.MINUTE, -rand.nextInt(20 * 60));

            long startTime = fromCal.getTimeInMillis();


            // Create a data source

            DataSet dataSet = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setName("ZallaVia - heart rate " + fromCal.getTimeInMillis())
                    .setType(DataSource.TYPE_RAW)
                    .build());

            // A single instant: the point gets only a timestamp, no separate start and end.
            DataPoint dataPoint = dataSet.createDataPoint()
                    .setTimestamp(startTime, TimeUnit.MILLISECONDS);

            // The point's value is fixed at 88.
            dataPoint.getValue(Field.FIELD_BPM).setInt(88);
            dataSet.add(dataPoint);


            Mlog.w(tag, "Inserting the dataset in the History API");
            // The insert status is only logged; nothing else depends on it.
            Status insertStatus =
                    Fitness.HistoryApi.insertData(apiClient, dataSet).await(CONNECTION_TIMEOIT_SEC, TimeUnit.SECONDS);

            Mlog.w(tag, "insert status: " + insertStatus.isSuccess());
        } catch (Exception e) {
            Mlog.e(tag, "testInsertData", e);
        }

    }


    /**
     * Starts a sync whenever the Google Fit preference is on, regardless of when the last run was.
     */
    public static final void startSync(Context context) {

        if (Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", context)) {
            // Uses the application context so the intent does not hold on to the caller.
            Intent intent = new Intent(context.getApplicationContext(), GoogleFitService.class);
            context.startService(intent);
        }
    }

    public static final void startDailySyncIfNeeded(Context context) {

        if (Config.loadBooleanPref("PREF_KEY_USE_GOOGLE_FIT", context)) {

            boolean runSync = true;

            // A stored value of zero or below is treated as no previous run, so a sync starts.
            long lastRun = Config.loadLongPref("PREF_KEY_GOOGLE_FIT_LAST_SYNC_RUN", context);
            if (lastRun > 0) {

                Calendar todayCal = Calendar.getInstance();

                Calendar lastRunCal = Calendar.getInstance();
                lastRunCal.setTimeInMillis(lastRun);

                // A recorded run on the same day as now suppresses this start.
                if (GeneralHelper.isSameDay(todayCal, lastRunCal)) {
                    runSync = false;
                }
            }

            Mlog.d(tag, "startDailySyncIfNeeded() need to run: " + runSync);

            if (runSync) {
                Intent intent = new Intent(context.getApplicationContext(), GoogleFitService.class);
                context.startService(intent);
            }
        }
    }

}
