package com.zallavia.android.base.dataobjects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * An appointment that comes with a protocol from the server. The table was named "appointment"
 * until schema version 32. Gson binds it by field name; the protocol and user are set locally
 * before it is stored.
 */
@DatabaseTable(tableName = "api_appointment")
public class ApiAppointment implements Serializable {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private int serverId;

	@DatabaseField
	private String title;

	@DatabaseField
	private String notes;

	@DatabaseField
	private Date appointmentDate;

	@DatabaseField(foreign = true)
	private Protocol protocol;

	@DatabaseField(foreign = true)
	private User user;

	public int getServerId() {
		return serverId;
	}

	public String getTitle() {
		return title;
	}

	public String getNotes() {
		return notes;
	}

	public Date getDate() {
		return appointmentDate;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
