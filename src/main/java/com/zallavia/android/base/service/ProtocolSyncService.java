/*
 * Checks on the IntentService worker thread whether the current user has protocol actions waiting,
 * and posts the result as a ProtocolSyncEvent on the event bus. For rheumatology users with a
 * protocol whose treatment starts today, the service builds a local activate action and makes no
 * network call. In every other case it sends a blocking protocol sync request and turns each
 * returned protocol's status into a new, update or delete action. The finally block posts the
 * event on every path, including early returns and exceptions, and sets a preference flag when
 * actions were found.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.client.net.response.ProtocolSyncResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ProtocolSyncEvent;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.NotificationHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.zallavia.jsonobjects.ProtocolUserActon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProtocolSyncService extends IntentService {
    
    public static final String tag="protocol.syncservice";

    public static final String RHEUMA_CUSTOM_START_DATE = "RHEUMA_CUSTOM_START_DATE";


    public ProtocolSyncService() {
        super("ProtocolSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ProtocolSyncEvent event = new ProtocolSyncEvent();
        event.actions = new ArrayList<>();
        
        try {

            Mlog.i(tag, "ProtocolSyncService: start");

            
            MyApplication runningApplication = (MyApplication) getApplication();
            User myUser = runningApplication.getDefaultUser();



            // No user, a guest user and users on the base platform get no sync, but the finally
            // block still posts an event with success false and no actions.
            if (myUser == null || AuthHelper.isGuestUser(myUser) || myUser.getPlatformId() == User.PLATFORM_ZALLAVIA) {
                Mlog.v(tag, "ProtocolSyncService: my user is null or guest or not in platform");
                return;
            }

            if (User.PLATFORM_RHEUMATOLOGY == myUser.getPlatformId()) {
                Date currentDate = new Date();

                // Only the first protocol that starts on this date is used, even when several do.
                // The protocol placed in the action is loaded again by its server id.
                List<Protocol> protocolsToStart = DatabaseManager.getInstance().getProtocolsWithTreamentStartForDate(currentDate);
                if (!protocolsToStart.isEmpty()) {
                    Protocol tempProtocol = protocolsToStart.get(0);
                    Mlog.d(tag,"Time to start treatment for protocol "+ tempProtocol.getServerId()+" on date "+currentDate.toString());

                    Protocol protocol = DatabaseManager.getInstance().getProtocolByServerId(tempProtocol.getServerId());

                    ProtocolUserActon action = new ProtocolUserActon();
                    action.setActionType(ProtocolUserActon.TYPE.RHEUMATOLOGY_ACTIVATE);
                    action.setProtocol(protocol);

                    event.actions.add(action);
                    event.success = true;

                    // The caller turns on the user notification with this extra; without it, only
                    // the event is posted.
                    boolean showTextNtf = intent.getBooleanExtra("showStartTreatmentNotification", false);
                    if (showTextNtf)
                        showStartTreatmentNtf();

                    // Returning here skips the server sync for this run.
                    return;
                }
            }

            // runBlocking sends the request on this worker thread. The cast expects a
            // ProtocolSyncResponse, and a failing cast or a request error goes to the catch block.
            ProtocolSyncResponse response = (ProtocolSyncResponse) WebServiceHelper.createProtocolSyncRequest(this)
                    .runBlocking(this).getResponseDetails();

            if (response.getResultCode() == Response.RESULTCODE_ERROR) {
                Mlog.w(tag, "ProtocolSyncService: error = " + response.getResultMessage());
                return;
            }


            if (response.protocols != null && !response.protocols.isEmpty()) {

                for (Protocol protocol : response.protocols) {
                    Mlog.d(tag,"protocol: "+protocol.getServerId() + " " + protocol.getStatus());

                    // A status not listed below adds no action.
                    ProtocolUserActon action = new ProtocolUserActon();

                    if ("PENDING_USER_APPROVAL_ADD".equals(protocol.getStatus())) {
                        action.setActionType(ProtocolUserActon.TYPE.NEW);
                        action.setProtocol(protocol);

                    } else if ("PENDING_USER_APPROVAL_UPDATE".equals(protocol.getStatus())) {
                        action.setActionType(ProtocolUserActon.TYPE.UPDATE);
                        action.setProtocol(protocol);
                    }
                    else if ("ACTIVE_MARKED_FOR_DELETION".equals(protocol.getStatus())) {
                        action.setActionType(ProtocolUserActon.TYPE.DELETE);
                        action.setProtocol(protocol);
                    }
                    else {
                        continue;
                    }


                    event.actions.add(action);

                }
                // success is true only when at least one protocol had one of the three statuses.
                // For example, one ADD protocol and one protocol with any other status give one
                // action and success true.
                event.success = !event.actions.isEmpty();

            } else {
                Mlog.v(tag, "ProtocolSyncService: nothing found");
            }
        } catch (Exception ex) {
            Mlog.e(tag, "onHandleIntent()", ex);
            // This return still runs the finally block, so an event is posted with whatever
            // actions were collected before the exception.
            return;
        } finally {
            // The stored flag outlives this run; this method only sets it and never clears it.
            if (event.success && !event.actions.isEmpty()) {
                //actions to user is required
                Config.saveBooleanPref("PREF_KEY_SHOW_PROTOCOL_ACTION", true, this);
            }
            postBusEvent(event);
        }
    }

    private void showStartTreatmentNtf() {
        String title = getString(R.string.ntf_starttreatment_title);
        String msg = getString(R.string.ntf_starttreatment_message);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 4 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same
        // intent and code and replaces its extras. SINGLE_TOP with CLEAR_TOP brings an existing
        // MainActivity to the front instead of stacking a new one.
        PendingIntent intent = PendingIntent.getActivity(this, 4, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.showNotification(msg,
                title,
                3,
                R.drawable.ic_stat_icon_status_bar2,
                Settings.System.DEFAULT_NOTIFICATION_URI.toString(), this, intent);
    }

    private void postBusEvent(Object event) {
        // The service registers itself only for the length of the post and unregisters right after
        // it.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(event);
        BusProvider.getInstance().unregister(this);
    }
}
