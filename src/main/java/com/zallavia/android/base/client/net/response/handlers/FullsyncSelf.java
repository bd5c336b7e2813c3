/*
 * Applies a full-sync response for the signed-in user's own data. It covers users of every
 * relation type, the doctors and appointments under "zallaviaDoctors" and "zallaviaAppointments",
 * API doctors, protocols with their appointments, schedule groups, vitals, and the feed, tag and
 * data-status preferences. handleResponse runs these steps in a fixed order against the shared
 * DatabaseManager and Config, and posts bus events for the user view, the feed and the pill box.
 * API doctors are saved before protocols because each new protocol looks its doctor up by server
 * id.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.ApiAppointment;
import com.zallavia.android.base.dataobjects.ApiDoctor;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.RefreshPillboxEvent;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullsyncSelf extends DefaultResponseHandler {

	/** Reads the protocols' "yyyy-MM-dd'T'HH:mm:ss'Z'" dates as UTC, which the 'Z' says they are. */
	static final JsonDeserializer<Date> UTC_DATES = new JsonDeserializer<Date>() {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext ctx) throws JsonParseException {
			// A new SimpleDateFormat is built per call because that class is not thread-safe and
			// this deserializer is a shared static. Example: a value ending in T08:00:00Z reads as
			// 08:00 UTC whatever the device zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(json.getAsString());
			} catch (ParseException e) {
				// Rethrown as Gson's exception type; addProtocolsFromJson catches it and skips
				// that protocol.
				throw new JsonParseException(e);
			}
		}
	};

	public static final String tag = "queueService.FullsyncSelf";

	/**
	 * Both are 60 * 1000 = 60000, the same values FullsyncNotSelf returns as literals.
	 */
	public static final int CONNECTION_TO = 60 * 1000;
	public static final int READ_TO = 60 * 1000;
	
	
	@Override
	public long getConnectionTimeout() {
		return CONNECTION_TO;
	}

	@Override
	public long getSoReadTimeout() {
		return READ_TO;
	}

	@Override
	public WebServiceHelper.REQUEST_RESULT handleResponse(
			final WebServiceQueueItem item, final String result,
			final Context context) {
		Mlog.v(tag, this.getClass().getSimpleName()+".handleResponse()");
		// Left as FAILED_INCREMENT_COUNTER unless the whole isOk branch finishes.
		WebServiceHelper.REQUEST_RESULT thisResult = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;

		MyApplication myapp = (MyApplication)context.getApplicationContext();
		
		Response response = null;
		// Registered only for this call; finally unregisters it on every path.
		BusProvider.getInstance().register(this);
		try {
			Mlog.v("queueService", item.getRequestType() + " response: "
					+ result);
			
			myapp.setSessionSyncProgressRunning(true);

			response = Response.fromJson(result);
			if(response.isOk()){
				JSONObject json = new JSONObject(result);

				JSONArray internalTemp = json.optJSONArray("internalUsersList");
				JsonHelper.addInternalUsersFromJson(context, internalTemp);
				
				JSONArray internalNotmineTemp = json
						.optJSONArray("internalNotmineUsersList");
				JsonHelper.addInternalNotmineFromJson(context,
						internalNotmineTemp);

				JSONArray medFriendTemp = json.optJSONArray("medFriendsList");
				JsonHelper.addMedFriendsFromJson(context, medFriendTemp);
				
				// add pending users from server
				JSONArray pendingUsers = json.optJSONArray("pendingInvitesList");
				JsonHelper.addPendingUsersFromJson(context, pendingUsers);
				
				//update user view!
				BusProvider.getInstance().post(new UserUpdatedEvent(true));
								
				// Parsing zallavia appointments and meddoctors
				JSONArray zallaViaDoctorsJson = json.optJSONArray("zallaviaDoctors");
				JsonHelper.addmediSafeDoctorsFromJson(zallaViaDoctorsJson);
				
				JSONArray zallaViaAppointmentsJson = json.optJSONArray("zallaviaAppointments");
				List<Appointment> zallaViaAppointments = JsonHelper.addmediSafeAppointmentsFromJson(zallaViaAppointmentsJson, context);
				// Only appointments not yet stored under their id are saved, and alarms are set
				// for those alone.
				saveAppointmentsAndSetAlarms(zallaViaAppointments, context);
	
				// API doctors parsing:
				JSONArray apiDoctorsJson = json.optJSONArray("doctors");
				// Must run before addProtocolsFromJson, which links each new protocol to a doctor
				// found by server id among these rows.
				addApiDoctorsFromJson(apiDoctorsJson);
				
				JSONArray protocolsJson = json.optJSONArray("protocols");
				addProtocolsFromJson(protocolsJson, context);
				
				// Parsing groups and meds
				JSONArray groups = json.optJSONArray("allGroupsList");
				List<?> groupItems = JsonHelper.addGroupsFromJsonAndSave(groups, context);
				
				//if medications added, identify the 'med saved once' super property
				if(!groupItems.isEmpty()) {
					Config.saveMedSavedOncePref(true, context);
					AloomaWrapper alooma = new AloomaWrapper();
					alooma.addSuperPropertyOnce("med saved once", true);
					alooma.registerSuperPropertiesOnce();
				}
				
				//Adding vitals history
				List<VitalsItem> parseVitalsList = JsonHelper.parseVitalsList(json.optJSONArray("vitals"), context);
				DatabaseManager.getInstance().addVitalsItems(parseVitalsList);
				
				// Same feed logic as FullsyncNotSelf: a reload is posted only on a false-to-true
				// change, and a missing key stores false.
				boolean wasFeedUser = Config.loadBooleanPref("is_feed_user", context);
				boolean isCurrentlyFeedUser = json.optBoolean("isFeedUser", false);
				
				Config.saveBooleanPref("is_feed_user", isCurrentlyFeedUser, context);
				
				Mlog.v(tag, "is feed user = " + isCurrentlyFeedUser);
				
				if (!wasFeedUser && isCurrentlyFeedUser) {
					BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.ALL));
				}
				
				FullsyncNotSelf.saveUserTags(json, context);
				
				// Shared with FullsyncNotSelf; a missing "weldeNorDataStatus" fails this sync too.
				FullsyncNotSelf.handleWeldeNorDataStatus(json, BusProvider.getInstance(), context);

				//refresh the pill box
				BusProvider.getInstance().post(new RefreshPillboxEvent());
				
	    		thisResult = WebServiceHelper.REQUEST_RESULT.SUCCESS;
			}
		} catch (Exception e) {
			Mlog.e(tag, item.getRequestType() + " handleResponse error", e);
			if (response != null) {
				response.setResultCode(Response.RESULTCODE_ERROR);
			}
		} finally {
			myapp.setSessionSyncProgressRunning(false);
			
			BusProvider.getInstance().unregister(this);
		}
		
		thisResult.setResponseDetails(response);
		Mlog.v(tag, this.getClass().getSimpleName()+".handleResponse() done: "+thisResult);
		return returnResultCheckAuthError(result, thisResult);
	}

	private void saveAppointmentsAndSetAlarms(
			List<Appointment> zallaViaAppointments, Context context) {
		// Existing appointments are skipped, not updated. Example: an unknown appointment set for
		// tomorrow is saved and gets an alarm, one from yesterday is saved without an alarm, and a
		// known id is left untouched.
		for(Appointment appointment : zallaViaAppointments){
			Appointment localAppointment = DatabaseManager.getInstance().getAppointmentById(appointment.getId());
			if(localAppointment == null){
				Mlog.v(tag, "save new ZallaVia appointment: "+appointment.getId());
	        	DatabaseManager.getInstance().addAppointment(appointment, context);
	        	if (appointment.getDate().after(Calendar.getInstance())){
	        		AlarmService.setAppointmentAlarmRequest(appointment, context);
	        	}
			}
		}
	}


	/**
	 * Each element is parsed on its own, so a bad element is logged and skipped while the rest
	 * still load, and a null array does nothing. Doctors already stored under their server id are
	 * not updated.
	 */
	private void addApiDoctorsFromJson(JSONArray apiDoctorsJson) {
		Mlog.d(tag, "addDoctorsFromJson()");
		
		if (null != apiDoctorsJson) {
			Gson gson = new Gson();
			int size = apiDoctorsJson.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject doctorJson = apiDoctorsJson.getJSONObject(i);
					ApiDoctor doctor = gson.fromJson(doctorJson.toString(), ApiDoctor.class);
		        	//if doctor not on client
					if(DatabaseManager.getInstance().getApiDoctorByServerId(doctor.getServerId()) == null){
						Mlog.v(tag, "save new doctor: "+doctor.getServerId());
						DatabaseManager.getInstance().addApiDoctor(doctor);
					}
				} catch (Exception e) {
					Mlog.e(tag, "addDoctorsFromJson()", e);
				}
			}
		}
	}	
	/**
	 * Saves only protocols new to the client whose status is APPROVED_BY_USER or
	 * ACTIVE_MARKED_FOR_DELETION; any others, and ones already stored, are skipped without change.
	 */
	private static void addProtocolsFromJson(JSONArray protocolsJson, Context context) {
		Mlog.d(tag, "addProtocolsFromJson()");
		
		if (null != protocolsJson) {
			GsonBuilder gb = new GsonBuilder();
			gb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Date fields in protocol JSON go through UTC_DATES, so a malformed date throws and
			// that protocol is skipped.
			gb.registerTypeAdapter(Date.class, UTC_DATES);
			Gson gson = gb.create(); 
			int size = protocolsJson.length();
			for (int i = 0; i < size; i++) {				
				try {
					JSONObject protocolJson = protocolsJson.getJSONObject(i);
					Protocol protocol = gson.fromJson(protocolJson.toString(), Protocol.class);
		        	//if protocol not on client
					if(DatabaseManager.getInstance().getProtocolByServerId(protocol.getServerId()) == null){
						// add only protocols approved by the user or marked for deletion
						if ("APPROVED_BY_USER".equals(protocol.getStatus()) || "ACTIVE_MARKED_FOR_DELETION".equals(protocol.getStatus())) {
							Mlog.v(tag, "save new protocol: "+protocol.getServerId());
							// New protocols and their appointments are all assigned to the
							// application's default user, and each protocol is marked active.
							User user = ((MyApplication)context.getApplicationContext()).getDefaultUser();
							// getInt throws when "doctorId" is missing, which skips the protocol
							// before anything is saved; a doctor not stored locally yields null.
							ApiDoctor doctor = DatabaseManager.getInstance().getApiDoctorByServerId(protocolJson.getInt("doctorId"));
							protocol.setDoctor(doctor);
							protocol.setUser(user);
							protocol.setActive(true);
							DatabaseManager.getInstance().addProtocol(protocol);
							// Appointments are saved after the protocol so each can reference it.
							// A failure partway through leaves the protocol and the earlier
							// appointments saved.
							if(protocol.getAppointments() != null){
								for(ApiAppointment appointment : protocol.getAppointments()){
									Mlog.v(tag, "save new appointment: "+appointment.getServerId()+" "+appointment.getDate());
									appointment.setProtocol(protocol);
									appointment.setUser(user);
									DatabaseManager.getInstance().addApiAppointment(appointment);
								}
							}
						}
					}
				} catch (Exception e) {
					Mlog.e(tag, "addProtocolsFromJson()", e);
				}
			}
		}
	}	
}
