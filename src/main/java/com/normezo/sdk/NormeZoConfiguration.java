package com.normezo.sdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK configuration Holder
 *
 */
public final class NormeZoConfiguration {
    private byte[] supportEmail = null;
    private boolean useHttps = false;
    private byte[] appName = null;
    private boolean isRtl = false;
    private boolean disabledDeviceTracking = false;
    /**
     * At most one of the hard and weak listener references is non-null after
     * setOnEventResultListener; the setter always clears the other one.
     */
    private NormeZoOnEventResultListener onEventResultListenerHardReference = null;
    private WeakReference<NormeZoOnEventResultListener> onEventResultListenerWeakReference = null;
    private Map<NormeZoAdvancedListener.NormeZoEventTypes, NormeZoPageConf> uiConf;
    /**
     * Guards only the uiConf map. The other fields are read and written without locking; only
     * monitorUserFeedback is volatile.
     */
    private Object uiConfLock = new Object();
    private volatile boolean monitorUserFeedback = false;
    /**
     * Set once a non-empty support email comes from the developer. After that,
     * setRemoteSupportEmail never replaces it.
     */
    private boolean supportEmailChangedByDeveloper = false;

    private int analyticsReportToSendMask = 0;

    private boolean enablePublicLogging = false;
    NormeZoConfiguration() {
    }

    // setters and getters here

    /**
     * <p>check if normezo sdk automatically track user feedback or it is manually handled by developer</p>
     *
     * @return true - user feedback is tracked by normezo<br/>false - developer will handle tracking of user feedback
     */
    public boolean isMonitorUserFeedback() {
        return monitorUserFeedback;
    }

    void setMonitorUserFeedback(boolean v) {
        monitorUserFeedback = v;
    }

    /**
     * <p>Get application name that is used in ui</p>
     *
     * @return application name, or an empty string if none was set
     */
    public String getAppName() {
        // Returns an empty string rather than null, so callers such as ConfigValueParser.parseText
        // always receive a non-null name.
        return appName == null ? "" : new String(appName);
    }

    void setAppName(String v) {
        // Null or empty names are ignored, so a name set earlier is kept rather than cleared.
        if (!TextUtils.isEmpty(v)) {
            appName = v.getBytes();
        }
    }

    /**
     * <p>Does SDK use https or http only</p>
     *
     * @return <b>true</b> - for secure traffic<br/><b>false</b> - for simple http connection
     */
    public boolean isUseHttps() {
        return useHttps;
    }

    /**
     * <p>Set whether SDK uses https</p>
     *
     * @param v true for secure traffic, false for simple http connection
     */
    public void setUseHttps(boolean v) {
        useHttps = v;
    }

    /**
     * <p>Does support email is assigned automatically (by normezo)</p>
     *
     * @return <b>true</b> - support email is assigned automatically<br/><b>false</b> - support email is set by developer
     */
    public boolean isDefaultSupportMail() {
        // True while no email has been stored by either the developer or the remote config.
        return supportEmail == null;
    }

    /**
     * <p>get support email</p>
     *
     * @return support email - that was automatically created or by developer
     */
    public String getSupportEmail() {
        // Falls back to an address built from the app key and org name when nothing has been
        // stored.
        return supportEmail == null ? getDefaultSupportEmail() : new String(supportEmail);
    }

    public String getDefaultSupportEmail() {
        return String.format("inapp_feedback-%s-%s@feedback-sdk.example", ImageLoaderHolder.getInstance().getAppKey(),
                ImageLoaderHolder.getInstance().getOrgName());
    }

    /**
     * <p>use right to left layout</p>
     *
     * @return <b>right to left</b> layout will be used for normezo ui<br/><b>left to right</b> - otherwise
     */
    public boolean isRtl() {
        return isRtl;
    }

    /**
     * <p>set layout orientation</p>
     *
     * @param v
     */
    public void setRtl(boolean v) {
        isRtl = v;
    }

    /**
     * Set support email
     *
     * @param v
     */
    public void setSupportEmail(String v) {
        if (TextUtils.isEmpty(v)) {
            // An empty value is only logged. The previously stored email and the developer flag
            // stay unchanged.
            ErrorLogger.log("Please use valid email address for support email");
        } else {
            supportEmailChangedByDeveloper = true;
            supportEmail = v.getBytes();
        }
    }

    void setRemoteSupportEmail(String supportMail) {
        // A remote email applies only if nothing is stored yet and the developer never set one, so
        // the developer value always wins.
        if (!TextUtils.isEmpty(supportMail) && supportEmail == null && !supportEmailChangedByDeveloper) {
            supportEmail = supportMail.getBytes();
        }
    }

    public String getGooglePlayIntentUri(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * <p>Does SDK disable tracking of device</p>
     *
     * @return true - tracking of individual device is disabled<br/>false - otherwise
     */
    public boolean isDeviceTrackingDisabled() {
        return disabledDeviceTracking;
    }

    /**
     * <p>Enable or disable tracking of device</p>
     *
     * @param value
     */
    public void disableDeviceTracking(boolean value) {
        disabledDeviceTracking = value;
    }

    /**
     * <p>Get listener for tracked events</p>
     *
     * @return implementation of NormeZoOnEventResultListener or null
     */
    public NormeZoOnEventResultListener getOnEventResultListener() {
        // A weak referent that has been collected falls through to the hard reference. That
        // reference is null whenever the weak one was set, so the result is null.
        if (onEventResultListenerWeakReference != null && onEventResultListenerWeakReference.get() != null) {
            return onEventResultListenerWeakReference.get();
        } else {
            return onEventResultListenerHardReference;
        }
    }

    /**
     * <p>Assign listener for tracked events</p>
     *
     * @param v - if object is an Android Context or Application it will be referenced with Weak reference
     */
    public void setOnEventResultListener(NormeZoOnEventResultListener v) {
        if (v == null) {
            onEventResultListenerHardReference = null;
            onEventResultListenerWeakReference = null;
        } else if (v instanceof Context || v instanceof Application) {
            onEventResultListenerWeakReference = new WeakReference<NormeZoOnEventResultListener>(v);
            onEventResultListenerHardReference = null;
        } else {
            onEventResultListenerHardReference = v;
            onEventResultListenerWeakReference = null;
        }
    }

    public NormeZoPageConf getUiConfByEventType(NormeZoAdvancedListener.NormeZoEventTypes eventType) {
        // Creates the map and the entry on first request under the lock, so concurrent callers for
        // the same event type get the same instance. A null eventType is a valid HashMap key and
        // gets its own entry.
        synchronized (uiConfLock) {
            if (uiConf == null)
                uiConf = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, NormeZoPageConf>();
            if (!uiConf.containsKey(eventType)) {
                uiConf.put(eventType, new NormeZoPageConf(this));
            }

            return uiConf.get(eventType);
        }
    }

    int getAnalyticsReportToSendMask() {
        return analyticsReportToSendMask;
    }

    void setAnalyticsReportToSendMask(int val) {
        analyticsReportToSendMask = val;
    }

    public boolean isLoggingEnabled() {
        return enablePublicLogging;
    }

    public void enableLogging(boolean enabled) {
        enablePublicLogging = enabled;
    }
}
