/*
 * Represents one scheduled dose, stored in the schedule table and linked to its ScheduleGroup by
 * an indexed foreign key. The string constants name columns for queries and the values of the
 * status field. The int constants are item types, which isPlacebo and isNuvaRingItem test. The
 * fields rendered, alarmSet and timeModified have no DatabaseField, so they are lost on reload.
 * toString and toStringAll both read through group.
 */
package com.zallavia.android.base.dataobjects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "schedule")
public class ScheduleItem implements Serializable {

	/**
	 * Each constant matches a field name below. group_id matches ORMLite's default foreign column
	 * name, which is the field name followed by _id.
	 */
	public static final String ACTUAL_DATETIME_FIELDNAME = "actualDateTime";
	public static final String ORIGINAL_DATETIME_FIELDNAME = "originalDateTime";
	public static final String GROUP_FIELDNAME = "group_id";
	public static final String SERVERID_FIELDNAME = "serverId";
	public static final String NEXT_ALARM_FIELDNAME = "nextAlarm";
	public static final String STATUS_FIELDNAME = "status";
	public static final String HANDLED_FIELDNAME = "handled";

	/**
	 * String values for the indexed status column. Comparisons must use these exact lowercase
	 * strings.
	 */
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_TAKEN = "taken";
	public static final String STATUS_DISMISSED = "dismissed";
	public static final String STATUS_MISSED = "missed";
	public static final String STATUS_SNOOZE = "snooze";
	public static final String STATUS_DELETED = "deleted";

	// Item Types
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_PLACEEBO = 1;
    public static final int TYPE_NUVARING_INSERT = 2;
    public static final int TYPE_NUVARING_REMOVE = 3;
    
	/**
	 * allowGeneratedIdInsert lets an insert keep an id that was already set with setId. When id is
	 * left at 0, the database generates one.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	int id;
	@DatabaseField
	float quantity;
	public int getSnoozeCounter() {
		return snoozeCounter;
	}

	public void setSnoozeCounter(int snoozeCounter) {
		this.snoozeCounter = snoozeCounter;
	}

	@DatabaseField
	int snoozeCounter;
	/**
	 * Only the group's id is stored. Unless the group is refreshed after loading, its other fields
	 * hold default values, and toString and toStringAll print those defaults.
	 */
	@DatabaseField(foreign = true, index=true)
	ScheduleGroup group;

	@DatabaseField
	int doseType;

	@DatabaseField(index=true)
	Date originalDateTime;
	@DatabaseField
	int sequence;
	@DatabaseField
	String notes;
	@DatabaseField
	float doseValue;
	@DatabaseField
	int itemType;
	@DatabaseField
	boolean taken = false;
	@DatabaseField
	boolean handled;
	@DatabaseField(index=true)
	Date actualDateTime;
	@DatabaseField(index=true)
	String status;
	@DatabaseField
	int serverId;
	@DatabaseField
	boolean nextAlarm;

	// Screen state of a dose card, not stored.
	boolean rendered;
	boolean alarmSet;
	boolean timeModified;

	public void setRendered(boolean rendered) {
		this.rendered = rendered;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	public void setTimeModified(boolean timeModified) {
		this.timeModified = timeModified;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	
	public boolean isNextAlarm() {
		return nextAlarm;
	}

	public void setNextAlarm(boolean nextAlarm) {
		this.nextAlarm = nextAlarm;
	}

	public int getId() {
		return id;
	}

	/**
	 * The id AlarmService takes as handledAlarmId: this item's local id.
	 */
	public int getUserScheduleId() {
		return id;
	}

	/**
	 * An id set here is kept on insert because allowGeneratedIdInsert is on.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public ScheduleGroup getGroup() {
		return group;
	}

	public void setGroup(ScheduleGroup group) {
		this.group = group;
	}

	public Date getOriginalDateTime() {
		return originalDateTime;
	}

	public void setOriginalDateTime(Date dateTime) {
		originalDateTime = dateTime;
	}

	public Date getActualDateTime() {
		return actualDateTime;
	}

	public void setActualDateTime(Date dateTime) {
		actualDateTime = dateTime;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	/**
	 * True only when itemType is 1, the TYPE_PLACEEBO value.
	 */
	public boolean isPlacebo() {
		return (itemType == TYPE_PLACEEBO);
	}

	public float getDoseValue() {
		return doseValue;
	}

	public void setDoseValue(float doseValue) {
		this.doseValue = doseValue;
	}

	public int getDoseType() {
		return doseType;
	}

	public void setDoseType(int doseType) {
		this.doseType = doseType;
	}

	@Override
	public String toString() {
		// Dereferences group, originalDateTime and actualDateTime without checks, so all three
		// must be non-null. Each date is printed as epoch milliseconds followed by Date.toString.
		StringBuffer sb = new StringBuffer();
		sb.append("sync accounts:" + group.getSyncAccounts())
			.append("ID: " + id + ", Group: " + group.id + " Schduled: " + group.scheduled + " Group SID: " + group.serverId)
				.append(", orig DateTime: " + (originalDateTime.getTime()+" "+originalDateTime))
				.append(", actu DateTime: " + (actualDateTime.getTime()+" "+actualDateTime)).append(", serverId: " + serverId)
				.append(", status: " + status).append(", handled: " + handled)
				.append(", snoozecounter: " + snoozeCounter);
		return sb.toString();
	}

	public String toStringAll(){
		StringBuffer sb = new StringBuffer();

		// Any exception is swallowed and the partial text is returned. The first append runs
		// before group.user is read, so a null user leaves just the toString text. If toString
		// itself throws, the result is an empty string.
		try {
			sb.append(this.toString())
				.append(", User: " + group.user.email + " Alert: " + group.alertUser+" Dose: "+group.dose+" Type: "+group.type+" groupState: "+group.getState());
			// Stock details are appended only when the group has a Stock.
			if (group.getStock() != null)
				sb.append(", stock: " + group.getStock().toString());
		}catch(Exception e){}			
					
		return sb.toString();
		
	}
	
	/**
	 * True for item types 2 and 3, the insert and remove kinds. Every other type gives false.
	 */
	public boolean isNuvaRingItem() {
		return TYPE_NUVARING_INSERT == getItemType() || TYPE_NUVARING_REMOVE == getItemType();
	}
}
