package com.zallavia.android.base.dataobjects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A doctor sent by the server with the protocols (treatment plans). Gson binds it by field name;
 * serverId is the id the server gives it, and protocols name it by that id ("doctorId").
 */
@DatabaseTable(tableName = "doctor")
public class ApiDoctor implements Serializable {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private int serverId;

	@DatabaseField
	private String name;

	public int getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}
}
