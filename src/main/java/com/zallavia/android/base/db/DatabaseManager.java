/*
 * Wraps the ORMLite DAOs exposed by one DatabaseHelper in a process-wide singleton that the rest
 * of the app uses for every local read and write of users, schedule groups and items, medicines,
 * stock, doctors, appointments, protocols, feed items, vitals and the outgoing web-service queue.
 * init must run once before getInstance, and every method then goes through getHelper to reach a
 * DAO. Most methods catch SQLException, log it through Mlog and return null, an empty list, false
 * or -1, while the add and delete methods that declare SQLException log and rethrow so callers can
 * react. Several readers follow foreign references by calling refresh on the referenced objects,
 * so returned rows come back with their related user, medicine, stock or doctor filled in.
 */
package com.zallavia.android.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.client.enums.WebRequestType;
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
import com.zallavia.android.base.dataobjects.User.RELATION_TYPE;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.client.MyApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

public class DatabaseManager {

	/**
	 * Created once in the private constructor and shared by every method; all DAO access goes
	 * through getHelper.
	 */
	private DatabaseHelper helper;
	public static final String tag = "database.manager";
	/**
	 * The single shared instance, null until init runs.
	 */
	private static DatabaseManager instance = null;

	/**
	 * Creates the singleton from the application object; a second call throws, so startup code
	 * must call this exactly once before any getInstance.
	 */
	public static final void init(final MyApplication app) {
		if (instance != null) {
			throw new RuntimeException("DatabaseManager.init() was already called");
		}
		instance = new DatabaseManager(app);
	}

	/**
	 * Throws instead of creating lazily, so any access before init fails loudly rather than
	 * building a helper without the application context.
	 */
	public static DatabaseManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Must call DatabaseManager.init() before getInstance()");
		}
		return instance;
	}

	/**
	 * Checked exception declared by addUserOrUpdateByEmail and addUserOrUpdateByServerId; the four
	 * constructors mirror the standard Exception constructors.
	 */
	@SuppressWarnings("serial")
	public static class UserExistsException extends Exception {
		public UserExistsException() {
			super();
		}

		public UserExistsException(String message, Throwable t) {
			super(message, t);
		}

		public UserExistsException(String message) {
			super(message);
		}

		public UserExistsException(Throwable throwable) {
			super(throwable);
		}
	}

	private DatabaseManager(MyApplication app) {
		helper = new DatabaseHelper(app);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * Delegates the reset entirely to the helper's onReset; nothing in this class clears its own
	 * state, since it keeps no state besides the helper.
	 */
	public void resetDB() {
		getHelper().onReset();
	}

	/**
	 * Inserts a queued web-service request; the failure is logged and rethrown so the caller knows
	 * the request was not stored.
	 */
	public void addWsQueueItem(WebServiceQueueItem wsqueueitem) throws SQLException {
		try {
			getHelper().getWsQueueDao().create(wsqueueitem);
		} catch (SQLException e) {
			Mlog.e(tag, "addWsQueueItem", e);
			throw e;
		}
	}

	/**
	 * Removes a queue row by its id, normally after the request has been sent; errors are logged
	 * with the item id and rethrown.
	 */
	public void removeWsPostQueueItem(WebServiceQueueItem queueentry) throws SQLException {

		try {
			getHelper().getWsQueueDao().delete(queueentry);
			Mlog.v(tag, "deleted wsitem: " + queueentry.getId());
		} catch (SQLException e) {
			Mlog.e(tag, "error reminig wsitem: " + queueentry.getId(), e);
			throw e;
		}
	}

	/**
	 * Picks the next request to send: a GENERATE_TOKEN request, if one is queued, wins over
	 * everything else; otherwise the row with the lowest id is taken. Returns null when the queue
	 * is empty or a query fails.
	 */
	public WebServiceQueueItem getTopWsQueueItem() {
		QueryBuilder<WebServiceQueueItem, Integer> wsItemQB = getHelper().getWsQueueDao().queryBuilder();
		WebServiceQueueItem wsItem = null;
		try {
			wsItemQB.where().eq("request_type", WebRequestType.GENERATE_TOKEN);
			PreparedQuery<WebServiceQueueItem> preparedWsItem = wsItemQB.prepare();
			wsItem = getHelper().getWsQueueDao().queryForFirst(preparedWsItem);
			Mlog.d(tag, "Request generate token = " + wsItem);
			if (wsItem == null) {
				// clear() drops the request_type filter from the shared builder, so the second
				// query scans the whole queue instead of repeating the token-only search.
				wsItemQB.clear();
				preparedWsItem = wsItemQB.orderBy("id", true).prepare();
				wsItem = getHelper().getWsQueueDao().queryForFirst(preparedWsItem);
				Mlog.d(tag, "Request item = " + wsItem);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "error getting ws queue", e);
		}

		return wsItem;
	}

	/**
	 * Returns true only when at least one queued row has the given request type; an empty result
	 * or a query error both give false.
	 */
	public boolean checkWsQueueItemExists(WebRequestType webRequestType) {
		try {
			QueryBuilder<WebServiceQueueItem, Integer> wsItemQB = getHelper().getWsQueueDao().queryBuilder();
			Where<WebServiceQueueItem, Integer> where = wsItemQB.where();
			where.eq("request_type", webRequestType);
			List<WebServiceQueueItem> wsItem = getHelper().getWsQueueDao().query(wsItemQB.prepare());
			return wsItem != null && !wsItem.isEmpty();
		} catch (SQLException e) {
			Mlog.e(tag, "error getting ws queue", e);
		}
		return false;
	}

	/**
	 * Counts all queue rows; -1 means the count failed, so callers must not treat a negative value
	 * as an empty queue.
	 */
	public int getWsQueueSize() {
		int res = -1;
		try {
			res = (int) getHelper().getWsQueueDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "error getting ws queue", e);
		}
		return res;
	}

	/**
	 * Only the exception message is logged here, not the stack trace, before the exception is
	 * rethrown.
	 */
	public void addMedicine(Medicine medicine) throws SQLException {
		try {
			getHelper().getMedicineDao().create(medicine);
		} catch (SQLException e) {
			Mlog.e(tag, "addMedicine: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Inserts a stock row; failures are logged with the stack trace and rethrown.
	 */
	public void addStock(Stock stock) throws SQLException {
		try {
			getHelper().getStockDao().create(stock);
		} catch (SQLException e) {
			Mlog.e(tag, "addStock", e);
			throw e;
		}
	}

	/**
	 * Deletes only the group row; its schedule items are left in place, unlike
	 * deleteScheduleGroupAndItems.
	 */
	public void deleteScheduleGroup(ScheduleGroup group) throws SQLException {
		try {
			Mlog.v(tag, "deleting group: " + group.getId());
			getHelper().getScheduleGroupDao().delete(group);
		} catch (SQLException e) {
			Mlog.e(tag, "error deleting group", e);
			throw e;
		}
	}

	/**
	 * Items are removed before the group so that no item row is left pointing at a group id that
	 * no longer exists. Errors from either step are logged again here and rethrown.
	 */
	public void deleteScheduleGroupAndItems(ScheduleGroup group) throws SQLException {

		try {
			Mlog.v(tag, "deleting group and items: " + group.getId());
			deleteItemsList(getGroupItems(group));
			deleteScheduleGroup(group);

		} catch (SQLException e) {
			Mlog.e(tag, "error deleting group and items", e);
			throw e;
		}
	}

	/**
	 * Deletes the given items by id in one DAO call; the log text says group, but the rows removed
	 * are schedule items.
	 */
	public void deleteItemsList(List<ScheduleItem> items) throws SQLException {
		try {
			getHelper().getScheduleDao().delete(items);
		} catch (SQLException e) {
			Mlog.e(tag, "error deleting group", e);
			throw e;
		}
	}

	/**
	 * Removes everything the user owns in dependency order: for each group its items, then the
	 * group, and only then the user row. A failure part-way rethrows, leaving groups already
	 * processed deleted and the user row still present.
	 */
	public void deleteUser(User user) throws SQLException {
		try {
			// delete groups and their items
			List<ScheduleGroup> groups = getAllUserGroups(user);

			for (ScheduleGroup group : groups) {
				Mlog.v(tag, "Deleting groupid items: " + group.getId());
				deleteItemsList(getGroupItems(group));
				deleteScheduleGroup(group);
			}
			
			getHelper().getUserDao().delete(user);
			Mlog.v(tag, "User: " + user.getId() + " was deleted!");

		} catch (SQLException e) {
			Mlog.e(tag, "error deleting user", e);
			throw e;
		}
	}

	/**
	 * Detaches before deleting so no group keeps a reference to a removed doctor row. Errors are
	 * only logged; if one occurs mid-loop, some groups may already be detached while the doctor
	 * row remains.
	 */
	public void deleteDoctor(Doctor doctor) {
		try {
			// detach the doctor from all his groups
			List<ScheduleGroup> groups = getAllDoctorGroups(doctor);
			for (ScheduleGroup group : groups) {
				Mlog.v(tag, "Deleting doctor from groupid: " + group.getId());
				group.setDoctor(null);
				updateScheduleGroup(group);
			}

			getHelper().getDoctorDao().delete(doctor);
			Mlog.v(tag, "Doctor: " + doctor.getId() + " was deleted!");

		} catch (SQLException e) {
			Mlog.e(tag, "error deleting doctor", e);
		}
	}

	/**
	 * Deletes by id; errors are logged under the method name as tag and not reported to the
	 * caller.
	 */
	public void deleteAppointment(Appointment appoinment) {
		try {
			getHelper().getAppointmentDao().delete(appoinment);
		} catch (SQLException e) {
			Mlog.e("deleteAppointment", "error deleting appointment", e);
		}
	}

	/**
	 * Deletes the protocol row only; its API appointments are removed separately by
	 * deleteApiAppointmentsForProtocol.
	 */
	public void deleteProtocol(Protocol item) {
		try {
			getHelper().getProtocolDao().delete(item);
		} catch (SQLException e) {
			Mlog.e("deleteProtocol", "error deleting protocol", e);
		}
	}

	/**
	 * Deletes a single schedule item by id and rethrows on failure.
	 */
	public void deleteScheduleItem(ScheduleItem item) throws SQLException {
		try {
			getHelper().getScheduleDao().delete(item);
		} catch (SQLException e) {
			Mlog.e(tag, "error deleting group", e);
			throw e;
		}
	}

	/**
	 * Adds the user if no local user has its email, otherwise updates the existing one
	 * 
	 * @param readUser
	 * @throws SQLException
	 */
	public void addUserOrUpdateByEmail(User readUser) throws SQLException, UserExistsException {

		// Users with relation type UNDEFINED are refused with an unchecked exception before any
		// query runs. A null readUser passes this guard and then fails with NullPointerException
		// at getEmail.
		if (readUser != null && readUser.getRelationType() == RELATION_TYPE.UNDEFINED) {
			throw new RuntimeException("Can't save user with UNDEFINED status");
		}

		try {
			// The match is by email; on a hit the stored id is copied in so update overwrites that
			// row instead of inserting a duplicate.
			User user = getUserByAccount(readUser.getEmail());
			if (user == null) {
				getHelper().getUserDao().create(readUser);
			} else {
				readUser.setId(user.getId());
				getHelper().getUserDao().update(readUser);
			}

		} catch (SQLException e) {
			Mlog.e(tag, "error addUserOrUpdateByEmail", e);
			throw e;
		}
	}

	/**
	 * Creates a user in case it doesn't exist, otherwise updates it
	 * 
	 * @param readUser
	 * @throws SQLException
	 */
	public void addUserOrUpdateById(User readUser) throws SQLException {

		// Same UNDEFINED guard as the other user writers; the lookup then uses the incoming
		// object's own local id.
		if (readUser != null && readUser.getRelationType() == RELATION_TYPE.UNDEFINED) {
			throw new RuntimeException("Can't save user with UNDEFINED status");
		}

		try {
			// When a row with this id exists, setId assigns the same id back, so update targets
			// that row; otherwise create inserts a new row.
			User user = getUserById(readUser.getId());
			if (user == null) {
				getHelper().getUserDao().create(readUser);
			} else {
				readUser.setId(user.getId());
				getHelper().getUserDao().update(readUser);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "error creating new user", e);
			throw e;
		}
	}

	/**
	 * Updates one item by id; errors are logged and swallowed, so callers get no signal of
	 * failure.
	 */
	public void updateSchedule(ScheduleItem update) {
		try {
			Mlog.v("updateSchedule", "updating item ID: " + update.getId());
			getHelper().getScheduleDao().update(update);

		} catch (SQLException e) {
			Mlog.e(tag, "updateSchedule", e);
		}
	}
	
	/**
	 * Writes the stock row by its id; errors are logged, not thrown.
	 */
	public void updateStock(Stock stock) {
		try {
			Mlog.v("updateSchedule", "updating stock ID: " + stock.getId());
			getHelper().getStockDao().update(stock);

		} catch (SQLException e) {
			Mlog.e(tag, "updateStock", e);
		}
	}

	/**
	 * Returns the same object it was given whether or not the update succeeded, so the return
	 * value does not indicate success.
	 */
	public ScheduleGroup updateScheduleGroup(ScheduleGroup group) {
		try {
			getHelper().getScheduleGroupDao().update(group);

		} catch (SQLException e) {
			Mlog.e("updateScheduleGroup", "error updating group!", e);
		}
		return group;
	}

	public void updateMedicine(Medicine medicine) {
		try {
			getHelper().getMedicineDao().update(medicine);
		} catch (SQLException e) {
			Mlog.e(tag, "updateMedicine", e);
		}
	}

	public void updateDoctor(Doctor doctor) {
		try {
			getHelper().getDoctorDao().update(doctor);
		} catch (SQLException e) {
			Mlog.e(tag, "updateDoctor", e);
		}
	}

	public void updateAppointment(Appointment appoinment) {
		try {
			getHelper().getAppointmentDao().update(appoinment);
		} catch (SQLException e) {
			Mlog.e(tag, "updateAppointment", e);
		}
	}

	/**
	 * Shares the UNDEFINED guard with the add-or-update methods, but a database error here is only
	 * logged.
	 */
	public void updateUser(User user) {
		if (user != null && user.getRelationType() == RELATION_TYPE.UNDEFINED) {
			throw new RuntimeException("Can't save user with UNDEFINED status");
		}

		try {
			getHelper().getUserDao().update(user);
		} catch (SQLException e) {
			Mlog.e("updateUser", "Error updating user", e);
		}
	}

	/**
	 * Writes back a queue row, for example after changing its fields between send attempts; errors
	 * are logged only.
	 */
	public void updateWsQueueItem(WebServiceQueueItem postWsItem) {
		try {
			getHelper().getWsQueueDao().update(postWsItem);
		} catch (SQLException e) {
			Mlog.e(tag, "updatePostWSItem", e);
		}
	}

	/**
	 * Errors are logged with the message only and swallowed, so on failure the group is simply not
	 * stored.
	 */
	public void addScheduleGroup(ScheduleGroup addGroup) {

		try {
			getHelper().getScheduleGroupDao().create(addGroup);
		} catch (SQLException e) {
			Mlog.e("addScheduleGroup", "error creating group: " + e.getMessage());
		}
	}

	/**
	 * Inserts the doctor; a failure is logged and the caller is not told.
	 */
	public void addDoctor(Doctor addDoctor) {
		try {
			getHelper().getDoctorDao().create(addDoctor);
		} catch (SQLException e) {
			Mlog.e("addDoctor", "error creating doctor: " + e.getMessage());
		}
	}

	/**
	 * Takes the next serial number from Config and advances the stored counter before the insert.
	 * The number is consumed even if create then fails, so serials can have gaps; with a counter
	 * of 12 the appointment gets 12 and the next call sees 13.
	 */
	public void addAppointment(Appointment addAppointment, Context cxt) {

		int serialnum = Config.getAppointmentSerialNumber(cxt);
		Config.incrementAppointmentSerialNumber(cxt);
		addAppointment.setSerialNumber(serialnum);

		try {
			getHelper().getAppointmentDao().create(addAppointment);
		} catch (SQLException e) {
			Mlog.e("addAppointment", "error creating appointment: " + e.getMessage());
		}
	}

	/**
	 * Inserts one item and rethrows on failure; addScheduleList relies on that rethrow to abort
	 * its transaction.
	 */
	public void addSchedule(ScheduleItem scheduleItem) throws SQLException {
		try {
			getHelper().getScheduleDao().create(scheduleItem);
		} catch (SQLException e) {
			Mlog.e(tag, "error inserting item", e);
			throw e;
		}
	}

	/**
	 * Adds a list of schedule items to the local db in a transaction.
	 * 
	 * @param scheduleList
	 * @return Supplied list
	 */
	public List<ScheduleItem> addScheduleList(final List<ScheduleItem> scheduleList) {
		// Because addSchedule rethrows, the first failed insert makes callInTransaction roll back
		// every insert of the batch. The error is then only logged and the same list is returned,
		// so callers cannot tell from the result whether anything was stored.
		try {
			TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
				public Void call() throws SQLException {
					for (ScheduleItem scheduleItem : scheduleList) {
						addSchedule(scheduleItem);
					}
					return null;
				}
			});

		} catch (SQLException e) {
			Mlog.e(tag, "error creating schedule List", e);

		}

		return scheduleList;
	}

	/**
	 * Runs each updateSchedule inside one transaction, but updateSchedule catches its own
	 * SQLException, so a failed row is logged and the remaining rows are still updated and
	 * committed.
	 */
	public List<ScheduleItem> updateScheduleList(final List<ScheduleItem> scheduleList) {
		try {
			TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
				public Void call() {
					for (ScheduleItem scheduleItem : scheduleList) {
						updateSchedule(scheduleItem);
					}
					return null;
				}
			});

		} catch (SQLException e) {
			Mlog.e(tag, "error creating schedule List", e);

		}

		return scheduleList;
	}

	/**
	 * Rewrites group_id in one UPDATE statement and returns the affected row count, or -1 on
	 * error. For example, five items in group 3 moved to group 7 return 5.
	 */
	public int moveItemsBetweenGroups(int fromGroup, int toGroup) {
		int updated = -1;
		try {
			UpdateBuilder<ScheduleItem, Integer> update = getHelper().getScheduleDao().updateBuilder();
			update.updateColumnValue("group_id", toGroup);
			update.where().eq("group_id", fromGroup);
			updated = update.update();
			Mlog.v(tag, "moved " + updated + " items from group " + fromGroup + " to " + toGroup);

		} catch (SQLException e) {
			Mlog.e(tag, "error moving items", e);
		}
		return updated;
	}

	/**
	 * Fills the item's group, then that group's user and medicine, in place, and returns the same
	 * object. An item without a group produces an SQLException that is logged and rethrown.
	 */
	public ScheduleItem getScheduleData(ScheduleItem input) throws SQLException {
		try {
			getHelper().getScheduleGroupDao().refresh(input.getGroup());
			if (input.getGroup() != null) {
				getHelper().getUserDao().refresh(input.getGroup().getUser());
				getHelper().getMedicineDao().refresh(input.getGroup().getMedicine());
			} else {
				throw new SQLException("group is null for item id:" + input.getId());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getScheduleData()", e);
			throw e;
		}
		return input;

	}
	
	/**
	 * Refreshes the group's user, medicine, stock and doctor in place; the first failing refresh
	 * stops the rest and is rethrown.
	 */
	public ScheduleGroup getGroupData(ScheduleGroup input) throws SQLException {
		try {
			getHelper().getUserDao().refresh(input.getUser());
			getHelper().getMedicineDao().refresh(input.getMedicine());
			getHelper().getStockDao().refresh(input.getStock());
			getHelper().getDoctorDao().refresh(input.getDoctor());
		} catch (SQLException e) {
			Mlog.e(tag, "getGroupData()", e);
			throw e;
		}
		return input;

	}

	/**
	 * Loads only the child group's own columns; the child's user, medicine and other references
	 * are not refreshed here.
	 */
	public ScheduleGroup getChildGroupData(ScheduleGroup input) throws SQLException {
		try {
			getHelper().getScheduleGroupDao().refresh(input.getChildGroup());
		} catch (SQLException e) {
			Mlog.e(tag, "getChildGroupData()", e);
			throw e;
		}
		return input;

	}

	/**
	 * Ids of zero or below return null without a query, and an id with no row also returns null;
	 * only database errors throw.
	 */
	public ScheduleItem getScheduleDataById(int schid) throws SQLException {
		ScheduleItem res = null;
		if (schid > 0) {

			try {
				res = getHelper().getScheduleDao().queryForId(schid);
				if (res != null) {
					res = getScheduleData(res);
				}
			} catch (SQLException e) {
				Mlog.e(tag, "getScheduleDataById()", e);
				throw e;
			}
		}
		return res;
	}

	/**
	 * Unlike getScheduleDataById, a missing match is reported by throwing, including for serverId
	 * zero or below. When several items share the server id, the first returned is used.
	 */
	public ScheduleItem getScheduleDataByServerId(int serverId) throws SQLException {

		ScheduleItem res = null;

		if (serverId > 0) {
			try {

				List<ScheduleItem> ar = getHelper().getScheduleDao().queryForEq("serverId", serverId);

				if (ar != null && ar.size() > 0) {
					Mlog.v(tag, "found data for serverID: " + serverId);
					res = getScheduleData(ar.get(0));
				}
			} catch (SQLException e) {
				Mlog.e(tag, "getScheduleDataByServerId()", e);
				throw e;
			}
		}

		if (res == null) {
			throw new SQLException("no scheduleitem found for serverId " + serverId);
		}

		return res;

	}

	/**
	 * Looks up by local id and throws when nothing is found or the id is not positive, so callers
	 * never receive null.
	 */
	public ScheduleGroup getScheduleGroupById(int cliendid) throws SQLException {
		ScheduleGroup sg = null;

		if (cliendid > 0) {

			try {

				List<ScheduleGroup> ar = getHelper().getScheduleGroupDao().queryForEq("id", cliendid);
				if (ar != null && ar.size() > 0) {
					Mlog.v(tag, "found data for clientID: " + cliendid);
					sg = ar.get(0);
				}

			} catch (SQLException e) {
				Mlog.e(tag, "getScheduleGroupById()", e);
				throw e;
			}
		}

		if (sg == null) {
			throw new SQLException("no group found for ClientID " + cliendid);
		}

		return sg;

	}

	/**
	 * Same contract as getScheduleGroupById but keyed on serverId; the first of several matches is
	 * returned.
	 */
	public ScheduleGroup getScheduleGroupByServerId(int serverId) throws SQLException {
		ScheduleGroup sg = null;

		if (serverId > 0) {

			try {

				List<ScheduleGroup> ar = getHelper().getScheduleGroupDao().queryForEq("serverId", serverId);

				if (ar != null && ar.size() > 0) {
					Mlog.v(tag, "found data for serverId: " + serverId);
					sg = ar.get(0);
				}

			} catch (SQLException e) {
				Mlog.e(tag, "getScheduleGroupByServerId()", e);
				throw e;
			}
		}

		if (sg == null) {
			throw new SQLException("no schedulegroup found for serverId " + serverId);
		}

		return sg;

	}

	/**
	 * Returns null, not an empty list, when the query fails.
	 */
	public List<Medicine> getAllMedicines() {
		List<Medicine> res = null;
		try {
			res = getHelper().getMedicineDao().queryForAll();
		} catch (SQLException e) {
			Mlog.e(tag, "getAllMedicines", e);
		}
		return res;
	}

    /**
     * Collects the medicine of each non-deleted group of the user, in group order, so a medicine
     * used by two groups appears twice. Any exception, including one from getGroupData, stops the
     * loop and returns what was collected so far.
     */
    public List<Medicine> getAllMedicinesNames(User user) {
        List<Medicine> res = new ArrayList<Medicine>();
        try {
            PreparedQuery<ScheduleGroup> groupsQuery = getHelper().getScheduleGroupDao().queryBuilder()
                    .where().eq("user_id", user.getId()).and().ne("status", ScheduleGroup.GroupStatus.DELETED).prepare();
            List<ScheduleGroup> groupList = getHelper().getScheduleGroupDao().query(groupsQuery);
            if(groupList != null){
                for (ScheduleGroup scheduleGroupRes : groupList) {
                    getGroupData(scheduleGroupRes);
                    res.add(scheduleGroupRes.getMedicine());
                }
            }
        } catch (Exception e) {
            Mlog.e(tag, "getAllMedicinesNames", e);
        }
        return res;
    }

	/**
	 * Returns every user row, including the default user; null on error.
	 */
	public List<User> getAllUsers() {
		List<User> res = null;
		try {
			res = getHelper().getUserDao().queryForAll();
		} catch (SQLException e) {
			Mlog.e(tag, "getAllUsers", e);
		}
		return res;
	}

	/**
	 * Skips the default user and gives each remaining user a fallback name through GeneralHelper
	 * before returning it.
	 */
	public List<User> getFilteredUsers(Context context) {

		List<User> res = new ArrayList<User>();
		try {

			List<User> allusers = getHelper().getUserDao().queryForAll();
			for (User user : allusers) {
				if (!user.isDefaultUser()) {
					GeneralHelper.setDefaultNameIfEmpty(user, context);
					res.add(user);
				}
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getFilteredUsers", e);
		}
		return res;
	}

	/**
	 * Doctors are matched on their userId column against the user's server id, not the local id,
	 * so a user without a server id matches no doctor rows.
	 */
	public List<Doctor> getAllUserDoctors(User user) {
		List<Doctor> res = new ArrayList<Doctor>();
		try {
			QueryBuilder<Doctor, Integer> getDocsQB = getHelper().getDoctorDao().queryBuilder();
			Where<Doctor, Integer> where = getDocsQB.where();
			where.eq("userId", user.getServerId());
			res = getHelper().getDoctorDao().query(getDocsQB.prepare());
		} catch (SQLException e) {
			Mlog.e(tag, "getAllUserDoctors", e);
		}
		return res;
	}

	/**
	 * Matched by the user's server id like getAllUserDoctors; each appointment's doctor is then
	 * refreshed, and a failing refresh returns the list with later doctors not loaded.
	 */
	public List<Appointment> getAllUserAppointments(User user) {
		List<Appointment> res = new ArrayList<Appointment>();
		try {
			QueryBuilder<Appointment, Integer> getAppntQB = getHelper().getAppointmentDao().queryBuilder();
			Where<Appointment, Integer> where = getAppntQB.where();
			where.eq("userId", user.getServerId());
			res = getHelper().getAppointmentDao().query(getAppntQB.prepare());
			for (Appointment appoint : res) {
				getHelper().getDoctorDao().refresh(appoint.getDoctor());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getAllUsersAppointments", e);
		}
		return res;
	}

	/**
	 * The default user is always included; any other user is included only when it is both active
	 * and of an internal relation.
	 */
	public List<User> getInternalUsers(Context context) {
		List<User> res = new ArrayList<User>();
		try {

			List<User> allusers = getHelper().getUserDao().queryForAll();
			for (User user : allusers) {

				// add default user
				if (user.isDefaultUser()) {
					res.add(user);
				} else {
					// add internal and active
					if (user.isActive() && user.isInternalRelation()) {
						res.add(user);
					}
				}
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getInternalUsers", e);
		}
		return res;
	}

    /**
     * With a non-empty barcode a row matches on name or barcode, otherwise on name alone; the
     * result is null on error.
     */
    public List<Medicine> getMedicineByNameOrBarcode(Medicine newMed) {
        QueryBuilder<Medicine, Integer> medQB = getHelper().getMedicineDao().queryBuilder();
        List<Medicine> res = null;
        try {

            PreparedQuery<Medicine> prepared;
            if (!TextUtils.isEmpty(newMed.getBarcode())) {
                prepared = medQB.where().eq("name", newMed.getName()).or().eq("barcode", newMed.getBarcode()).prepare();
            } else {
                prepared = medQB.where().eq("name", newMed.getName()).prepare();
            }

            res = getHelper().getMedicineDao().query(prepared);
            Mlog.v(tag, "found alarms: " + res.size());
        } catch (SQLException e) {
            Mlog.e(tag, "getMedicineByNameOrBarcode", e);
        }
        return res;
    }
	
	/**
	 * Returns the first row with this barcode, or null when none matches or the query fails.
	 */
	public Medicine getMedicineByBarcode(String barCode) {
		QueryBuilder<Medicine, Integer> medQB = getHelper().getMedicineDao().queryBuilder();
		Medicine res = null;
		List<Medicine> records = null;
		try {

			PreparedQuery<Medicine> prepared;
			prepared = medQB.where().eq("barcode", barCode).prepare();

			records = getHelper().getMedicineDao().query(prepared);
			Mlog.v(tag, "found medicine: " + records.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getMedicineByBarcode", e);
		}

		if (records != null && records.size() > 0) {
			res = records.get(0);
		}
		return res;
	}

	/**
	 * Exact name match; only the first of several rows with the same name is returned.
	 */
	public Medicine getMedicineByName(String drugName) {
		QueryBuilder<Medicine, Integer> medQB = getHelper().getMedicineDao().queryBuilder();
		Medicine res = null;
		List<Medicine> records = null;
		try {

			PreparedQuery<Medicine> prepared;
			prepared = medQB.where().eq("name", drugName).prepare();

			records = getHelper().getMedicineDao().query(prepared);
			Mlog.v(tag, "found medicine: " + records.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getMedicineByName", e);

		}

		if (records != null && records.size() > 0) {
			res = records.get(0);
		}
		return res;
	}

	/**
	 * Queries by the id column and returns the first row or null.
	 */
	public Medicine getMedicineById(int drugId) {
		QueryBuilder<Medicine, Integer> medQB = getHelper().getMedicineDao().queryBuilder();
		Medicine res = null;
		List<Medicine> records = null;
		try {

			PreparedQuery<Medicine> prepared;
			prepared = medQB.where().eq("id", drugId).prepare();

			records = getHelper().getMedicineDao().query(prepared);
			Mlog.v(tag, "found medicine: " + records.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getMedicineById", e);
		}

		if (records != null && records.size() > 0) {
			res = records.get(0);
		}
		return res;
	}

	/**
	 * Reads every schedule row without loading groups; null on error.
	 */
	public List<ScheduleItem> getAllSchedule() {

		List<ScheduleItem> res = null;
		try {
			Date now = new Date();
			Mlog.v(tag, String.valueOf(now));
			res = getHelper().getScheduleDao().queryForAll();

		} catch (SQLException e) {
			Mlog.e(tag, "getAllSchedule", e);
		}
		return res;

	}

	/**
	 * Filtering happens in memory after loading every item's group and user, so the cost grows
	 * with the whole table. A null user gives an empty list; an error while loading items returns
	 * those matched so far.
	 */
	public List<ScheduleItem> getAllScheduleByUser(User inUser) {

		List<ScheduleItem> res = null;
		try {
			Date now = new Date();

			List<ScheduleItem> allItems = getHelper().getScheduleDao().queryForAll();

			res = new ArrayList<ScheduleItem>();

			// filter db schedule by user.
			if (inUser != null) {

				for (ScheduleItem scheduleItem : allItems) {
					ScheduleItem itemData = getScheduleData(scheduleItem);
					// Users are compared by local id, which is why the group and its user have to
					// be refreshed first.
					if (itemData.getGroup().getUser().getId() == inUser.getId()) {
						res.add(itemData);
					}
				}

			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAllScheduleByUser", e);
		}
		return res;

	}

	/**
	 * Returns all schedule items "actualDate" between startDate (inclusive) to
	 * endDate (inclusive) ORDERED by date (if user param exists-> filter by
	 * user)
	 * 
	 * @param startDate
	 *            - will return schedule starting from this date
	 * @param endDate
	 *            - will return schedule till this date
	 * @param inUser
	 * @param withGroupData
	 *            - give true if you want group objects associated with the
	 *            schedule item
	 */
	public List<ScheduleItem> getScheduleByDate(Date startDate, Date endDate, User inUser, boolean withGroupData) {

		// Items in the inclusive range are returned oldest first after their group, user and
		// medicine are loaded. Each loaded user has phone, email and password hash blanked and
		// birth year set to 0, and the medicine name is cut to its first three characters; these
		// changes stay on the returned objects since no update is issued here.
		Mlog.v(tag, "get next alarm method");
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", true).where()

			.between("actualDateTime", startDate, endDate).prepare();

			List<ScheduleItem> allItems = getHelper().getScheduleDao().query(prepared);

			res = new ArrayList<ScheduleItem>();

			// filter db schedule by user.
			for (ScheduleItem scheduleItem : allItems) {
				ScheduleItem itemData = getScheduleData(scheduleItem);
				// remove sensitive data and shorten the medicine name
				itemData.getGroup().getUser().setPhone("");
				itemData.getGroup().getUser().setEmail("");
				itemData.getGroup().getUser().setPasswordMD5("");
				itemData.getGroup().getUser().setBirthYear(0);
				if (itemData.getGroup().getMedicine() != null && !TextUtils.isEmpty(itemData.getGroup().getMedicine().getName())) {
					try {
						// A name shorter than three characters makes substring throw, and the
						// fallback keeps only the first character: "Ibuprofen" becomes "Ibu", "Ab"
						// becomes "A".
						String name3 = itemData.getGroup().getMedicine().getName().substring(0, 3);
						itemData.getGroup().getMedicine().setName(name3);
					} catch (Exception e) {
						String name3 = itemData.getGroup().getMedicine().getName().substring(0, 1);
						itemData.getGroup().getMedicine().setName(name3);
					}
				}
				// The user filter reads the group before it may be nulled, so the group must be
				// removed only after the comparison.
				if (inUser != null) {
					if (itemData.getGroup().getUser().getId() == inUser.getId()) {
						if (!withGroupData) {
							itemData.setGroup(null);
						}
						res.add(itemData);
					}
				} else {
					if (!withGroupData) {
						itemData.setGroup(null);
					}
					res.add(itemData);
				}
			}
			Mlog.v(tag, "found alarms: " + allItems.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getScheduleByDate", e);
		}
		return res;
	}

	/**
	 * Returns items strictly earlier than startDate, newest first, each with group, user and
	 * medicine loaded; a null user keeps all of them.
	 */
	public List<ScheduleItem> getScheduleBeforeDate(Date startDate, User inUser) {

		Mlog.v(tag, "get next alarm method");
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", false).where()

			.lt("actualDateTime", startDate).prepare();

			List<ScheduleItem> allItems = getHelper().getScheduleDao().query(prepared);

			res = new ArrayList<ScheduleItem>();

			// filter db schedule by user.
			for (ScheduleItem scheduleItem : allItems) {
				ScheduleItem itemData = getScheduleData(scheduleItem);
				if (inUser != null) {
					if (itemData.getGroup().getUser().getId() == inUser.getId()) {
						res.add(itemData);
					}
				} else {
					res.add(itemData);
				}
			}
			Mlog.v(tag, "found alarms: " + allItems.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getScheduleBeforeDate", e);
		}
		return res;
	}

	/**
	 * Returns group rows without their references loaded; null on error.
	 */
	public List<ScheduleGroup> getAllGroups() {

		Mlog.v(tag, "getAllGroups method");
		List<ScheduleGroup> res = null;
		try {
			res = getHelper().getScheduleGroupDao().queryForAll();
		} catch (SQLException e) {
			Mlog.e(tag, "getAllGroups", e);
		}
		return res;
	}

	/**
	 * Groups are matched on the user's local id and each is fully loaded through getGroupData; a
	 * failing load ends the loop and returns the list partly loaded.
	 */
	public List<ScheduleGroup> getAllUserGroups(User user) {

		Mlog.v(tag, "getAllUserGroups method");
		QueryBuilder<ScheduleGroup, Integer> groupQB = getHelper().getScheduleGroupDao().queryBuilder();
		List<ScheduleGroup> res = null;
		try {
			PreparedQuery<ScheduleGroup> prepared = groupQB.where().eq("user_id", user.getId()).prepare();

			res = getHelper().getScheduleGroupDao().query(prepared);
			for (ScheduleGroup group : res) {
				getGroupData(group);
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAllUserGroups", e);
		}
		return res;
	}

	/**
	 * Loads only medicine and doctor for each group, which is all this path reads, leaving user
	 * and stock unrefreshed.
	 */
	public List<ScheduleGroup> getUserGroupsForPdfReport(User user) {

		Mlog.v(tag, "getUserGroupsForPdfReport method");
		QueryBuilder<ScheduleGroup, Integer> groupQB = getHelper().getScheduleGroupDao().queryBuilder();
		List<ScheduleGroup> res = null;
		try {
			PreparedQuery<ScheduleGroup> prepared = groupQB.where().eq("user_id", user.getId()).prepare();

			res = getHelper().getScheduleGroupDao().query(prepared);
			for (ScheduleGroup group : res) {
				getHelper().getMedicineDao().refresh(group.getMedicine());
				getHelper().getDoctorDao().refresh(group.getDoctor());
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getUserGroupsForPdfReport", e);
		}
		return res;
	}

	/**
	 * Passing the Doctor object makes ORMLite compare doctor_id with that doctor's id. The result
	 * starts as an empty list, so a failed query returns an empty list rather than null.
	 */
	public List<ScheduleGroup> getAllDoctorGroups(Doctor doc) {
		List<ScheduleGroup> groups = new ArrayList<ScheduleGroup>();
		Mlog.v(tag, "getAllDoctorGroups method");
		QueryBuilder<ScheduleGroup, Integer> groupQB = getHelper().getScheduleGroupDao().queryBuilder();
		try {
			PreparedQuery<ScheduleGroup> prepared = groupQB.where().eq("doctor_id", doc).prepare();

			groups = getHelper().getScheduleGroupDao().query(prepared);
			for (ScheduleGroup group : groups) {
				getGroupData(group);
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAllDoctorGroups", e);
		}
		return groups;
	}

	/**
	 * Like getAllDoctorGroups but over appointments, refreshing each appointment's doctor.
	 */
	public List<Appointment> getAllDoctorAppoinments(Doctor doc) {
		List<Appointment> appointments = new ArrayList<Appointment>();
		Mlog.v(tag, "getAllDoctorAppoinments method");
		QueryBuilder<Appointment, Integer> appQB = getHelper().getAppointmentDao().queryBuilder();
		try {
			PreparedQuery<Appointment> prepared = appQB.where().eq("doctor_id", doc).prepare();

			appointments = getHelper().getAppointmentDao().query(prepared);
			for (Appointment app : appointments) {
				getHelper().getDoctorDao().refresh(app.getDoctor());
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAllDoctorGroups", e);
		}
		return appointments;
	}

	/**
	 * Takes items whose actual time lies in the inclusive range of the two millisecond values and
	 * keeps those not marked taken, dismissed or deleted. A failed range query yields an empty
	 * list.
	 */
	public List<ScheduleItem> getMissedScheduleByDate(long after, long before) {
		Mlog.v(tag, "checking missed items between " + after + " and " + before);
		List<ScheduleItem> itemsInRange = getAllScheduleByActualDate(new Date(after), new Date(before));
		List<ScheduleItem> res = new ArrayList<ScheduleItem>();
		if (itemsInRange != null) {
			for (ScheduleItem sitem : itemsInRange) {
				if (!sitem.getStatus().equals("taken") && !sitem.getStatus().equals("dismissed")
						&& !sitem.getStatus().equals("deleted")) {
					res.add(sitem);
				}
			}
		}
		return res;
	}

	/**
	 * Descending order plus queryForFirst returns the latest item of the group with this status
	 * strictly before actualDate, or null.
	 */
	public ScheduleItem getLastGroupItemBeforeDateByStatus(ScheduleGroup group, Date actualDate, String itemStatus) {

		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		ScheduleItem res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", false).where().eq("group_id", group).and()

			.eq("status", itemStatus).and()

			.lt("actualDateTime", actualDate).prepare();

			res = getHelper().getScheduleDao().queryForFirst(prepared);
			if (res != null) {
				Mlog.v(tag, "found pill by param: " + res.getId());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getLastGroupItemBeforeDateByStatus", e);
		}
		return res;
	}

	/**
	 * The mirror of the previous method: ascending order gives the earliest item strictly after
	 * afterDate whose status is any of the listed values.
	 */
	public ScheduleItem getNextGroupItemAfterDateByStatus(ScheduleGroup group, Date afterDate, List<String> itemStatusList) {

		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		ScheduleItem res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", true).where().eq("group_id", group).and()

			.in("status", itemStatusList).and()

			.gt("actualDateTime", afterDate).prepare();

			res = getHelper().getScheduleDao().queryForFirst(prepared);
			if (res != null) {
				Mlog.v(tag, "found pill by param: " + res.getId());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getNextGroupItemAfterDateByStatus", e);
		}
		return res;
	}

	/**
	 * Inclusive on both ends, unordered, and without group data.
	 */
	public List<ScheduleItem> getAllScheduleByActualDate(Date startDate, Date endDate) {

		Mlog.v(tag, "getAllScheduleByDate from: " + startDate + " to: " + endDate);
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.where().between("actualDateTime", startDate, endDate).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found alarms: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getAllScheduleByActualDate", e);
		}
		return res;

	}

	/**
	 * Keeps pending items that were snoozed at least once, by original time in the inclusive
	 * range. A null user returns an empty list rather than all items.
	 */
	public List<ScheduleItem> getPendingItemsForUser(User user, Date startDate, Date endDate) {

		Mlog.v(tag, "getPendingItemsForUser from: " + startDate + " to: " + endDate);
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.where().between("originalDateTime", startDate, endDate)
					.and().eq("status", "pending").and().gt("snoozeCounter", 0).prepare();

			List<ScheduleItem> pendingItems = getHelper().getScheduleDao().query(prepared);
			Mlog.d(tag, "FOUND " + pendingItems.size() + " PENDING ITEMS WITH SNOOZECOUNTER>0");
			res = new ArrayList<ScheduleItem>();

			if (user != null) {

				for (ScheduleItem scheduleItem : pendingItems) {
					ScheduleItem itemData = getScheduleData(scheduleItem);
					if (itemData.getGroup().getUser().getId() == user.getId()) {
						res.add(itemData);
					}
				}

			}

			Mlog.v(tag, "found alarms: " + pendingItems.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getAllScheduleByActualDate", e);
		}
		return res;

	}

	/**
	 * Same as getAllScheduleByActualDate but filtered on the original planned time, so snoozed
	 * items are found by when they were first due.
	 */
	public List<ScheduleItem> getAllScheduleByOriginalDate(Date startDate, Date endDate) {

		Mlog.v(tag, "getAllScheduleByDate from: " + startDate + " to: " + endDate);
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.where().between("originalDateTime", startDate, endDate).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found alarms: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getAllScheduleByOriginalDate", e);
		}
		return res;

	}

	/**
	 * Selects by original time but orders by actual time, so a snoozed item keeps its day but
	 * sorts by when it will actually ring. A null query result becomes an empty list; an error
	 * still returns null.
	 */
	public List<ScheduleItem> getDailyListWidgetItems(Date startDate, Date endDate) {

		Mlog.v(tag, "getDailyListWidgetItems from: " + startDate + " to: " + endDate);
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", true).where().between("originalDateTime", startDate,
					endDate).prepare();

			res = getHelper().getScheduleDao().query(prepared);

			if (res == null) {
				res = new ArrayList<ScheduleItem>();
			}

			Mlog.v(tag, "getDailyListWidgetItems: found items: " + res.size());

		} catch (SQLException e) {
			Mlog.e(tag, "getDailyListWidgetItems()", e);
		}
		return res;

	}

	/**
	 * Inclusive range on actual time for one group, matched by the group's numeric id.
	 */
	public List<ScheduleItem> getAllScheduleByDateAndGroupId(int groupid, Date startDate, Date endDate) {

		Mlog.v(tag, "getAllScheduleByDate from: " + startDate + " to: " + endDate);
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.where().between("actualDateTime", startDate, endDate).and().eq("group_id", groupid)
					.prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found alarms: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getAllScheduleByDateAndGroupId", e);
		}
		return res;

	}

	/**
	 * Uses original time and drops only deleted items, so taken, dismissed and pending items of
	 * the group in the range are all returned.
	 */
	public List<ScheduleItem> getActiveScheduleItemsByGroupBetweenDates(int groupid, Date startDate, Date endDate) {

		Mlog.v(tag, "getScheduleItemsForPdfReport from: " + startDate + " to: " + endDate + " group ID: " + groupid);
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.where().between("originalDateTime", startDate, endDate).and().eq("group_id", groupid)
					.and().ne("status", "deleted").prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found alarms: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getScheduleItemsForPdfReport", e);
		}
		return res;

	}

	/**
	 * Returns the first user flagged as default, or null when there is none or the query fails.
	 */
	public User getDefaultUser() {

		Mlog.v(tag, "get default user");
		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().eq("defaultUser", true).prepare();

			res = getHelper().getUserDao().query(prepared);
			if (res != null && res.size() > 0) {
				Mlog.v(tag, "default user name: " + res.get(0).getName());
				return res.get(0);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getDefaultUser", e);
		}
		return null;
	}

	/**
	 * Returns every user flagged defaultSyncTo; null on error.
	 */
	public List<User> getDefaultSyncToUsers() {

		Mlog.v(tag, "get default user");
		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().eq("defaultSyncTo", true).prepare();

			res = getHelper().getUserDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getDefaultSyncToUsers", e);
		}
		return res;
	}

	/**
	 * Despite the parameter name, the value is matched against the email column; the first match
	 * is returned.
	 */
	public User getUserByAccount(String uid) {

		Mlog.v(tag, "getUserByAccount(): " + uid);
		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().eq("email", uid).prepare();

			res = getHelper().getUserDao().query(prepared);
			if (res != null && res.size() > 0) {
				Mlog.v(tag, "got user: " + res.get(0).getName());
				return res.get(0);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getUserByAccount", e);
		}
		return null;
	}

	/**
	 * Returns a user by invite code
	 * 
	 * @param inviteCode
	 * @return User object
	 */
	public User getUserByInviteCode(String inviteCode) {

		// Exact match on inviteCode; the first matching user or null.
		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().eq("inviteCode", inviteCode).prepare();

			res = getHelper().getUserDao().query(prepared);
			if (res != null && res.size() > 0) {
				return res.get(0);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getUserByInviteCode", e);
		}
		return null;
	}
	/**
	 * Returns map of all pending users. invite code - key, user - value
	 */
	public Map<String, User> getAllPendingUsers() {

		// Only users flagged pending that also have an invite code are included. If two users
		// share a code, the one read later replaces the earlier in the map.
		Map<String, User> result = new HashMap<String, User>();

		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().isNotNull("inviteCode").and().eq("isPendingUser",true).prepare();

			res = getHelper().getUserDao().query(prepared);
			if (res != null) {
				for (User user : res) {
					result.put(user.getInviteCode(), user);
				}
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAllPendingUsers", e);
		}
		return result;
	}

	// get by user server id
	public User getUserByServerId(int uid) {

		// The first user whose serverId equals the argument, or null.
		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().eq("serverId", uid).prepare();

			res = getHelper().getUserDao().query(prepared);
			if (res != null && res.size() > 0) {
				Mlog.v(tag, "got user: " + res.get(0).getName());
				return res.get(0);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getUserByServerId", e);
		}
		return null;
	}


	// add if the server id doesn't exist in the local db, otherwise update
	public void addUserOrUpdateByServerId(User readUser) throws SQLException, UserExistsException {
		// Identical guard to the other user writers; UNDEFINED relation types are never persisted.
		if (readUser != null && readUser.getRelationType() == RELATION_TYPE.UNDEFINED) {
			throw new RuntimeException("Can't save user with UNDEFINED status");
		}

		try {
			// On a match, the stored row's local id is copied into the incoming object so that
			// update() overwrites that row.
			User myUser = getUserByServerId(readUser.getServerId());
			if (myUser == null) {
				getHelper().getUserDao().create(readUser);
			} else {
				readUser.setId(myUser.getId());
				getHelper().getUserDao().update(readUser);
			}

		} catch (SQLException e) {
			Mlog.e(tag, "error addUserOrUpdateByServerId", e);
			throw e;
		}
	}

	// get by user id

	public User getUserById(int uid) {

		// Reads by local id through a query rather than queryForId; returns null when absent or on
		// error.
		Mlog.v(tag, "getUserById: " + uid);
		QueryBuilder<User, Integer> userQB = getHelper().getUserDao().queryBuilder();
		List<User> res = null;
		try {
			PreparedQuery<User> prepared = userQB.where().eq("id", uid).prepare();

			res = getHelper().getUserDao().query(prepared);
			if (res != null && res.size() > 0) {
				Mlog.v(tag, "gout user: " + res.get(0).getName());
				return res.get(0);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getUserById", e);
		}
		return null;
	}

	// get future alarms that were not taken, dismissed or deleted
	public List<ScheduleItem> getNextAlarm() {

		// Returns flagged next-alarm items that are still open and due after the current time,
		// ordered by original time.
		Mlog.v(tag, "get next alarm method");
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("originalDateTime", true).where().eq("nextAlarm", true).and()
					.ne("status", "taken").and().ne("status", "dismissed").and()
					.ne("status", "deleted").and().gt("actualDateTime", new Date()).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found alarms: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getNextAlarm", e);
		}
		return res;
	}

	// get open items from the given date on
	public List<ScheduleItem> getNextPills(Date actualDate) {
		// Open items at or after actualDate, earliest first; the bound is inclusive, unlike
		// getNextAlarm.
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", true).where()

			.ne("status", "taken").and().ne("status", "dismissed").and()
					.ne("status", "deleted").and().ge("actualDateTime", actualDate).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found pill by param: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getNextPills", e);
		}
		return res;
	}

	// get open items at exactly the given actual date
	public List<ScheduleItem> getEqualPills(Date actualDate) {
		// Matches only items whose stored actual time equals the argument exactly, so the caller
		// must pass the same time value that was stored.
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", true).where()

			.ne("status", "taken").and().ne("status", "dismissed").and()
					.ne("status", "deleted").and().eq("actualDateTime", actualDate).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found pill by param: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getEqualPills", e);
		}
		return res;
	}

	// get open items at exactly the given original date
	public List<ScheduleItem> getEqualOriginalPills(Date actualDate) {
		// Exact match on the original time instead of the actual time; open items only.
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("originalDateTime", true).where()

			.ne("status", "taken").and().ne("status", "dismissed").and()
					.ne("status", "deleted").and().eq("originalDateTime", actualDate).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found pill by param: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getEqualOriginalPills", e);
		}
		return res;
	}

	// get open, not handled items of the coming week
	public List<ScheduleItem> getNextNotHandledPills(Date actualDate) {
		// Limits the search to seven calendar days from actualDate; Calendar.add rolls across
		// month and year ends, so a Monday 09:00 start gives the following Monday 09:00 as the
		// inclusive upper bound.
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();

		//find pills in the future, for next week only
		Calendar maxweek = Calendar.getInstance();
		maxweek.setTime(actualDate);
		maxweek.add(Calendar.DATE, 7);
		Date maxdate = maxweek.getTime();

		List<ScheduleItem> res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", true).where()

			.ne("status", "taken").and().ne("status", "dismissed").and()
					.ne("status", "deleted").and().between("actualDateTime", actualDate, maxdate).and()
					.eq("handled", Boolean.valueOf(false)).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			Mlog.v(tag, "found pill by param: " + res.size());
		} catch (SQLException e) {
			Mlog.e(tag, "getNextNotHandledPills", e);
		}
		return res;
	}

	/**
	 * Latest item of the group strictly before actualDate, in any status.
	 */
	public ScheduleItem getLastGroupItemByDate(ScheduleGroup group, Date actualDate) {
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		ScheduleItem res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", false).where()

			.eq("group_id", group).and()

			.lt("actualDateTime", actualDate).prepare();

			res = getHelper().getScheduleDao().queryForFirst(prepared);
			if (res != null) {
				Mlog.v(tag, "found pill by param: " + res.getId());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getLastGroupItemByDate", e);
		}
		return res;
	}

	/**
	 * Latest item of the group by actual time, with no date limit.
	 */
	public ScheduleItem getLastGroupItem(ScheduleGroup group) {
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		ScheduleItem res = null;
		try {

			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", false).where()

			.eq("group_id", group).prepare();

			res = getHelper().getScheduleDao().queryForFirst(prepared);
			if (res != null) {
				Mlog.v(tag, "found pill by param: " + res.getId());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getLastGroupItem", e);
		}
		return res;
	}
	
	public ScheduleItem getLastHandledGroupItemByDate(ScheduleGroup group, Date actualDate) {
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		ScheduleItem res = null;
		try {

			
			// The conditions are attached to the builder itself, so the prepare call on the
			// ordered builder below still applies them: latest taken item of the group strictly
			// before actualDate.
			Where<ScheduleItem, Integer> result = scheduIQB.where()
			.eq("group_id", group).
			and()
			.lt("actualDateTime",actualDate).and()
			.eq("status", "taken");
			
			PreparedQuery<ScheduleItem> prepared = scheduIQB.orderBy("actualDateTime", false).prepare();

			res = getHelper().getScheduleDao().queryForFirst(prepared);
			if (res != null) {
				Mlog.v(tag, "found pill by param: " + res.getId());
				Mlog.v(tag, "last item id: " + res.getId() + " and date: "+res.getActualDateTime());
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getLastHandledGroupItemByDate", e);
		}
		return res;
	}

	/**
	 * Returns every item of the group in any status; null when the query fails.
	 */
	public List<ScheduleItem> getGroupItems(ScheduleGroup group) {
		QueryBuilder<ScheduleItem, Integer> scheduIQB = getHelper().getScheduleDao().queryBuilder();
		List<ScheduleItem> res = null;
		try {
			PreparedQuery<ScheduleItem> prepared = scheduIQB.where().eq("group_id", group).prepare();

			res = getHelper().getScheduleDao().query(prepared);
			if(res != null){
                Mlog.v(tag, "found " + res.size() + " pills by group id: " + group.getId());
            }
		} catch (SQLException e) {
			Mlog.e(tag, "getGroupItems", e);
		}
		return res;
	}

	/**
	 * Builds a full protocol: after the first row with this server id is found, its groups, API
	 * appointments and user are attached. Groups and appointments may be null when the protocol
	 * has none.
	 */
	public Protocol getProtocolByServerId(int protocolId) {
		QueryBuilder<Protocol, Integer> protocolQB = getHelper().getProtocolDao().queryBuilder();
		List<Protocol> res = null;
		Protocol subres = null;
		try {
			PreparedQuery<Protocol> prepared = protocolQB.where().eq("serverId", protocolId).prepare();
			res = getHelper().getProtocolDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getProtocolByServerId: " + e.getMessage());
		}

		if (res != null && res.size() > 0) {
			Mlog.v(tag, "found protocol by serverId: " + protocolId);
			res.get(0).setGroups(getGroupsByProtocol(res.get(0)));
			res.get(0).setAppointments(getApiAppointmentsByProtocol(res.get(0)));
			// The stored user reference holds only the user's id, so the full user is read by it.
			res.get(0).setUser(getUserById(res.get(0).getUser().getId()));
			subres = res.get(0);
		}
		return subres;
	}

	/**
	 * Compares calendar days only, in the default time zone, and skips protocols whose actual
	 * treatment start has already been recorded.
	 */
	public List<Protocol> getProtocolsWithTreamentStartForDate(Date today) {
		List<Protocol> res = new ArrayList<Protocol>();
		LocalDate todayDate = new LocalDate(today);
		QueryBuilder<Protocol, Integer> protocolQB = getHelper().getProtocolDao().queryBuilder();
		List<Protocol> allProtocolsWithTreatmentStart;
		try {
			PreparedQuery<Protocol> prepared = protocolQB.where().isNotNull("treatmentStartDateOriginal").prepare();
			allProtocolsWithTreatmentStart = getHelper().getProtocolDao().query(prepared);

			if (allProtocolsWithTreatmentStart != null && !allProtocolsWithTreatmentStart.isEmpty()) {
				for (Protocol protocol : allProtocolsWithTreatmentStart) {
					LocalDate treatmentDateStart = new LocalDate(protocol.getTreatmentStartDateOriginal());
					if (protocol.getTreatmentStartDateActual() == null && treatmentDateStart.isEqual(todayDate)) {
						res.add(protocol);
					}
				}
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getProtocolIdIfTreamentStartsToday", e);
		}
		return res;
	}

	/**
	 * Each group is fully loaded; an empty result is returned as null rather than an empty list.
	 */
	public List<ScheduleGroup> getGroupsByProtocol(Protocol protocol) {
		QueryBuilder<ScheduleGroup, Integer> groupsQB = getHelper().getScheduleGroupDao().queryBuilder();
		List<ScheduleGroup> res = null;
		List<ScheduleGroup> subres = null;
		try {
			PreparedQuery<ScheduleGroup> prepared = groupsQB.where().eq("protocol_id", protocol.getId()).prepare();
			res = getHelper().getScheduleGroupDao().query(prepared);

			for (ScheduleGroup group : res) {
				getGroupData(group);
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getGroupsByProtocol", e);
		}

		if (res != null && res.size() > 0) {
			Mlog.v(tag, "found groups by protocolId: " + protocol.getId());
			subres = res;
		}
		return subres;
	}

	/**
	 * Returns null both when there are no appointments and when the query fails.
	 */
	public List<ApiAppointment> getApiAppointmentsByProtocol(Protocol protocol) {
		QueryBuilder<ApiAppointment, Integer> appointmentsQB = getHelper().getApiAppointmentDao().queryBuilder();
		List<ApiAppointment> res = null;
		List<ApiAppointment> subres = null;
		try {
			PreparedQuery<ApiAppointment> prepared = appointmentsQB.where().eq("protocol_id", protocol.getId()).prepare();
			res = getHelper().getApiAppointmentDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getAppointmentsByProtocol", e);
		}

		if (res != null && res.size() > 0) {
			Mlog.v(tag, "found appointmentList by protocolId: " + protocol.getId());
			subres = res;
		}
		return subres;
	}

	/**
	 * All API appointments ordered by date, never null.
	 */
	public List<ApiAppointment> getAllApiAppointments() {
		QueryBuilder<ApiAppointment, Integer> appointmentsQB = getHelper().getApiAppointmentDao().queryBuilder();
		List<ApiAppointment> res = null;

		try {
			PreparedQuery<ApiAppointment> prepared = appointmentsQB.orderBy("appointmentDate", true).prepare();
			res = getHelper().getApiAppointmentDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getAllApiAppointments", e);
		}

		if (res == null) {
			res = new ArrayList<ApiAppointment>();
		}

		return res;
	}

	/**
	 * Returns all ApiAppointments of the given day
	 * 
	 * @param forDay
	 */
	public List<ApiAppointment> getAllApiAppointmentsForDay(Date forDay) {
		// Spans the calendar day of forDay in the default time zone. For 14:30:12.345 the start
		// becomes 00:00:00.000, because the division by 1000 drops the milliseconds, and the end
		// becomes 23:59:59.345, since only hours, minutes and seconds are set there.
		QueryBuilder<ApiAppointment, Integer> appointmentsQB = getHelper().getApiAppointmentDao().queryBuilder();
		List<ApiAppointment> res = null;

		try {
			Date startDate = new Date(forDay.getTime());
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);
			startDate.setTime(startDate.getTime() / 1000 * 1000);

			Date endDate = new Date(forDay.getTime());
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);

			PreparedQuery<ApiAppointment> prepared = appointmentsQB.orderBy("appointmentDate", true).where().le("appointmentDate", endDate).and()
					.ge("appointmentDate", startDate).prepare();
			res = getHelper().getApiAppointmentDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getAllApiAppointmentsForDay", e);
		}

		if (res == null) {
			res = new ArrayList<ApiAppointment>();
		}

		return res;
	}

	/**
	 * First API doctor with this server id, or null.
	 */
	public ApiDoctor getApiDoctorByServerId(int docId) {
		QueryBuilder<ApiDoctor, Integer> doctorsQB = getHelper().getApiDoctorDao().queryBuilder();
		List<ApiDoctor> res = null;
		ApiDoctor subres = null;
		try {
			PreparedQuery<ApiDoctor> prepared = doctorsQB.where().eq("serverId", docId).prepare();
			res = getHelper().getApiDoctorDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getApiDoctorByServerId", e);
		}

		if (res != null && res.size() > 0) {
			Mlog.v(tag, "found doctor by serverId: " + docId);
			subres = res.get(0);
		}
		return subres;
	}

	/**
	 * First API appointment with this server id, or null.
	 */
	public ApiAppointment getApiAppointmentByServerId(int appId) {
		QueryBuilder<ApiAppointment, Integer> appointmentsQB = getHelper().getApiAppointmentDao().queryBuilder();
		List<ApiAppointment> res = null;
		ApiAppointment subres = null;
		try {
			PreparedQuery<ApiAppointment> prepared = appointmentsQB.where().eq("serverId", appId).prepare();
			res = getHelper().getApiAppointmentDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getAppointmentByServerId", e);
		}

		if (res != null && res.size() > 0) {
			Mlog.v(tag, "found appointment by serverId: " + appId);
			subres = res.get(0);
		}

		return subres;
	}

	/**
	 * Updates the protocol row only; attached groups and appointments are not written.
	 */
	public void updateProtocol(Protocol protocol) {
		try {
			getHelper().getProtocolDao().update(protocol);
		} catch (SQLException e) {
			Mlog.e(tag, "error updating protocol", e);
		}
	}

	/**
	 * Returns null on failure, so the return value tells callers whether the insert happened.
	 */
	public Protocol addProtocol(Protocol item) {
		try {
			getHelper().getProtocolDao().create(item);
		} catch (SQLException e) {
			Mlog.e(tag, "error creating protocol", e);
			return null;
		}
		return item;
	}

	/**
	 * Returns the item on success and null on failure.
	 */
	public ApiDoctor addApiDoctor(ApiDoctor item) {
		try {
			getHelper().getApiDoctorDao().create(item);
		} catch (SQLException e) {
			Mlog.e(tag, "error creating doctor", e);
			return null;
		}
		return item;
	}

	/**
	 * Same contract as addApiDoctor.
	 */
	public ApiAppointment addApiAppointment(ApiAppointment item) {
		try {
			getHelper().getApiAppointmentDao().create(item);
		} catch (SQLException e) {
			Mlog.e(tag, "error creating appointment", e);
			return null;
		}
		return item;
	}

	/**
	 * One DELETE statement removing every API appointment linked to this protocol's id.
	 */
	public void deleteApiAppointmentsForProtocol(Protocol protocol) {
		DeleteBuilder<ApiAppointment, Integer> builder = getHelper().getApiAppointmentDao().deleteBuilder();

		try {
			builder.where().eq("protocol_id", protocol.getId());
			getHelper().getApiAppointmentDao().delete(builder.prepare());
		} catch (SQLException e) {
			Mlog.e(tag, "error deleting appointments for protocol", e);
		}

	}

	/**
	 * The id comes as a string and is compared with the id column directly.
	 */
	public Doctor getDoctorById(String docId) {
		QueryBuilder<Doctor, Integer> resQB = getHelper().getDoctorDao().queryBuilder();
		List<Doctor> res = null;
		Doctor subres = null;
		try {
			PreparedQuery<Doctor> prepared = resQB.where().eq("id", docId).prepare();
			res = getHelper().getDoctorDao().query(prepared);

		} catch (SQLException e) {
			Mlog.e(tag, "getDoctorById", e);
		}

		if (res != null && res.size() > 0) {
			Mlog.v(tag, "found doctor by id: " + docId);
			subres = res.get(0);
		}
		return subres;
	}

	/**
	 * Also refreshes the appointment's doctor; a refresh failure is logged, yet the already chosen
	 * appointment is still returned.
	 */
	public Appointment getAppointmentById(String id) {
		QueryBuilder<Appointment, Integer> resQB = getHelper().getAppointmentDao().queryBuilder();
		List<Appointment> res = null;
		Appointment subres = null;
		try {
			PreparedQuery<Appointment> prepared = resQB.where().eq("id", id).prepare();
			res = getHelper().getAppointmentDao().query(prepared);

			if (res != null && res.size() > 0) {
				Mlog.v(tag, "found appointment by id: " + id);
				subres = res.get(0);
				getHelper().getDoctorDao().refresh(subres.getDoctor());
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAppointmentById", e);
		}

		return subres;
	}

	// add feed item with this id (or remove for replace item if exists)
	public void replaceFeedDbItem(FeedDbItem newfdb) {

		// Replacement is a delete of the row with the same uniqueId followed by an insert, outside
		// a transaction, so a failed insert leaves neither the old nor the new row.
		QueryBuilder<FeedDbItem, Integer> resQB = getHelper().getFeedDbItemDao().queryBuilder();
		try {

			PreparedQuery<FeedDbItem> prepared = resQB.where().eq("uniqueId", newfdb.getUniqueId()).prepare();

			FeedDbItem olderFdb = getHelper().getFeedDbItemDao().queryForFirst(prepared);

			if (olderFdb != null) {
				// delete old one
				Mlog.v(tag, "replaceFeedDbItem: deleting existing new item " + newfdb.getUniqueId());
				getHelper().getFeedDbItemDao().delete(olderFdb);
			}

			// insert a new one
			Mlog.v(tag, "replaceFeedDbItem: adding new item " + newfdb.getUniqueId());
			getHelper().getFeedDbItemDao().create(newfdb);

		} catch (SQLException e) {
			Mlog.e(tag, "replaceFeedDbItem", e);
		}
	}

	/**
	 * Removes the stored row with the same uniqueId and returns true only when exactly one row was
	 * deleted.
	 */
	public boolean deleteFeedDbItem(FeedDbItem newfdb) {

		QueryBuilder<FeedDbItem, Integer> resQB = getHelper().getFeedDbItemDao().queryBuilder();
		try {

			PreparedQuery<FeedDbItem> prepared = resQB.where().eq("uniqueId", newfdb.getUniqueId()).prepare();

			FeedDbItem olderFdb = getHelper().getFeedDbItemDao().queryForFirst(prepared);

			if (olderFdb != null) {
				// delete old one
				Mlog.v(tag, "deleteFeedDbItem: deleting existing new item " + newfdb.getUniqueId());
				return getHelper().getFeedDbItemDao().delete(olderFdb) == 1;
			}

		} catch (SQLException e) {
			Mlog.e(tag, "deleteFeedDbItem", e);
		}
		return false;
	}

	/**
	 * Deletes every feed row whose isLocal flag is false in a single statement.
	 */
	public void deleteAllRemoteFeedDbItems() {
		Mlog.v(tag, "deleting all 'remote' feed items from db");
		try {
			DeleteBuilder<FeedDbItem, Integer> builder = getHelper().getFeedDbItemDao().deleteBuilder();
			builder.where().eq("isLocal", false);
			getHelper().getFeedDbItemDao().delete(builder.prepare());

		} catch (SQLException e) {
			Mlog.e(tag, "deleteAllRemoteFeedDbItems", e);
		}
	}

	/**
	 * The finally block ensures the result is never null, even when the query throws.
	 */
	public List<FeedDbItem> getAllFeedDbItems() {
		List<FeedDbItem> res = null;
		try {
			res = getHelper().getFeedDbItemDao().queryForAll();
			if (res == null) {
				res = new ArrayList<FeedDbItem>();
			}
		} catch (SQLException e) {
			Mlog.e(tag, "getAllFeedDbItems", e);

		} finally {
			if (res == null) {
				res = new ArrayList<FeedDbItem>();
			}
		}
		return res;
	}

	/**
	 * Counts unread rows; on error it returns 0, unlike the other counters in this class which
	 * return -1.
	 */
	public int getFeedUnreadCount() {
		long res = 0;
		try {
			QueryBuilder<FeedDbItem, Integer> queryBuilder = getHelper().getFeedDbItemDao().queryBuilder();
			queryBuilder.where().eq("isUnread", true);
			queryBuilder.setCountOf(true);
			res = getHelper().getFeedDbItemDao().countOf(queryBuilder.prepare());

		} catch (SQLException e) {
			Mlog.e(tag, "getFeedUnreadCount", e);
		}
		return (int) res;
	}

	/**
	 * The update has no where clause, so it clears the unread flag on every feed row.
	 */
	public void markAllFeedItemsRead() {
		Mlog.v(tag, "marking all feed items as READ");
		try {
			UpdateBuilder<FeedDbItem, Integer> builder = getHelper().getFeedDbItemDao().updateBuilder();

			builder.updateColumnValue("isUnread", false);

			// and call it.
			builder.update();

		} catch (SQLException e) {
			Mlog.e(tag, "markAllFeedItemsRead", e);
		}

	}

	/**
	 * Items of the type, newest first; the finally block turns a failed query into an empty list.
	 */
	public List<VitalsItem> getVitalsItemsByType(VitalsType vitalsType) {
		List<VitalsItem> res = null;
		try {
			QueryBuilder<VitalsItem, Integer> resQB = getHelper().getVitalsItemDao().queryBuilder();
			Where<VitalsItem, Integer> where = resQB.where();
			where.eq("type", vitalsType);

			// Order by timestamp descending
			resQB.orderBy("timestamp", false);

			res = getHelper().getVitalsItemDao().query(resQB.prepare());

			if (res == null) {
				res = new ArrayList<VitalsItem>();
			}

		} catch (SQLException e) {
			Mlog.e(tag, "getAllVitalsItems", e);
		} finally {
			if (res == null) {
				res = new ArrayList<VitalsItem>();
			}
		}
		return res;
	}

	/**
	 * Both timestamp bounds are inclusive millisecond values; a failed query leaves the initial
	 * empty list.
	 */
	public List<VitalsItem> getVitalsItemsByTypeAndDate(VitalsType vitalsType, long dateFrom, long dateTo) {
		List<VitalsItem> res = new ArrayList<VitalsItem>();
		try {

			QueryBuilder<VitalsItem, Integer> resQB = getHelper().getVitalsItemDao().queryBuilder();
			// get between date timestamps
			Where<VitalsItem, Integer> where = resQB.where();
			where.eq("type", vitalsType).and().between("timestamp", dateFrom, dateTo);
			// order by timestamp desc
			resQB.orderBy("timestamp", false);

			res = getHelper().getVitalsItemDao().query(resQB.prepare());

		} catch (SQLException e) {
			Mlog.e(tag, "getVitalsItemsByTypeAndDate", e);
		}
		return res;
	}

	public void addVitalsItem(VitalsItem vitalsItem) {
		try {
			getHelper().getVitalsItemDao().create(vitalsItem);
		} catch (SQLException e) {
			Mlog.e(tag, "addVitalsItem", e);

		}
	}

	/**
	 * Each item is inserted on its own, so a failing item is logged and the others are still
	 * inserted; a constraint error is logged as a warning only.
	 */
	public void addVitalsItems(List<VitalsItem> items) {
		if (items != null && !items.isEmpty()) {

			Mlog.v(tag, "adding " + items.size() + " vitals");

			for (VitalsItem vitalsItem : items) {
				try {
					getHelper().getVitalsItemDao().create(vitalsItem);
				} catch (SQLiteConstraintException e) {
					Mlog.w(tag, "addVitalsItems: already exists: " + vitalsItem.getId());
				} catch (SQLException e) {
					Mlog.e(tag, "addVitalsItems", e);

				}
			}
		}
	}

	/**
	 * True only when exactly one row was updated; zero rows or an error give false.
	 */
	public boolean updateVitalsItem(VitalsItem vitalsItem) {
		boolean res = true;
		try {
			if (getHelper().getVitalsItemDao().update(vitalsItem) != 1) {
				res = false;
			}
		} catch (SQLException e) {
			Mlog.e(tag, "updateVitalsItem", e);
			res = false;
		}
		return res;
	}

	/**
	 * True only when exactly one row was deleted.
	 */
	public boolean deleteVitalsItem(VitalsItem vitalsItem) {
		boolean res = true;
		try {
			if (getHelper().getVitalsItemDao().delete(vitalsItem) != 1) {
				res = false;
			}
		} catch (SQLException e) {
			Mlog.e(tag, "deleteVitalsItem", e);
			res = false;
		}
		return res;
	}

	/**
	 * Removes rows of the type whose reportingPlatform column equals the literal in the filter and
	 * whose timestamp lies within the inclusive millisecond range of the two calendars.
	 */
	public void deleteGoogleFitVitals(VitalsType vitalsType, Calendar calFrom, Calendar calTo) {
		try {
			DeleteBuilder deleteBuilder = getHelper().getVitalsItemDao().deleteBuilder();
			deleteBuilder.where().eq("type", vitalsType).and().eq("reportingPlatform", "GoogleFit").and()
					.ge("timestamp", calFrom.getTimeInMillis()).and().le("timestamp", calTo.getTimeInMillis());
			int deleted = getHelper().getVitalsItemDao().delete(deleteBuilder.prepare());
			Mlog.d(tag, "deleted " + deleted + " for GoogleFit type" + vitalsType);
		} catch (SQLException e) {
			Mlog.e(tag, "removeSyncDataFromAllGroups", e);
		}
	}

	/**
	 * Clears syncAccounts on every group except the whitelisted ids; a null or empty set clears
	 * all groups. With ids 2 and 5, every other group loses its sync accounts.
	 */
	public void removeSyncDataFromAllGroups(Set<Integer> whitelistGroupIds) {
		try {
			UpdateBuilder updateBuilder = getHelper().getScheduleGroupDao().updateBuilder();
			updateBuilder.updateColumnValue("syncAccounts", null);
			if (whitelistGroupIds != null && !whitelistGroupIds.isEmpty()) {
				updateBuilder.where().notIn("id", whitelistGroupIds);
			}
			Mlog.v(tag, "removed sync accounts from " + updateBuilder.update() + " groups");
		} catch (SQLException e) {
			Mlog.e(tag, "removeSyncDataFromAllGroups", e);
		}
	}

	/**
	 * Returns only VitalItems of type column
	 */
	public List<VitalsItem> getAllUserVitalTypes() {

		// Selecting only the type column grouped by type yields one item per distinct type, with
		// only the type field filled in.
		List<VitalsItem> items = new ArrayList<VitalsItem>();
		QueryBuilder<VitalsItem, Integer> resQB = getHelper().getVitalsItemDao().queryBuilder();
		resQB.selectColumns("type").groupBy("type");

		try {
			items = getHelper().getVitalsItemDao().query(resQB.prepare());
		} catch (SQLException e) {
			Mlog.e(tag, "getAllUserVitalTypes", e);
		}

		return items;
	}

	/**
	 * Counts group rows; -1 on error.
	 */
	public int getGroupCount() {
		int res = -1;
		try {
			res = (int) getHelper().getScheduleGroupDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "getGroupCount", e);
		}
		return res;
	}

	/**
	 * Counts schedule item rows; -1 on error.
	 */
	public int getItemCount() {
		int res = -1;
		try {
			res = (int) getHelper().getScheduleDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "getItemCount", e);
		}
		return res;
	}

	/**
	 * Counts vitals rows; -1 on error.
	 */
	public int getVitalsCount() {
		int res = -1;
		try {
			res = (int) getHelper().getVitalsItemDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "getVitalsCount", e);
		}
		return res;
	}

	/**
	 * Counts doctor rows; -1 on error.
	 */
	public int getDoctorsCount() {
		int res = -1;
		try {
			res = (int) getHelper().getDoctorDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "getDoctorsCount", e);
		}
		return res;
	}

	/**
	 * Counts appointment rows; -1 on error.
	 */
	public int getAppointmentsCount() {
		int res = -1;
		try {
			res = (int) getHelper().getAppointmentDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "getAppointmentsCount", e);
		}
		return res;
	}

	/**
	 * Same count as getWsQueueSize, including -1 on error.
	 */
	public int getWsQueueItemsCount() {
		int res = -1;
		try {
			res = (int) getHelper().getWsQueueDao().countOf();
		} catch (SQLException e) {
			Mlog.e(tag, "getWsQueueItemsCount", e);
		}
		return res;
	}

}
