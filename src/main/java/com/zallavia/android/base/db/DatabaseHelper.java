/*
 * Builds, migrates and resets the app's SQLite schema through OrmLite, and hands out one cached
 * DAO per entity class. onCreate makes every entity table from its annotated class on a fresh
 * install. onUpgrade takes an older file forward one version step at a time, and onReset drops and
 * rebuilds all tables. The upgrade switch has no break statements, so it enters at the case for
 * the stored version and falls through every later case in ascending order. Raw SQL is sent
 * through whichever DAO is at hand, so the SQL text, not the DAO, decides which table is touched;
 * cursor-based data fixes use the SQLiteDatabase passed in by the framework.
 */
package com.zallavia.android.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.client.android.AlarmService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zallavia.android.base.dataobjects.ApiAppointment;
import com.zallavia.android.base.dataobjects.ApiDoctor;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.client.MyApplication;

import java.sql.SQLException;
import java.util.List;

/**
 * OrmLiteSqliteOpenHelper calls onCreate when the file does not exist, and onUpgrade when its
 * stored version is lower than DATABASE_VERSION; the DAO getters below may run during either of
 * these.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "mediapps.db";
	/**
	 * Raising this value makes onUpgrade run with the stored version as oldVersion. The migration
	 * for the previous value must be added as a new case at the bottom of the switch, or it is
	 * never reached. For example, a file stored at 38 enters case 38 and then falls into case 39,
	 * adding authToken and then weldeNorPublicToken.
	 */
	private static final int DATABASE_VERSION = 40;

	// lazily created and cached DAOs
	private MyApplication appContext;
	/**
	 * Each DAO field stays null until its getter is first called, and it is cached for the life of
	 * this helper. A field is still null if creating the DAO failed, so the next getter call tries
	 * again.
	 */
	private Dao<Medicine, Integer> medicineDao = null;
	private Dao<ScheduleGroup, Integer> scheduleGroupDao = null;
	private Dao<ScheduleItem, Integer> scheduleDao = null;
	private Dao<User, Integer> userDao = null;
	private Dao<WebServiceQueueItem, Integer> wsPostQueueDao = null;
	private Dao<Stock, Integer> stockDao = null;
	private Dao<ApiAppointment, Integer> apiAppointmentDao = null;
	private Dao<Protocol, Integer> protocolDao = null;
    private Dao<ApiDoctor, Integer> apiDoctorDao = null;
    private Dao<Doctor, Integer> doctorDao = null;
    private Dao<Appointment, Integer> appointmentDao = null;
	private Dao<FeedDbItem, Integer> feedDao = null;
	private Dao<VitalsItem, Integer> vitalsDao = null;

	/**
	 * The cast requires the application object to be a MyApplication; any other type throws
	 * ClassCastException here. The application context is kept because the version-32 upgrade path
	 * needs it to start a service.
	 */
	public DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = (MyApplication) ctx.getApplicationContext();
	}

	/**
	 * Creates all thirteen tables straight from the current entity classes, so a fresh install
	 * never runs onUpgrade. For that reason the annotated classes must describe the full current
	 * schema. The list must be kept in step with onReset, which drops and recreates the same
	 * thirteen classes.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDb, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Medicine.class);
			TableUtils.createTable(connectionSource, ApiDoctor.class);
			TableUtils.createTable(connectionSource, Protocol.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, ScheduleGroup.class);
			TableUtils.createTable(connectionSource, ScheduleItem.class);
			TableUtils.createTable(connectionSource, Stock.class);
			TableUtils.createTable(connectionSource, WebServiceQueueItem.class);
			TableUtils.createTable(connectionSource, ApiAppointment.class);
			TableUtils.createTable(connectionSource, FeedDbItem.class);
			TableUtils.createTable(connectionSource, VitalsItem.class);
            TableUtils.createTable(connectionSource, Doctor.class);
            TableUtils.createTable(connectionSource, Appointment.class);

		} catch (SQLException e) {
			Mlog.e(DatabaseHelper.class.getName(),"Can't create database", e);
			// Rethrowing makes opening the database fail outright, instead of handing callers a
			// file with only some of its tables.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each case adds what that version lacked and then falls into the next case, so one call can
	 * run many steps in sequence. Steps that catch their own SQLException only log it and keep
	 * going; any other SQLException reaches the outer catch and aborts the whole upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
		try {
			Mlog.i("DatabaseHelper", "Database version changed. upgrading database.");
			// The cases run in ascending order with no break. An oldVersion of 37 runs cases 37,
			// 38 and 39. A value with no matching case runs nothing at all.
			switch (oldVersion) {
				case 1:
					// The new column gets a default of true for existing rows. Each user is then
					// loaded through the DAO and written back one row at a time, with the active
					// flag set to true.
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN activeItem boolean NOT NULL default true");
					List<User> users = getUserDao().queryForAll();
					for (User user : users) {
						user.setActive(true);
						getUserDao().update(user);
					}
				case 2:
					// The user DAO is only used here as a way to run SQL; the statement itself
					// alters the scheduleGroup table.
					getUserDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN continues boolean NOT NULL default false");
				case 3:
					getUserDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN lastInternalScheduleBeforeDelete int");
				case 4:
					getUserDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN lastInternalScheduleBeforeDelete_id Integer default 0");
				case 5:
					// childGroup_id defaults to 0 for existing groups, the same default given to
					// lastInternalScheduleBeforeDelete_id just above.
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN childGroup_id Integer default 0");
				case 6:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN internalUser boolean NOT NULL default false");
				case 7:
					getUserDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN days int default 127");
				case 8:
					// The stock table is created by hand to match its version-9 layout.
					// scheduleGroup gets a nullable stock_id column pointing at it, which stays
					// null for existing groups.
					getStockDao().executeRaw(
							"CREATE TABLE 'stock' (id INTEGER NOT NULL PRIMARY KEY, nextStockReminder DATE, lastNotificationDate DATE, defaultStock INTEGER)");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN stock_id Integer");
				case 9:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN facebookId String");
				case 10:
					// add 'scheduled' columns and indexes
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN scheduled boolean NOT NULL default true");
					getMedicineDao().executeRaw("ALTER TABLE 'medicine' ADD COLUMN scheduled boolean NOT NULL default true");


		            // IF NOT EXISTS lets these index statements succeed even when an index of the
		            // same name is already present.
		            getScheduleGroupDao().executeRaw("CREATE INDEX IF NOT EXISTS scheduleGroup_startDate_idx ON scheduleGroup (startDate);");
		            getScheduleGroupDao().executeRaw("CREATE INDEX IF NOT EXISTS scheduleGroup_serverId_idx ON scheduleGroup (serverId);");
		            getScheduleGroupDao().executeRaw("CREATE INDEX IF NOT EXISTS scheduleGroup_activeItem_idx ON scheduleGroup (activeItem);");
		            getScheduleGroupDao().executeRaw("CREATE INDEX IF NOT EXISTS scheduleGroup_lastInternalScheduleBeforeDelete_id_idx ON scheduleGroup (lastInternalScheduleBeforeDelete_id);");
		            getScheduleGroupDao().executeRaw("CREATE INDEX IF NOT EXISTS scheduleGroup_childGroup_id_idx ON scheduleGroup (childGroup_id);");
		            getScheduleGroupDao().executeRaw("CREATE INDEX IF NOT EXISTS scheduleGroup_continues_idx ON scheduleGroup (continues);");

		            getScheduleDao().executeRaw("CREATE INDEX IF NOT EXISTS schedule_group_id_idx ON schedule (group_id);");
		            getScheduleDao().executeRaw("CREATE INDEX IF NOT EXISTS schedule_originalDateTime_idx ON schedule (originalDateTime);");
		            getScheduleDao().executeRaw("CREATE INDEX IF NOT EXISTS schedule_status_idx ON schedule (status);");
                    
		            // mark all groups as scheduled.
		            UpdateBuilder<ScheduleGroup, Integer> groupsUpdate = getScheduleGroupDao().updateBuilder();
		            groupsUpdate.updateColumnValue("scheduled", true);
		            groupsUpdate.update();
		            
				case 11:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN country String");
				case 12:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN everyXDays int default 1");
				case 13:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN quantityString String");
					getScheduleDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN quantity float");
				case 14:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN freeInstructions String");
				case 15:
					// This older queue table lives only briefly: case 19 calls
					// upgradeWebServiceItems, which drops it again. A file upgraded from 15 or
					// below therefore creates it and then removes it in the same run.
					getWsQueueDao().executeRaw("CREATE TABLE 'webservicepostqueue' (id INTEGER NOT NULL PRIMARY KEY, " +
							" url String, params String, requestType String, lastCall DATE, callCount INTEGER, itemId INTEGER, " +
							"isActive boolean, inUse boolean, message String)");
				case 16:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'gender' int default 0");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'weight' int default 0");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'weightType' int default 0");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'inviterId' int default -1");					
					// This must come after the inviterId column is added above, because
					// updateInternalUsers writes that column.
					updateInternalUsers(db);
				case 17:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN currentPills float default -1");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN defaultPills int default -1");
				case 18:
					getScheduleDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN sequence int");
					getScheduleDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN notes String");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN notes String");
				case 19:
					// These three table creations sit in their own try block, so a failure is only
					// logged and reported to Crashlytics. The rest of the version-19 step then
					// continues.
					try {
						TableUtils.createTable(source, ApiDoctor.class);
						TableUtils.createTable(source, Protocol.class);
						TableUtils.createTable(source, ApiAppointment.class);
					}
					catch (Exception e) {
						Mlog.e("dbhelper", "error upgradint protocol tables from db19 to db20", e);
						Crashlytics.logException(new Exception("error upgradint protocol tables from db19 to db20", e));
					}
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'platform_id' int default 0");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'national_id' String");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'national_id_country' String");

					// Adds the nullable protocol_id link to each schedule group; existing groups
					// get null.
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'protocol_id' int");
					// upgradeWebServiceItems can throw SQLException. If it does, the outer catch
					// aborts the whole upgrade.
					upgradeWebServiceItems(db);
				case 20:

					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN cyclePillDays int default -1");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN cycleBreakDays int default -1");
					// isCycleShowPlacebo is NOT NULL, so it needs the default of false for the
					// rows that already exist.
					getScheduleGroupDao().executeRaw("ALTER TABLE 'scheduleGroup' ADD COLUMN isCycleShowPlacebo boolean  NOT NULL default false");
					getScheduleDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN itemType int default 0");
				case  21:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'notifiedOnNotRegister' boolean default false");
				case 22:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'relationType' String NOT NULL default 'UNDEFINED'");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'inviteCode' String");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'isPendingUser' boolean NOT NULL default false");
					// This needs the relationType column added just above. It also deletes every
					// user row still left with the UNDEFINED relation.
					updateUserStatuses(db);
				case 23:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN doseValue float default '-1'");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN doseType float int default '-1'");

					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'changingDoseDateStart' int");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'changingDoseValIncrement' float default 0");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'changingDoseValEnd' float default '-1'");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'changingDoseDaysInterval' int default 1");

					// The two protocol columns are added inside their own try, and any failure is
					// swallowed. A problem with the protocol table therefore does not stop the
					// later cases.
					try {
						getScheduleGroupDao().executeRaw("ALTER TABLE 'protocol' ADD COLUMN 'treatmentStartDateOriginal' date");
						getScheduleGroupDao().executeRaw("ALTER TABLE 'protocol' ADD COLUMN 'treatmentStartDateActual' date");
					} catch (SQLException e) {
						// nothing to do here.
					}
				case 24:
					Mlog.w("dbhelper", "removing ALL 'deleted' items");
					// Schedule rows whose status is 'deleted' are removed for good, before the
					// feed and vitals tables are created by hand.
					getScheduleDao().executeRaw("DELETE FROM 'schedule' WHERE status = 'deleted';");
					getScheduleDao().executeRaw("CREATE TABLE `feed` (`uniqueId` VARCHAR NOT NULL , `type` VARCHAR NOT NULL , `jsonData` VARCHAR NOT NULL , `isUnread` SMALLINT , `timestamp` BIGINT , `sortOrder` INTEGER , `isLocal` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
					getScheduleDao().executeRaw("CREATE INDEX `feed_isLocal_idx` ON `feed` ( `isLocal` )");
					getScheduleDao().executeRaw("CREATE INDEX `feed_type_idx` ON `feed` ( `type` )");
					// The unique index means a second feed row with the same uniqueId is rejected
					// on insert.
					getScheduleDao().executeRaw("CREATE UNIQUE INDEX `feed_uniqueId_idx` ON `feed` ( `uniqueId` )");
					getScheduleDao().executeRaw("CREATE TABLE `vitals` (`id` VARCHAR , `type` VARCHAR NOT NULL , `timestamp` BIGINT NOT NULL , `value` FLOAT NOT NULL , PRIMARY KEY (`id`) )");
					getScheduleDao().executeRaw("CREATE INDEX `vitals_timestamp_idx` ON `vitals` ( `timestamp` )");
					getScheduleDao().executeRaw("CREATE INDEX `vitals_type_idx` ON `vitals` ( `type` )");
				case 25:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'status' VARCHAR NOT NULL default 'ACTIVE'");
					// updateGroupStatus fills the new status column from activeItem. The column
					// default of 'ACTIVE' only remains on rows that neither of its two updates
					// matches.
					updateGroupStatus(db);
				case 26:
					// Runs directly on the SQLiteDatabase and removes only the feed rows with that
					// exact uniqueId.
					db.delete("feed", "uniqueId = 'glucose levels'", null);
				case 27:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'reminderType' INT NOT NULL default '0'");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'reminderNumber' FLOAT NOT NULL default '0'");
					try {
						// reminderNumber is set to the count of comma-separated entries, found by
						// counting commas and adding one. For "08:00,14:00,20:00", the length is
						// 17 and the length without commas is 15, so 17 - 15 + 1 = 3. An empty
						// string gives 0 - 0 + 1 = 1. Rows where consumptionHoursString is null
						// keep the default 0, and a failure here is only logged.
						getScheduleGroupDao().executeRaw("update 'schedulegroup' set reminderNumber = LENGTH(consumptionHoursString) - LENGTH(REPLACE(consumptionHoursString, ',', '')) + 1 WHERE consumptionHoursString IS NOT NULL");
					}
					catch (SQLException e) {
						Mlog.e("dbhelper", "Can't update reminderNumber");
					}
				case 28:
					// The doctor and appointment tables are created by hand with text primary
					// keys, and schedule groups get a text doctor_id linking to them.
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'doctor_id' String ");
					getDoctorDao().executeRaw("CREATE TABLE 'zallaviaDoctor' ('email' VARCHAR , 'id' VARCHAR , 'imageName' VARCHAR , 'name' VARCHAR , 'phoneNumber' VARCHAR , 'userId' INTEGER , PRIMARY KEY ('id') )");
					getDoctorDao().executeRaw("CREATE TABLE 'zallaviaAppointment' ('title' VARCHAR , 'doctor_id' VARCHAR , 'id' VARCHAR , 'notes' VARCHAR , 'summary' VARCHAR , 'serialNumber' INTEGER , 'reminder' BIGINT , 'date' BIGINT , 'userId' INTEGER , PRIMARY KEY ('id') )");
				case 29:
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'customScheduleType' String ");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'customScheduleJson' String ");
					getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'conditionId' String ");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'promoCode' String ");

				case 30:
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'firstName' String ");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'lastName' String ");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'zipCode' String ");
                    updateUserNames(db);
				// Case 31 has no statements of its own, so files at version 31 run exactly the
				// same step as files at version 32.
				case 31:
                case 32:
					Mlog.w("dbhelper", "Running v32 upgrade. Old version = " + oldVersion + ", new version = " + newVersion);
                    try {
                        Mlog.d("dbhelper", "renaming 'appointment' table");
                        // The table rename is tried inside its own try. If it fails, the error is
                        // reported to Crashlytics and logged, and the upgrade goes on.
                        getApiAppointmentDao().executeRaw("ALTER TABLE 'appointment' RENAME TO 'api_appointment' ");
                    }
                    catch (SQLException e) {
                        Crashlytics.logException(new Exception("DB not contains appointment table ", e));
                        Mlog.d("dbhelper", "renaming 'appointment' table FAILED: " + e.getMessage());
                    }
                    // Only a file stored at exactly version 32 takes this branch. Files that fell
                    // through from 31 or earlier skip it. The branch adds and fills the text date
                    // columns, then asks AlarmService to handle the set_next_alarm action.
                    if (oldVersion == 32) {
                        // run the opposite way.
                        Mlog.w("dbhelper", "Running revert procedure");
                        Crashlytics.logException(new Exception("Upgrade DB, revert from DB version 32"));
                        revertArabicSupport();
                        Mlog.w("dbhelper", "revert procedure done. Triggering SET_NEXT_ALARM");
                        Intent intent = new Intent(appContext, AlarmService.class);
                        intent.setAction("set_next_alarm");
                        appContext.startService(intent);
                    }
				case 33:
					// add the vitals reporting and notes columns
					getVitalsItemDao().executeRaw("ALTER TABLE 'vitals' ADD COLUMN 'reportingPlatform' String DEFAULT 'ZallaVia'");
					getVitalsItemDao().executeRaw("ALTER TABLE 'vitals' ADD COLUMN 'reportingApp' String");
					getVitalsItemDao().executeRaw("ALTER TABLE 'vitals' ADD COLUMN 'notes' String");

				case 34:
					// adding new columns - speciality, address, phoneType1, phone2, phoneType2, phone3, phoneType3
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'speciality' String");
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'address' String");
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'phoneType1' String");
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'phoneType2' String");
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'phoneType3' String");
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'phone2' String");
					getDoctorDao().executeRaw("ALTER TABLE 'zallaviaDoctor' ADD COLUMN 'phone3' String");

					// Existing doctors that have a phone number get phoneType1 set to 'Office'.
					// Doctors with no number keep null.
					getDoctorDao().executeRaw("UPDATE 'zallaviaDoctor' SET phoneType1 = 'Office' WHERE phoneNumber IS NOT NULL");

					// adding new column to the appointment - location
					getAppointmentDao().executeRaw("ALTER TABLE 'zallaviaAppointment' ADD COLUMN 'location' String");

					// adding background and color columns
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'backgroundId' int default 0");
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'colorId' int default 0");

					// setting them to a random value (except for default users)
					getUserDao().executeRaw("UPDATE USER set backgroundId = ABS((RANDOM() % 8)) WHERE defaultUser = 0");
					getUserDao().executeRaw("UPDATE USER set colorId = ABS((RANDOM() % 8)) WHERE defaultUser = 0");

				case 35:
					// adding new columns - extId, ndcCode
					getMedicineDao().executeRaw("ALTER TABLE 'medicine' ADD COLUMN 'extId' String");
					getMedicineDao().executeRaw("ALTER TABLE 'medicine' ADD COLUMN 'ndcCode' String");

				case 36:
					// adding watch user column.
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'isWatchUser' boolean");

				case 37:
					// adding watch user's friend email column.
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'medFriendEmail' String");

				case 38:
					// adding auth token to users
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'authToken' String");

				case 39:
					// adding weldenor token to users
					getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'weldeNorPublicToken' String");

			}

		} catch (SQLException e) {
			// SQLiteOpenHelper runs onUpgrade inside a transaction. Throwing here leaves the
			// stored version unchanged, so the next open tries the upgrade again from the same
			// oldVersion. The report sent to Crashlytics names both versions.
			Mlog.e("dbhelper","Can't upgrade databases", e);
			Crashlytics.logException(new Exception("Error upgrading database from " + oldVersion + " to " + newVersion, e));
			throw new RuntimeException(e);
		}
	}

    /**
     * Each table's changes sit in their own try block, so a missing table or an existing column
     * only logs and reports to Crashlytics, and the remaining blocks still run. Inside one block,
     * the statements after a failing one are skipped. The first group of blocks adds text date
     * columns; the second group fills them from the matching millisecond columns whose names start
     * with "new".
     */
    private void revertArabicSupport() {
        try {
            Mlog.v("dbhelper", "alter 'schedule'");
            // originalDateTime and actualDateTime are added as VARCHAR so the UPDATE statements
            // further down can store formatted date strings in them.
            getScheduleDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN 'originalDateTime' VARCHAR ");
            getScheduleDao().executeRaw("ALTER TABLE 'schedule' ADD COLUMN 'actualDateTime' VARCHAR ");
            getScheduleDao().executeRaw("CREATE INDEX 'schedule_originalDateTimee_idx' ON 'schedule' ( 'originalDateTime' ) ");
            getScheduleDao().executeRaw("CREATE INDEX 'schedule_actualDateTime_idx' ON 'schedule' ( 'actualDateTime' ) ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table schedule ", e));
            Mlog.e("dbhelper", "alter 'schedule': error", e);
        }
        try {
            Mlog.v("dbhelper", "alter 'api_appointment'");
            // api_appointment is the name given to the old appointment table by the rename in the
            // version-32 step. This statement assumes that rename has already run.
            getApiAppointmentDao().executeRaw("ALTER TABLE 'api_appointment' ADD COLUMN 'appointmentDate' VARCHAR ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table api_appointment ", e));
            Mlog.e("dbhelper", "alter 'api_appointment': error", e);
        }
        try {
            Mlog.v("dbhelper", "alter 'medicine'");
            // The medicine table gets only a created column; it is filled from newCreated further
            // down.
            getMedicineDao().executeRaw("ALTER TABLE 'medicine' ADD COLUMN 'created' VARCHAR ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table medicine ", e));
            Mlog.e("dbhelper", "alter 'medicine': error", e);
        }
        try {
            Mlog.v("dbhelper", "alter 'schedulegroup'");
            // The three date columns are added and the changingDoseDateStart index is created in
            // one block. If the first ALTER fails, the other two columns and the index are not
            // attempted.
            getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'created' VARCHAR ");
            getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'startDate' VARCHAR ");
            getScheduleGroupDao().executeRaw("ALTER TABLE 'schedulegroup' ADD COLUMN 'changingDoseDateStart' VARCHAR ");
            getScheduleGroupDao().executeRaw("CREATE INDEX 'schedulegroup_changingDoseDateStart_idx' ON 'schedulegroup' ( 'changingDoseDateStart' ) ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table schedulegroup ", e));
            Mlog.e("dbhelper", "alter 'schedulegroup': error", e);
        }
        try {
            Mlog.v("dbhelper", "alter 'stock'");
            // Both stock date columns are added together; a failure on the first one skips the
            // second.
            getStockDao().executeRaw("ALTER TABLE 'stock' ADD COLUMN 'nextStockReminder' VARCHAR ");
            getStockDao().executeRaw("ALTER TABLE 'stock' ADD COLUMN 'lastNotificationDate' VARCHAR ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table stock ", e));
            Mlog.e("dbhelper", "alter 'stock': error", e);
        }
        try {
            Mlog.v("dbhelper", "alter 'user'");
            getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'created' VARCHAR ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table user ", e));
            Mlog.e("dbhelper", "alter 'user': error", e);
        }
        try {
            Mlog.v("dbhelper", "alter 'web_service_queue'");
            // The queue table gets its text createdDate column, filled further down from
            // newCreatedDate.
            getWsQueueDao().executeRaw("ALTER TABLE 'web_service_queue' ADD COLUMN 'createdDate' VARCHAR ");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table web_service_queue ", e));
            Mlog.e("dbhelper", "alter 'web_service_queue': error", e);
        }
	    try {
			Mlog.v("dbhelper", "alter 'protocol'");
			// All four protocol date columns are added in one block, so the first failure skips
			// the rest.
			getProtocolDao().executeRaw("ALTER TABLE 'protocol' ADD COLUMN 'startDateOriginal' VARCHAR ");
			getProtocolDao().executeRaw("ALTER TABLE 'protocol' ADD COLUMN 'startDateActual' VARCHAR ");
			getProtocolDao().executeRaw("ALTER TABLE 'protocol' ADD COLUMN 'treatmentStartDateOriginal' VARCHAR ");
			getProtocolDao().executeRaw("ALTER TABLE 'protocol' ADD COLUMN 'treatmentStartDateActual' VARCHAR ");
		}
	    catch (SQLException e) {
		    Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed (or don't need) adding columns to table protocol ", e));
		    Mlog.e("dbhelper", "alter 'protocol'", e);
	    }
        try {
            Mlog.v("dbhelper", "update 'schedule'");
            // strftime turns milliseconds into local time: the value is divided by 1000 to get
            // seconds, then passed through 'unixepoch' and 'localtime'. %f prints seconds with
            // three decimals, and a literal 000 is appended after it. When the stored value is an
            // integer, integer division drops the milliseconds, so 1500 becomes 1 and prints as
            // "…:01.000000". Only rows whose target is null and whose source is set are touched,
            // so running this again leaves filled rows alone.
            getScheduleDao().executeRaw("UPDATE 'schedule' SET originalDateTime  =  strftime('%Y-%m-%d %H:%M:%f000', newOriginalDateTime / 1000, 'unixepoch','localtime') WHERE originalDateTime IS NULL AND newOriginalDateTime IS NOT NULL");
            getScheduleDao().executeRaw("UPDATE 'schedule' SET actualDateTime  =  strftime('%Y-%m-%d %H:%M:%f000', newActualDateTime / 1000, 'unixepoch','localtime') WHERE actualDateTime IS NULL AND newActualDateTime IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table schedule ", e));
            Mlog.e("dbhelper", "update 'schedule': error", e);
        }
        try {
            Mlog.v("dbhelper", "update 'medicine'");
            // Uses the same conversion and null checks as the schedule update, applied to the
            // medicine created date.
            getMedicineDao().executeRaw("UPDATE 'medicine' SET created  =  strftime('%Y-%m-%d %H:%M:%f000', newCreated / 1000, 'unixepoch','localtime') WHERE created IS NULL AND newCreated IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table medicine ", e));
            Mlog.e("dbhelper", "update 'medicine' error", e);
        }
        try {
            Mlog.v("dbhelper", "update 'stock'");
            // Converts both stock dates with the same formula. If the first statement fails, the
            // second is skipped.
            getStockDao().executeRaw("UPDATE 'stock' SET nextStockReminder  =  strftime('%Y-%m-%d %H:%M:%f000', newNextStockReminder / 1000, 'unixepoch','localtime') WHERE nextStockReminder IS NULL AND newNextStockReminder IS NOT NULL");
            getStockDao().executeRaw("UPDATE 'stock' SET lastNotificationDate  =  strftime('%Y-%m-%d %H:%M:%f000', newLastNotificationDate / 1000, 'unixepoch','localtime') WHERE lastNotificationDate IS NULL AND newLastNotificationDate IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table stock ", e));
            Mlog.e("dbhelper", "update 'stock' error", e);
        }
        try {
            Mlog.v("dbhelper", "update 'schedulegroup'");
            // Converts all three group date columns. A failure on one of them skips the ones after
            // it.
            getScheduleGroupDao().executeRaw("UPDATE 'schedulegroup' SET created  =  strftime('%Y-%m-%d %H:%M:%f000', newCreated / 1000, 'unixepoch','localtime') WHERE created IS NULL AND newCreated IS NOT NULL");
            getScheduleGroupDao().executeRaw("UPDATE 'schedulegroup' SET startDate  =  strftime('%Y-%m-%d %H:%M:%f000', newStartDate / 1000, 'unixepoch','localtime') WHERE startDate IS NULL AND newStartDate IS NOT NULL");
            getScheduleGroupDao().executeRaw("UPDATE 'schedulegroup' SET changingDoseDateStart  =  strftime('%Y-%m-%d %H:%M:%f000', newChangingDoseDateStart / 1000, 'unixepoch','localtime') WHERE changingDoseDateStart IS NULL AND newChangingDoseDateStart IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table schedulegroup ", e));
            Mlog.e("dbhelper", "update 'schedulegroup' error", e);
        }
        try {
            Mlog.v("dbhelper", "update 'api_appointment'");
            // Fills appointmentDate only for rows that still lack it.
            getApiAppointmentDao().executeRaw("UPDATE 'api_appointment' SET appointmentDate  =  strftime('%Y-%m-%d %H:%M:%f000', newAppointmentDate / 1000, 'unixepoch','localtime') WHERE appointmentDate IS NULL AND newAppointmentDate IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table api_appointment ", e));
            Mlog.e("dbhelper", "update 'api_appointment'", e);
        }
        try {
            Mlog.v("dbhelper", "update 'user'");
            // Fills the user's created date from newCreated, using the same conversion.
            getUserDao().executeRaw("UPDATE 'user' SET created  =  strftime('%Y-%m-%d %H:%M:%f000', newCreated / 1000, 'unixepoch','localtime') WHERE created IS NULL AND newCreated IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table user ", e));
            Mlog.e("dbhelper", "update 'user'", e);
        }
        try {
            Mlog.v("dbhelper", "update 'web_service_queue'");
            // Fills createdDate on the queue table from newCreatedDate.
            getWsQueueDao().executeRaw("UPDATE 'web_service_queue' SET createdDate  =  strftime('%Y-%m-%d %H:%M:%f000', newCreatedDate / 1000, 'unixepoch','localtime') WHERE createdDate IS NULL AND newCreatedDate IS NOT NULL");
        }
        catch (SQLException e) {
            Crashlytics.logException(new Exception("DB upgrade from 32 to 33 version failed upgrading table web_service_queue ", e));
            Mlog.e("dbhelper", "update 'web_service_queue'", e);
        }
    }

	/**
	 * Assigns a relationType to every user row. The owner is the default user, and its serverId is
	 * read first; it stays -1 when there is no default user. The owner itself is then marked ME.
	 * Any exception is only logged, so the upgrade continues.
	 */
	private void updateUserStatuses(SQLiteDatabase db) {
		try {
			Cursor c = db.query("user", new String[]{"serverId"}, "defaultUser = 1", null, null, null, null);
			int ownerServerId = -1;
			if (c.moveToFirst()) {
				ownerServerId = c.getInt(c.getColumnIndex("serverId"));
			}

			c.close();
			db.execSQL("UPDATE 'user' SET 'relationType' = ? WHERE defaultUser = 1", new String[]{"ME"});
			c = db.query("user", null, "defaultUser = 0", null, null, null, null);
			// Each non-default user is classified in order: a non-empty phone means MED_FRIEND;
			// otherwise an inviterId of 0 also means MED_FRIEND; otherwise an inviterId equal to
			// the owner's serverId means INTERNAL; anything else means INTERNAL_NOT_MINE. With no
			// owner, ownerServerId is -1, so a user still holding the inviterId default of -1
			// becomes INTERNAL.
			while (c.moveToNext()) {
				User.RELATION_TYPE type = User.RELATION_TYPE.UNDEFINED;
				int id = c.getInt(c.getColumnIndex("id"));
				String phone = c.getString(c.getColumnIndex("phone"));
				int inviterId = c.getInt(c.getColumnIndex("inviterId"));
				if (!TextUtils.isEmpty(phone)) {
					type = User.RELATION_TYPE.MED_FRIEND;
				}
				else if (inviterId == 0) {
					type = User.RELATION_TYPE.MED_FRIEND;
				}
				else if (inviterId == ownerServerId) {
					type = User.RELATION_TYPE.INTERNAL;
				}
				else {
					type = User.RELATION_TYPE.INTERNAL_NOT_MINE;
				}
				Mlog.w("db", "updating user " + id + " to status " + type + " phone " + phone);
				db.execSQL("UPDATE 'user' SET 'relationType' = ? WHERE id = ?", new String[]{type.toString(), String.valueOf(id)});
			}
			c.close();
			// The loop gives a type to every row where defaultUser = 0, and the owner gets ME. So
			// this delete only removes rows whose defaultUser is neither 0 nor 1.
			db.execSQL("DELETE FROM 'user' WHERE relationType = 'UNDEFINED'");
		}
		catch (Exception e) {
			Mlog.e("DatabaseHelper", "updateUserStatuses()", e);
		}
	}


    /**
     * Splits each user's name at the first space into firstName and lastName. "Ana Maria Lopez"
     * becomes "Ana" and "Maria Lopez". A single word becomes firstName with an empty lastName. A
     * name with a leading space, such as " Ana", gives an empty firstName and "Ana" as lastName.
     * Null or blank names are skipped, and any exception is only logged.
     */
    private void updateUserNames(SQLiteDatabase db) {
        try {
            Cursor c = db.query("user", null , null, null, null, null, null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                int id = c.getInt(c.getColumnIndex("id"));
                if (name != null && name.trim().length() > 0) {
                    String firstName = null, lastName = "";
                    if (name.indexOf(" ") != -1) {
                        firstName = name.substring(0, name.indexOf(" "));
                        lastName = name.substring(name.indexOf(" ") + 1);
                    }
                    else {
                        firstName = name;
                    }

                    db.execSQL("UPDATE 'user' SET 'firstName' = ?, 'lastName' = ? where id = ?", new String [] {firstName, lastName, String.valueOf(id)});
                }
            }
            c.close();
        }
        catch (Exception e) {
            Mlog.e("DatabaseHelper", "updateUserStatuses()", e);
        }
    }


    /**
     * Sets inviterId to the default user's serverId for internal non-default users, or to -1 when
     * there is no default user. The cursor is closed once the serverId is read.
     */
    private void updateInternalUsers(SQLiteDatabase db) {
		// Only the serverId column is read. If the query throws, the exception is logged and
		// inviterId is left as the column default of -1.
		try {
			Cursor c = db.query("user", new String[] { "serverId" }, "defaultUser = 1", null, null, null, null);
			int ownerServerId = -1;
			if (c.moveToFirst()) {
				ownerServerId = c.getInt(c.getColumnIndex("serverId"));
			}
			c.close();
			db.execSQL("UPDATE 'user' SET 'inviterId' = ? WHERE defaultUser = 0 AND internalUser = 1", new String[] { String.valueOf(ownerServerId) });
		} catch (Exception e) {
			Mlog.e("DatabaseHelper", "updateInternalUsers()", e);
		}
	}
	
	/**
	 * Translates the activeItem flag into the new status column: 0 becomes DELETED and 1 becomes
	 * ACTIVE. Each update logs how many rows it changed. Any exception is only logged, so the
	 * upgrade continues.
	 */
	private void updateGroupStatus(SQLiteDatabase db) {
		try {
            Mlog.i("upgrade.groups.service", "DatabaseHelper: running group status update SQL");
			ContentValues deletedValues = new ContentValues();
			deletedValues.put("status", "DELETED");
			
			int num = db.update("scheduleGroup", deletedValues, "activeItem = 0", null);
            Mlog.i("upgrade.groups.service", "DatabaseHelper: converted 'deleted' groups: " + num);

			ContentValues activeValues = new ContentValues();
			activeValues.put("status", "ACTIVE");
			num = db.update("scheduleGroup", activeValues, "activeItem = 1", null);
            Mlog.i("upgrade.groups.service", "DatabaseHelper: converted 'active' groups: " + num);

		} catch (Exception e) {
			Mlog.e("DatabaseHelper", "updateGroupStatus", e);
		}
	}
	
	/**
	 * The new queue table is created through the helper's connectionSource before both old queue
	 * tables are dropped. This order means the replacement table exists before the old ones are
	 * removed.
	 */
	private void upgradeWebServiceItems(SQLiteDatabase db) throws SQLException {
		Mlog.i("DatabaseHelper", "upgradeWebServiceItems() ");

		TableUtils.createTable(connectionSource, WebServiceQueueItem.class);
		db.execSQL("DROP TABLE webservicequeue;");
		db.execSQL("DROP TABLE webservicepostqueue;");
	}

	/**
	 * Every table is dropped with ignoreErrors set to true, so a missing table does not stop the
	 * reset. The same thirteen tables as in onCreate are then recreated empty, which wipes all
	 * data. The cached DAO fields are not cleared, and a SQLException from a drop or create is
	 * rethrown as RuntimeException.
	 */
	public void onReset() {
		try {
			Mlog.i("DatabaseHelper", "Dropping database.");
			TableUtils.dropTable(connectionSource, Medicine.class, true);
			TableUtils.dropTable(connectionSource, ScheduleGroup.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, ScheduleItem.class, true);
			TableUtils.dropTable(connectionSource, Stock.class, true);
			TableUtils.dropTable(connectionSource, WebServiceQueueItem.class, true);
			TableUtils.dropTable(connectionSource, ApiAppointment.class, true);
			TableUtils.dropTable(connectionSource, ApiDoctor.class, true);
			TableUtils.dropTable(connectionSource, Protocol.class, true);
			TableUtils.dropTable(connectionSource, FeedDbItem.class, true);
			TableUtils.dropTable(connectionSource, VitalsItem.class, true);
            TableUtils.dropTable(connectionSource, Doctor.class, true);
            TableUtils.dropTable(connectionSource, Appointment.class, true);

			TableUtils.createTable(connectionSource, Medicine.class);
			TableUtils.createTable(connectionSource, ApiDoctor.class);
			TableUtils.createTable(connectionSource, Protocol.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, ScheduleGroup.class);
			TableUtils.createTable(connectionSource, ScheduleItem.class);
			TableUtils.createTable(connectionSource, Stock.class);
			TableUtils.createTable(connectionSource, WebServiceQueueItem.class);
			TableUtils.createTable(connectionSource, ApiAppointment.class);
			TableUtils.createTable(connectionSource, FeedDbItem.class);
			TableUtils.createTable(connectionSource, VitalsItem.class);
            TableUtils.createTable(connectionSource, Doctor.class);
            TableUtils.createTable(connectionSource, Appointment.class);
		} catch (SQLException e) {
			Mlog.e("DatabaseHelper", "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The DAO is created once and cached. If getDao throws, the stack trace is printed, null is
	 * returned, and the next call tries again; callers must be ready for null. The other getters
	 * below follow this same pattern.
	 */
	public Dao<Medicine, Integer> getMedicineDao() {
		if (medicineDao == null) {
			try {
				medicineDao = getDao(Medicine.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return medicineDao;
	}

	public Dao<ApiAppointment, Integer> getApiAppointmentDao() {
		if (apiAppointmentDao == null) {
			try {
				apiAppointmentDao = getDao(ApiAppointment.class);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return apiAppointmentDao;
	}
	
	public Dao<Protocol, Integer> getProtocolDao() {
		if (protocolDao == null) {
			try {
				protocolDao = getDao(Protocol.class);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return protocolDao;
	}
	
	/**
	 * Unlike the other getters, a failure here is swallowed without any output, so the only sign
	 * of it is a null return.
	 */
	public Dao<ApiDoctor, Integer> getApiDoctorDao() {
		if (apiDoctorDao == null) {
			try {
				apiDoctorDao = getDao(ApiDoctor.class);
			}
			catch (SQLException e) { }
		}
		return apiDoctorDao;
	}

	public Dao<User, Integer> getUserDao() {
		if (userDao == null) {
			try {
				userDao = getDao(User.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return userDao;
	}

	public Dao<WebServiceQueueItem, Integer> getWsQueueDao() {
		if (wsPostQueueDao == null) {
			try {
				wsPostQueueDao = getDao(WebServiceQueueItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return wsPostQueueDao;
	}

	public Dao<ScheduleGroup, Integer> getScheduleGroupDao() {
		if (scheduleGroupDao == null) {
			try {
				scheduleGroupDao = getDao(ScheduleGroup.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return scheduleGroupDao;
	}

    public Dao<Doctor, Integer> getDoctorDao() {
        if (doctorDao == null) {
            try {
                doctorDao = getDao(Doctor.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return doctorDao;
    }

    public Dao<Appointment, Integer> getAppointmentDao() {
        if (appointmentDao == null) {
            try {
                appointmentDao = getDao(Appointment.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return appointmentDao;
    }
	/**
	 * The scheduleDao field holds the ScheduleItem DAO, which the upgrade steps use for raw SQL on
	 * the schedule, feed and vitals tables.
	 */
	public Dao<ScheduleItem, Integer> getScheduleDao() {
		if (scheduleDao == null) {
			try {
				scheduleDao = getDao(ScheduleItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return scheduleDao;
	}

	public Dao<Stock, Integer> getStockDao() {
		if (stockDao == null) {
			try {
				stockDao = getDao(Stock.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return stockDao;
	}

	public Dao<FeedDbItem, Integer> getFeedDbItemDao() {
		if (feedDao == null) {
			try {
				feedDao = getDao(FeedDbItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return feedDao;
	}


	public Dao<VitalsItem, Integer> getVitalsItemDao() {
		if (vitalsDao == null) {
			try {
				vitalsDao = getDao(VitalsItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return vitalsDao;
	}



	/**
	 * Returns the MyApplication instance taken in the constructor; it is the same object used to
	 * start the alarm service during the version-32 upgrade.
	 */
	public MyApplication getApplicationContext() {
		return appContext;
	}

}
