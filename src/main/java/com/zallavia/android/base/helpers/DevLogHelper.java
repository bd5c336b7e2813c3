/*
 * Collects a diagnostic snapshot of the app, device, account, default preferences and database
 * counts into a Data object, then serializes it to JSON with Gson. prepare runs four readers in
 * turn, and each fills its own fields. Each read sits in its own try block, so one failure is
 * logged, and mostly also reported to Crashlytics, while the remaining fields still fill. Fields
 * that are never filled stay null, and Gson leaves them out of the output by default.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DevLogHelper {
    
    public static final String tag = "devlog";

    /**
     * Returns the JSON text, or null if serialization throws; the text is also passed to Mlog.v.
     */
    public static String prepare(Context context) {
        Data data = new Data();

        readAppData(data, context);
        readUser(data, context);
        readSettings(data, context);
        readDatabaseData(data, context);
        
        String retVal = null;
        
        try {
            retVal = new Gson().toJson(data);
            Mlog.v(tag, retVal);
        } catch (Exception e) {
            Mlog.e(tag, "json parsing", e);
        }

        return retVal;
    }

    /**
     * Each count has its own try block, so a failing query leaves only its own Integer null.
     */
    private static void readDatabaseData(Data data, Context context) {
        try {
            data.dataGroups = DatabaseManager.getInstance().getGroupCount();
        } catch (Exception e) {
            Mlog.e(tag, "readMedData", e);
            Crashlytics.logException(e);
        }

        try {
            try {
                data.dataItems = DatabaseManager.getInstance().getItemCount();
            } catch (Exception e) {
                Mlog.e(tag, "readMedData", e);
                Crashlytics.logException(e);
            }
            
            try {
                data.dataQueueItems = DatabaseManager.getInstance().getWsQueueItemsCount();
            } catch (Exception e) {
                Mlog.e(tag, "readMedData", e);
                Crashlytics.logException(e);
            }
            
            try {
                data.dataVitals = DatabaseManager.getInstance().getVitalsCount();
            } catch (Exception e) {
                Mlog.e(tag, "readMedData", e);
                Crashlytics.logException(e);
            }
            try {
                data.dataDoctors = DatabaseManager.getInstance().getDoctorsCount();
            } catch (Exception e) {
                Mlog.e(tag, "readMedData", e);
                Crashlytics.logException(e);
            }
            try {
                data.dataAppointments = DatabaseManager.getInstance().getAppointmentsCount();    
            } catch (Exception e) {
                Mlog.e(tag, "readMedData", e);
                Crashlytics.logException(e);
            }
            
            // This call sits in the outer try block, so if listing users throws, dataUsers stays
            // null while the counts read earlier are kept.
            List<User> users = DatabaseManager.getInstance().getAllUsers();
            if (users != null && !users.isEmpty()) {
                // The list is created only when there are users, so with none dataUsers stays null
                // and is left out of the JSON.
                data.dataUsers = new ArrayList<UserLog>();
                for (User user : users) {
                    try {
                        UserLog log = new UserLog();
                        // Each entry is added before its fields are set, so a user whose getters
                        // throw still appears, with only the fields set before the failure.
                        data.dataUsers.add(log);
                        
                        log.id = String.valueOf(user.getServerId());
                        log.isActive = user.isActive();
                        log.relation = user.getRelationType().toString();
                        // A pending user gets " pending" appended to the relation and the invite
                        // code appended to the server id, so id "12" with code "ab" becomes
                        // "12ab".
                        if (user.isPendingUser()) {
                            log.relation += " pending";
                            log.id += user.getInviteCode();
                        }
                    } catch (Exception e) {
                        Mlog.e(tag, "readMedData", e);
                        Crashlytics.logException(e);
                    }
                }
            }
            
        } catch (Exception e) {
            Mlog.e(tag, "readMedData", e);
            Crashlytics.logException(e);
        }        
    }
    
    /**
     * Records "registered" or "guest", plus, for registered users, the length of the stored
     * password hash text or "null!" when none is stored; nothing is recorded without a default
     * user.
     */
    private static void readUser(Data data, Context context) {
        try {
            User user = DatabaseManager.getInstance().getDefaultUser();
            if (user == null) {
                return;
            }
            
            // The guest test reads the default user again through AuthHelper instead of using the
            // user loaded above.
            boolean isRegistered = !AuthHelper.isGuestUser(context);
            if (isRegistered) {
                data.userAccount = "registered";
                
                if (user.getPasswordMD5() != null) {
                    data.userLength = String.valueOf(user.getPasswordMD5().length());
                } else {
                    data.userLength = "null!";
                }
            } else {
                data.userAccount = "guest";
            }
        } catch (Exception e) {
            Mlog.e(tag, "readUser", e);
            Crashlytics.logException(e);
        }
    }
    
    private static void readAppData(Data data, Context context) {

        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the version name and code, for example "2.1 (45)".
            data.appVersion = pkgInfo.versionName + " (" + pkgInfo.versionCode + ")";
        } catch (Exception e) {
            Mlog.e(tag, "readAppData", e);
            Crashlytics.logException(e);
        }
        
        try {
            data.appDevice = Build.BRAND + " (" + Build.MANUFACTURER + "), " + Build.PRODUCT + " (" + Build.DEVICE + ")";    
        } catch (Exception e) {
            Mlog.e(tag, "readAppData", e);
            Crashlytics.logException(e);
        }
        
        try {
            data.appOs = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        } catch (Exception e) {
            Mlog.e(tag, "readAppData", e);
            Crashlytics.logException(e);
        }
        
        try {
            // Package info is fetched again so that a failure in the version read does not stop
            // the install date.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            // A zero install time leaves both install fields null.
            if (pkgInfo.firstInstallTime > 0) {
                data.appInstallDateMilliSec = pkgInfo.firstInstallTime;

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(pkgInfo.firstInstallTime);
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
                // The date text is in UTC, so it can differ from the device's local date;
                // appInstallDateMilliSec keeps the raw value.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                data.appInstallDate = df.format(cal.getTime());
            }
            
        } catch (Exception e) {
            Mlog.e(tag, "readAppData", e);
            Crashlytics.logException(e);
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences(AppRater.PREF_FILE_NAME, Context.MODE_PRIVATE);
            // A value of -1 means no launch count is stored, because AppRater has never been
            // constructed.
            data.appLaunchCount = prefs.getLong("launch_count", -1);
        } catch (Exception e) {
            Mlog.e(tag, "readAppData", e);
            Crashlytics.logException(e);
        }
        
        try {
            data.appUserLanguage = Config.loadLanguagePref(context);
        } catch (Exception e) {
            Mlog.e(tag, "readAppData", e);
            Crashlytics.logException(e);
        }
    }
    
    /**
     * Copies each default preference as its key and the toString of its value; an empty or null
     * map sets settings to null, so it is left out of the JSON.
     */
    private static void readSettings(Data data, Context context) {
        try {
            
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> settingsMap = prefs.getAll();
            
            if (settingsMap != null && !settingsMap.isEmpty()) {

                
                for (Map.Entry<String, ?> entry : settingsMap.entrySet()) {

                    try {
                        
                        Setting setting = new Setting();
                        setting.key = entry.getKey();
                        // A null value throws here and only that entry is skipped; failures per
                        // entry are logged but not sent to Crashlytics.
                        setting.value = entry.getValue().toString();
                        
                        data.settings.add(setting);
                    } catch (Exception e) {
                        Mlog.e(tag, "read single setting", e);
                    }
                }
            } else {
                data.settings = null;
            }
        } catch (Exception e) {
            Mlog.e(tag, "readSettings", e);
            Crashlytics.logException(e);
        }
    }
    
    /**
     * Boxed fields stay null when their read fails or is skipped, which keeps them out of the JSON
     * instead of showing zero.
     */
    public static class Data {
        public String appDevice;
        public String appInstallDate;
        public Long appInstallDateMilliSec;
        public Long appLaunchCount;
        public String appOs;
        public String appUserLanguage;
        public String appVersion;
        
        public Integer dataAppointments;
        public Integer dataDoctors;
        public Integer dataGroups;
        public Integer dataItems;
        public Integer dataQueueItems;
        public Integer dataVitals;
        
        public List<DevLogHelper.UserLog> dataUsers;
        
        /**
         * Starts as an empty list so readSettings can add to it; readSettings replaces it with
         * null when there are no preferences.
         */
        public List<DevLogHelper.Setting> settings = new ArrayList<DevLogHelper.Setting>();
        
        
        public String userAccount;
        /**
         * Length of the stored password hash text, not the hash itself.
         */
        public String userLength;
    }

    public static class Setting {
        public String key;
        public String value;
    }

    public static class UserLog {
        /**
         * Server id as text, with the invite code appended for pending users.
         */
        public String id;
        public String relation;
        public boolean isActive;
    }

}
