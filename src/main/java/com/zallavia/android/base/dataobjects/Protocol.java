/*
 * Holds one treatment protocol that is both stored with ORMLite and filled from JSON by Gson. Its
 * dates exist twice: as Date fields that are stored, and as Long seconds-since-epoch fields that
 * are only read from or written to JSON. Each date getter turns the seconds into a Date on first
 * use and caches it. Each date setter writes both forms. The doctor and user links are stored as
 * foreign keys.
 */
package com.zallavia.android.base.dataobjects;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Stored in table protocol. The Long seconds fields have no DatabaseField, so only the Date fields
 * reach the database. After a reload, the seconds fields stay null until a setter runs.
 */
@DatabaseTable(tableName = "protocol")
public class Protocol implements Serializable {

	public static final String STATUS_PENDING_ADD = "PENDING_USER_APPROVAL_ADD";
	public static final String STATUS_PENDING_UPDATE = "PENDING_USER_APPROVAL_UPDATE";
	public static final String STATUS_PENDING_DELETE = "ACTIVE_MARKED_FOR_DELETION";
	public static final String STATUS_APPROVED = "APPROVED_BY_USER";
	
	/**
	 * These are the column names of the two treatment start Date fields at the end of the class.
	 * Queries can use these constants instead of the literal names.
	 */
	public final static String COL_TREATMENT_START_DATE_ORIGINAL = "treatmentStartDateOriginal";
	public final static String COL_TREATMENT_START_DATE_ACTUAL = "treatmentStartDateActual";
    
	/**
	 * The local row id, which the database generates. It is separate from serverId, which holds
	 * the server's code.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Seconds since the epoch, taken from JSON. getTreatmentStartDateOriginal turns this into a
	 * Date only when the Date field is still null.
	 */
	@SerializedName("treatment_start_date_original")
	private Long treatmentStartDateOriginalLinux;

	@SerializedName("treatment_start_date_actual")
	private Long treatmentStartDateActualLinux;

	/**
	 * Server ID (The field that mirrors the ID from the server side)
	 */
	@DatabaseField
	@SerializedName("code")
	private int serverId;

	@DatabaseField
	@SerializedName("status")
	private String status;

	@DatabaseField
	@SerializedName("updatedProtocolId")
	private int updatedProtocolId;
	

	/**
	 * Gson reads this field from JSON. ORMLite stores it as a foreign key, so only the doctor's id
	 * is written to this row.
	 */
	@SerializedName("doctor")
	@DatabaseField(foreign = true)
	private ApiDoctor doctor;
	
	@DatabaseField
	private boolean isActive;
	
	@DatabaseField
	private Date startDateOriginal;

	@SerializedName("start_date_original")
	private Long startDateOriginalUnix;
	
	@DatabaseField
	private Date startDateActual;
	@SerializedName("start_date_actual")
	private Long startDateActualUnix;

	@DatabaseField(foreign = true)
	private User user;

	@SerializedName("groups_internal")
	private List<ScheduleGroup> groups;

	@SerializedName("appointments")
	private List<ApiAppointment> appointments;
	
	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public ApiDoctor getDoctor() {
		return doctor;
	}

	public void setDoctor(ApiDoctor doctor) {
		this.doctor = doctor;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	/**
	 * Keeps the seconds mirror in step with the Date. Long division drops the milliseconds: for
	 * example, 1500000000999 ms becomes 1500000000 s. A null Date clears both fields.
	 */
	public void setStartDateOriginal(Date startDateOriginal) {
		this.startDateOriginal = startDateOriginal;
		if (startDateOriginal != null) {
			this.startDateOriginalUnix = this.startDateOriginal.getTime() / 1000;
		} else {
			this.startDateOriginalUnix = null;
		}
	}

	public Date getStartDateOriginal() {
		// The Date is built only while it is null, so the first call after JSON parsing caches it.
		// Once a Date exists, later changes to the seconds field are ignored. The Long is unboxed,
		// so the multiplication by 1000 is done in long arithmetic.
		if(startDateOriginal == null && startDateOriginalUnix!=null)
			startDateOriginal = new Date(startDateOriginalUnix*1000);
		return startDateOriginal;
	}

	public Date getStartDateActual() {
		// Works the same way as getStartDateOriginal, using the actual-date pair.
		if(startDateActual == null && startDateActualUnix!=null)
			startDateActual = new Date(startDateActualUnix*1000);
		return startDateActual;
	}

	public void setStartDateActual(Date startDateActual) {
		this.startDateActual = startDateActual;
		if(this.startDateActual != null){
			this.startDateActualUnix = this.startDateActual.getTime()/1000;
		}
		else{
			this.startDateActualUnix = null;
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getUpdatedProtocolId() {
		return updatedProtocolId;
	}

	public void setUpdatedProtocolId(int updatedProtocolId) {
		this.updatedProtocolId = updatedProtocolId;
	}

	public List<ScheduleGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<ScheduleGroup> groups) {
		this.groups = groups;
	}

	public List<ApiAppointment> getAppointments() {
		return appointments;
	}

	public void setAppointments(List<ApiAppointment> apointments) {
		this.appointments = apointments;
	}

	public int getId() {
		return id;
	}
	/**
	 * Works the same way as getStartDateOriginal, using the treatment-original pair. A Date loaded
	 * from the database takes precedence over the seconds value.
	 */
	public Date getTreatmentStartDateOriginal() {
		if(treatmentStartDateOriginal == null && treatmentStartDateOriginalLinux!=null)
			treatmentStartDateOriginal = new Date(treatmentStartDateOriginalLinux*1000);
		return treatmentStartDateOriginal;
	}

	public void setTreatmentStartDateOriginal(Date treatmentStartDateOriginal) {
		this.treatmentStartDateOriginal = treatmentStartDateOriginal;
		if(this.treatmentStartDateOriginal != null){
			this.treatmentStartDateOriginalLinux = this.treatmentStartDateOriginal.getTime()/1000;
		}
		else{
			this.treatmentStartDateOriginalLinux = null;
		}
	}

	public Date getTreatmentStartDateActual() {
		if(treatmentStartDateActual == null && treatmentStartDateActualLinux!=null)
			treatmentStartDateActual = new Date(treatmentStartDateActualLinux*1000);
		return treatmentStartDateActual;
	}

	public void setTreatmentStartDateActual(Date treatmentStartDateActual) {
		this.treatmentStartDateActual = treatmentStartDateActual;
		if(this.treatmentStartDateActual!=null){
			this.treatmentStartDateActualLinux = this.treatmentStartDateActual.getTime()/1000;
		}
		else{
			this.treatmentStartDateActualLinux = null;
		}
	}
	/**
	 * These are the stored columns for the treatment dates, placed after the methods. The COL_
	 * constants name them explicitly.
	 */
	@DatabaseField(columnName = COL_TREATMENT_START_DATE_ORIGINAL)
	private Date treatmentStartDateOriginal;
	@DatabaseField(columnName = COL_TREATMENT_START_DATE_ACTUAL)
	private Date treatmentStartDateActual;
}
