/*
 * Lists web requests, each bound to a server kind, a path, the response handler class for its
 * reply and a JSON post flag. The full URL is built once, when the enum is first loaded, by
 * putting WebServiceHelper.getServerUrl for the server kind in front of the path; getHostAndPath
 * returns that fixed string. getRequestHandler creates a new handler object from the stored class
 * on each call, so requests share no handler state.
 */
package com.zallavia.android.base.client.enums;

import com.zallavia.android.base.client.net.response.WebServiceRequestHandler;
import com.zallavia.android.base.client.net.response.handlers.AddMedfriendHandler;
import com.zallavia.android.base.client.net.response.handlers.AutoCompleteHandler;
import com.zallavia.android.base.client.net.response.handlers.CheckMissingItems;
import com.zallavia.android.base.client.net.response.handlers.ConnectToUserResponseHandler;
import com.zallavia.android.base.client.net.response.handlers.DefaultResponseHandler;
import com.zallavia.android.base.client.net.response.handlers.FullsyncNotSelf;
import com.zallavia.android.base.client.net.response.handlers.FullsyncSelf;
import com.zallavia.android.base.client.net.response.handlers.GetExternalGroup;
import com.zallavia.android.base.client.net.response.handlers.GetFeedHandler;
import com.zallavia.android.base.client.net.response.handlers.GetMedicine;
import com.zallavia.android.base.client.net.response.handlers.GetTokenHandler;
import com.zallavia.android.base.client.net.response.handlers.GoodRxHandler;
import com.zallavia.android.base.client.net.response.handlers.WeldeNorAuthHandler;
import com.zallavia.android.base.client.net.response.handlers.IgnoreAllResponseHandler;
import com.zallavia.android.base.client.net.response.handlers.LoginUser;
import com.zallavia.android.base.client.net.response.handlers.PdfReportHandler;
import com.zallavia.android.base.client.net.response.handlers.ProtocolSync;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.client.net.response.handlers.SendNewGroup;
import com.zallavia.android.base.client.net.response.handlers.SendUpdateGroup;
import com.zallavia.android.base.client.net.response.handlers.SendUpdateItem;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.SERVER;

public enum WebRequestType {
    //##########################################
    //			GROUPS
    //##########################################

    GET_MEDICINE_BY_BARCODE(SERVER.SYNC, "/services/v2/MedicineByBarcode?", GetMedicine.class),
    /**
     * Several constants share a path and differ only in server kind, handler class or flag, so
     * callers choose the constant, not the URL. The constant alone decides which handler class
     * reads the reply.
     */
    SETNEWGROUP(SERVER.GROUP_ASYNC, "/services/v2/NewScheduleGroupAndMed?", SendNewGroup.class),
    UPDATEGROUP(SERVER.GROUP_ASYNC, "/services/v2/UpdateScheduleGroup/v3?", SendUpdateGroup.class),
    UPDATEITEM(SERVER.ASYNC, "/services/v2/UpdateScheduleItem?", SendUpdateItem.class),
    SYNCAPPROVE(SERVER.GROUP_ASYNC, "/services/GroupSyncApproval?", DefaultResponseHandler.class),
    SETUSERTOKEN(SERVER.ASYNC,"/services/v2/UserToken?", DefaultResponseHandler.class),
    FULLSYNC(SERVER.GROUP_ASYNC, "/services/v2/fullsync/v3?", FullsyncSelf.class),
    FULLSYNCNOTSELF(SERVER.GROUP_ASYNC, "/services/v2/fullsyncNS/v3?", FullsyncNotSelf.class),
    SETONDEMANDITEM(SERVER.GROUP_ASYNC, "/services/v2/NewGroupItem?", DefaultResponseHandler.class),
    SENDSURVEY(SERVER.ASYNC, "/services/v2/sendSurvey?", DefaultResponseHandler.class),
    SENDDIAGNOSTICS(SERVER.ASYNC, "/services/v2/GetUserDB", DefaultResponseHandler.class),
    /**
     * Paths without a trailing '?' are used as given. The constants whose names end in JSON in
     * this group still have the JSON post flag false, because they use the three-argument
     * constructor.
     */
    BULKUPDATE(SERVER.GROUP_ASYNC, "/services/v2/BulkUpdateItemsNew", DefaultResponseHandler.class),
    SEND_NEW_GROUP_ITEMS_JSON(SERVER.GROUP_ASYNC, "/services/v2/NewScheduleGroupJson", DefaultResponseHandler.class),
    SEND_NEW_GROUP_MED_ITEMS_JSON(SERVER.GROUP_ASYNC, "/services/v2/NewScheduleGroupAndMedJson", DefaultResponseHandler.class),
    ADD_ITEMS_JSON(SERVER.GROUP_ASYNC, "/services/v2/AddGroupItems", DefaultResponseHandler.class),
    ADD_MISSING_ITEMS_JSON(SERVER.GROUP_ASYNC, "/services/v2/AddMissingGroupItems", DefaultResponseHandler.class),
    MISSING_ITEMS_SYNC_SELF(SERVER.GROUP_ASYNC, "/services/v2/UserFullSyncSelf?", CheckMissingItems.class),
    SYNC_MULTIPLE_GROUPS_TO_MEDFRIEND(SERVER.GROUP_ASYNC, "/services/v2/SyncMultipleGroupsUser?", DefaultResponseHandler.class),
    UNSYNC_MULTIPLE_GROUPS_TO_MEDFRIEND(SERVER.GROUP_ASYNC, "/services/v2/UnsyncMultipleGroupsUser?", DefaultResponseHandler.class),
    GET_EXTERNAL_GROUP(SERVER.GROUP_ASYNC, "/services/v2/UserGroupSync?", GetExternalGroup.class),

    //##########################################
    //			USER
    //##########################################
    UPDATE_APP_VERSION(SERVER.SYNC, "/services/v2/updateUser/v2?", UserResponseHandler.class),
    /**
     * REGISTER_USER and REGIESTER_GUEST use the same NewUser path and differ only in handler
     * class: UserResponseHandler versus RegisterGuest.
     */
    REGISTER_USER(SERVER.SYNC,"/services/v2/NewUser/v2?", UserResponseHandler.class),
    CONVERT_GUEST_USER(SERVER.SYNC, "/services/v2/updateUser/v2?", UserResponseHandler.class), //the same as UPDATE_MY_USER
    REGIESTER_GUEST(SERVER.SYNC, "/services/v2/NewUser/v2?", RegisterGuest.class),
    LOGIN(SERVER.SYNC, "/services/v2/login/v2?", LoginUser.class),
    /**
     * Four constants use the updateUser/v2 path with UserResponseHandler: UPDATE_APP_VERSION,
     * CONVERT_GUEST_USER, UPDATE_INTERNAL_USER and UPDATE_MY_USER.
     */
    UPDATE_INTERNAL_USER(SERVER.SYNC, "/services/v2/updateUser/v2?", UserResponseHandler.class),
    UPDATE_MY_USER(SERVER.SYNC, "/services/v2/updateUser/v2?", UserResponseHandler.class),
    RESET_PASSWORD_REQUEST(SERVER.SYNC, "/services/v2/ResetPasswordId?", DefaultResponseHandler.class),
    SEND_NEW_PASSWORD(SERVER.SYNC, "/services/v2/ResetPassword?", DefaultResponseHandler.class),


    //##########################################
    //		MEDFRIENDS & FAMILY
    //##########################################

    INVITE_MEDFRIEND(SERVER.SYNC, "/services/v2/inviteUser/v2?", AddMedfriendHandler.class),
    /**
     * Uses the inviteUser path without the /v2 suffix that INVITE_MEDFRIEND has, and a different
     * handler class.
     */
    ADD_INTERNAL_USER(SERVER.SYNC, "/services/v2/inviteUser?", UserResponseHandler.class),
    CONNECT_TO_USER(SERVER.SYNC, "/services/v2/connectToUser?", ConnectToUserResponseHandler.class),
    DELETE_INTERNAL_USER(SERVER.SYNC, "/services/v2/deleteUser?", DefaultResponseHandler.class),
    DELETEMEDFRIEND(SERVER.SYNC,"/services/v2/deleteMedFriend?", DefaultResponseHandler.class),
    DELETE_PENDING_MEDFRIEND(SERVER.SYNC,"/services/v2/deletePendingMedFriend?", DefaultResponseHandler.class),

    //##########################################
    //		PROTOCOL PLATFORM
    //##########################################

    PROTOCOL_SYNC(SERVER.GROUP_ASYNC,"/services/v2/protocol/sync?", ProtocolSync.class),
    PROTOCOL_JOIN_PLATFORM(SERVER.GROUP_ASYNC, "/services/v2/protocol/joinPlatform?", DefaultResponseHandler.class),
    PROTOCOL_ACTION(SERVER.GROUP_ASYNC, "/services/v2/protocol/action?", DefaultResponseHandler.class),
    PROTOCOL_ACTION_START_TREATMENT(SERVER.GROUP_ASYNC, "/services/v2/protocol/action/starttreatment?", DefaultResponseHandler.class),


    //##########################################
    //		FEED
    //##########################################
    FEED_GETDATA(SERVER.FEED,"/api/get/feed?", GetFeedHandler.class),
    /**
     * Goes to the ASYNC server rather than FEED, with IgnoreAllResponseHandler as its handler.
     */
    FEED_SEND_OPENED(SERVER.ASYNC,"/feed/v2/api/enter?", IgnoreAllResponseHandler.class),
    FEED_REQUEST_JOIN(SERVER.SYNC,"/services/v2/feed/request?", DefaultResponseHandler.class),
    /**
     * With an empty path, the stored URL is just the prefix for the EXTERNAL server.
     */
    FEED_SEND_ACTION(SERVER.EXTERNAL,"", IgnoreAllResponseHandler.class),

    //##########################################
    //		VITALS
    //##########################################

    VITALS_ADD_ACTION(SERVER.ASYNC,"/services/v2/addVital?", DefaultResponseHandler.class),
    VITALS_DELETE_ACTION(SERVER.ASYNC,"/services/v2/deleteVital?", DefaultResponseHandler.class),

    //##########################################
    //		DOCTORS
    //##########################################

    ADD_DOCTOR(SERVER.GROUP_ASYNC, "/services/v2/doctor/add/v2?", DefaultResponseHandler.class),
    UPDATE_DOCTOR(SERVER.GROUP_ASYNC, "/services/v2/doctor/update/v2?", DefaultResponseHandler.class),
    DELETE_DOCTOR(SERVER.GROUP_ASYNC, "/services/v2/doctor/delete/v1?", DefaultResponseHandler.class),

    //##########################################
    //		APPOINTMENT
    //##########################################

    ADD_APPOINTMENT(SERVER.GROUP_ASYNC, "/services/v2/appointment/add/v1?", DefaultResponseHandler.class, true),
    /**
     * Of the appointment constants, add and update set the JSON post flag and delete does not.
     */
    UPDATE_APPOINTMENT(SERVER.GROUP_ASYNC, "/services/v2/appointment/update/v1?", DefaultResponseHandler.class, true),
    DELETE_APPOINTMENT(SERVER.GROUP_ASYNC, "/services/v2/appointment/delete/v1?", DefaultResponseHandler.class),

    //##########################################
    //            Report
    //##########################################


    GET_PDF_REPORT(SERVER.FEED, "/get/report?", PdfReportHandler.class, true),

    //##########################################
    //		EXTERNAL
    //##########################################
    GET_FAQ(SERVER.EXTERNAL, "http://www.faq-host.example/api/?type=android", DefaultResponseHandler.class),


    //##########################################
    //		SPECIAL
    //##########################################
    SEND_DEV_LOG(SERVER.SYNC, "/services/v2/userDevLog?", DefaultResponseHandler.class, true),
    SEND_VSP_SIGNUP(SERVER.SYNC, "/services/joinViralSharePromo?", DefaultResponseHandler.class, true),
    MED_AUTOCOMPLETE(SERVER.SYNC, "/services/medicine/autocomplete?", AutoCompleteHandler.class),
    GENERATE_TOKEN(SERVER.SYNC, "/services/v2/generateToken?", GetTokenHandler.class),
    /**
     * For EXTERNAL constants the path is a full URL, yet it is still appended after
     * getServerUrl(SERVER.EXTERNAL), so the stored string is that prefix followed by the URL.
     */
    GOOD_RX(SERVER.EXTERNAL, "https://api.goodrx.com/low-price?", GoodRxHandler.class),

    //##########################################
    //  		WELDENOR
    //##########################################
    WELDENOR_AUTHENTICATION(SERVER.SYNC, "/services/v2/weldenor/medical/medications?", WeldeNorAuthHandler.class)
    ;


    /**
     * Fixed when the enum loads; a server URL that changes later is not picked up by these
     * constants.
     */
    private String hostAndPath;
    /**
     * The only constants built with true are ADD_APPOINTMENT, UPDATE_APPOINTMENT, GET_PDF_REPORT,
     * SEND_DEV_LOG and SEND_VSP_SIGNUP; every other constant has false.
     */
    private boolean isJsonPostRequest = false;

    /**
     * Stored as a class rather than an instance, so each request gets its own handler from
     * getRequestHandler.
     */
    private Class<? extends WebServiceRequestHandler> requestHandlerClazz;
    /**
     * getServerUrl runs during enum initialization, so an exception thrown there makes loading of
     * the whole enum fail.
     */
    private WebRequestType(SERVER server, String path, Class<? extends WebServiceRequestHandler> resHandlerClazz, boolean jsonPostRequest) {
        requestHandlerClazz = resHandlerClazz;
        hostAndPath = WebServiceHelper.getServerUrl(server) + path;
        isJsonPostRequest = jsonPostRequest;
    }

    /**
     * The three-argument form, for requests whose JSON post flag is false.
     */
    private WebRequestType(SERVER server, String path, Class<? extends WebServiceRequestHandler> resHandlerClazz) {
        this(server, path, resHandlerClazz, false);
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor on the handler class. If
     * instantiation fails, the stack trace is printed and null is returned, and a null stored
     * class also gives null, so callers must handle null.
     */
    public WebServiceRequestHandler getRequestHandler() {
        WebServiceRequestHandler handler = null;
        try {
            handler = requestHandlerClazz != null ? requestHandlerClazz.newInstance() : null;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return handler;
    }

    public String getHostAndPath() {
        return hostAndPath;
    }

    public boolean isJsonPostRequest() {
        return isJsonPostRequest;
    }
}
