/*
 * Central singleton that ties the SDK's pieces together. init checks the keys, the manifest
 * permissions and the SDK activity, then builds two single-thread executors, the record map and
 * the helper objects. Activities and fragments register and unregister with it during their
 * lifecycle; each gets an EventRecord keyed by ConfigValueParser.getKey and reports its events
 * through SessionTracker.track. A count of registered activities drives startTracking and
 * stopTracking. These start or end a session, schedule report sends, and poll for rules every 30
 * seconds until a download or a usable cache builds an EventDispatcher. Separate locks guard the
 * current targets, the configuration, the event storage and the rules-poll future, and
 * synchronized methods guard the dispatcher, the heartbeat future and the report-future setter.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontInvokeEventsForListener;
import com.normezo.sdk.NormeZoPageConf;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventType;

/**
 * Most entry points wrap their work in catch (Throwable) and log through ErrorLogger instead of
 * throwing to the caller. When init fails this way, initFailed records it and later calls are
 * refused.
 */
final class SdkCore {

	/**
	 * Created eagerly when the class loads and returned by getInstance; its fields stay empty
	 * until init succeeds.
	 */
	static SdkCore instance = new SdkCore();

	/**
	 * Returned by getApiKey; init rejects a null or empty value before storing it.
	 */
	private String appId;
	/**
	 * Returned by getAuthKey; init also rejects a null or empty value for it.
	 */
	private String appKey;

	/**
	 * Built by the rules-poll task from downloaded or cached rules. It is null until then and
	 * again after resetDispatcher. Outside init it is read and written only through the
	 * synchronized getDispatcher and setDispatcher.
	 */
	private EventDispatcher dispatcher;
	private SessionTracker sessionTracker;

	/**
	 * Set only after every init check passes, so a second init call is refused while a failed one
	 * may be retried.
	 */
	private boolean initialized = false;
	/**
	 * Holds the application context rather than the context passed to init, so no activity is kept
	 * reachable through this field.
	 */
	WeakReference<Context> contextRef;

	/**
	 * Runs session bookkeeping and the delayed heartbeat. With one thread, the tasks queued on it
	 * run in the order they were submitted.
	 */
	ScheduledThreadPoolExecutor executor;
	/**
	 * Runs the report-send tasks and the repeating rules poll, one at a time on its single thread.
	 */
	ScheduledThreadPoolExecutor scheduler;

	/**
	 * True from the first activity registration until stopTracking. It is volatile, so
	 * isRegistered sees the latest write without locking.
	 */
	private volatile boolean registered;
	
	/**
	 * Records for registered activities and fragments, keyed by ConfigValueParser.getKey.
	 * registerActivity returns early when its key is already present, so a duplicate activity
	 * registration is ignored.
	 */
	private Map<String, EventRecord> activityRecords;

	/**
	 * The most recently registered activity, handed to a new EventDispatcher. unregisterActivity
	 * clears it only if the unregistered holder equals it. Guarded by targetLock.
	 */
	private WeakKeyHolder<Activity> activityTarget;
	/**
	 * The most recently registered fragment, with the same clearing rule as activityTarget; also
	 * guarded by targetLock.
	 */
	private WeakKeyHolder<NormeZoFragment> fragmentTarget;
	
	/**
	 * Session state: it supplies the session id, decides whether a session expired, and is
	 * started, stopped and finished by the tracking methods.
	 */
	private ReportTarget reportTarget;
	private Object targetLock;

	/**
	 * Future of the repeating rules poll. It is read, set and cancelled under scheduleLock.
	 */
	private Future<Runnable> pendingSyncFuture;
	
	/**
	 * Delayed task that stopTracking schedules ten minutes after the last activity leaves.
	 * startTracking cancels it if an activity returns first.
	 */
	private Future<Runnable> heartbeatFuture;

	/**
	 * Guards the lazy creation, flush and suspension of eventStorage.
	 */
	private Object storageLock;
	/**
	 * Created on first use by getEventStorage and dropped after each flushEventStorage.
	 */
	private EventStorage eventStorage;
	
	/**
	 * Created with the object rather than in init, so getConfiguration can lock it even before
	 * init. It also serialises the parsing of page configurations in validateAndStore.
	 */
	Object configLock = new Object();
	private NormeZoConfiguration configuration;
	
	private Object scheduleLock;

	/**
	 * Set when init threw. From then on, most entry points log and return without doing any work.
	 */
	private boolean initFailed = false;

	/**
	 * When true during a session that has not expired, startTracking restarts the existing
	 * dispatcher with start2 instead of loading rules again. It is cleared once used and whenever
	 * a new session starts.
	 */
	private volatile boolean useCachedRules;

	/**
	 * Package name of the host application, captured in init and used to build explicit intents
	 * for the SDK activity.
	 */
	static String packageName = null;

	/** The prefix a rule's page name may carry before the class name. */
	static final String PAGE_NAME_PREFIX = "page:";

	static SdkCore getInstance() {
		return instance;
	}

	/**
	 * Checks run in this order: not already initialized, non-empty keys, non-null reference, both
	 * permissions granted, and the SDK activity declared. Any failure throws into the catch, which
	 * sets initFailed and leaves initialized false.
	 */
	void init(String appId, String appKey, WeakReference<Context> contextRef, String appName) {
		try {
			// Let's check if already initialized
			if (this.initialized) {
				ErrorLogger.logError("The service is already initialized, no need to initialize twice");
				return;
			}
			
			// do some null checks
			if (appId == null || appId.length() == 0) {
				throw new IllegalArgumentException("NormeZo - Please use valid API KEY");
			}
			if (appKey == null || appKey.length() == 0) {
				throw new IllegalArgumentException("NormeZo - Please use valid AUTH KEY");
			}
			if (contextRef == null) {
				throw new IllegalArgumentException("NormeZo - Please use not null application context");
			}
			
			// contextRef.get() is used without a null check here and below, so the referenced
			// context must still be alive while init runs.
			packageName = contextRef.get().getPackageName();
			
						
			if (contextRef.get().getPackageManager().checkPermission("android.permission.INTERNET", packageName) == PackageManager.PERMISSION_DENIED) {
				throw new IllegalStateException("Please add the required permission in your manifest file. Missing Permission is android.permission.INTERNET");
			}
			
			if (contextRef.get().getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) == PackageManager.PERMISSION_DENIED) {
				throw new IllegalStateException("Please add the required permission in your manifest file. Missing Permission is android.permission.ACCESS_NETWORK_STATE");
			}
			
			// Resolving an explicit intent for the SDK activity tests whether the manifest
			// declares it; an empty result means it is missing.
			Intent targetActivity = new Intent();
			targetActivity.setClassName(packageName, "com.normezo.view.base.NormeZoActivity");
			List<ResolveInfo> listInfo = contextRef.get().getPackageManager().queryIntentActivities(targetActivity, 0);
			if (listInfo == null || listInfo.isEmpty()) {
				throw new IllegalStateException("Please define " + "com.normezo.view.base.NormeZoActivity" + " in your manifest file according to the Integration guide.");
			}
			
			// initialized is set before the remaining setup. If a step below throws, both
			// initialized and initFailed end up true, and the initFailed checks refuse later
			// calls.
			this.initialized = true;
			initFailed = false;

			// Only the application context is kept, so an activity passed as the context is not
			// held by the SDK.
			this.contextRef = new WeakReference<Context>(contextRef.get().getApplicationContext());

			this.executor = new ScheduledThreadPoolExecutor(1);
			this.scheduler = new ScheduledThreadPoolExecutor(1);

			// Typically holds the current activity's record and its fragment's record, hence the
			// small initial capacity.
			this.activityRecords = new HashMap<String, EventRecord>(2);

			this.activeCount = 0;

			this.reportTarget = new ReportTarget();

			this.appId = appId;
			this.appKey = appKey;
			
			dispatcher = null;
			heartbeatFuture = null;

			ApplicationHolder.initialize(this.contextRef);

			this.sessionTracker = new SessionTracker();
			
			this.targetLock = new Object();
			this.registered = false;
			
			this.storageLock = new Object();

			// initialized is already true here, so getConfiguration creates the configuration
			// without logging the "call init" error.
			getConfiguration().setAppName(appName);
			
			// scheduleLock is created last. startTracking and cancelPendingSync lock it, so
			// registration only works after init completes.
			this.scheduleLock = new Object();
			

		} catch (Throwable e) {
			initFailed = true;
			ErrorLogger.logError("Failed to initialize Tap Reason sdk", e);
		}
	}

	/**
	 * Registers an activity at most once per key. It makes the activity the current target, runs
	 * startTracking and then increments activeCount, and creates the activity's record. Unless the
	 * class carries the no-analytics annotation, it also wraps the window callback and adds a
	 * global layout listener.
	 */
	void registerActivity(Activity listener) {
		try {
			if (initFailed) {
				ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
				return;
			}

			if (listener == null) {
				ErrorLogger.logError("NormeZo - Please use not null Activity");
				return;
			}

			if (!initialized) {
				ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to register NormeZo for " + listener.getClass().getName());
				return;
			}

			final String key = ConfigValueParser.getKey(listener);

			EventRecord found = activityRecords.get(key);

			if (found != null) {
				return;
			}

			if (getConfiguration().isLoggingEnabled()) {
				ErrorLogger.logDebug("[REGISTER ACTIVITY] - " + listener.getClass().getName());
			}

			final boolean handlesNormeZoEvents = shouldInvokeEvents(listener);
			final long currentTime = ConfigValueParser.currentTime();
			// The holder also records whether events may be invoked for this activity; that is
			// false when the class carries the no-invoke annotation.
			setActivityTarget(new WeakKeyHolder<Activity>(listener, handlesNormeZoEvents, currentTime, key));

			registered = true;
			// startTracking runs before the increment, so it sees zero only for the first activity
			// after tracking stopped; that is when a session starts or resumes.
			startTracking();
			activeCount++;

			// A floating window, such as a dialog-themed activity, gives 3; an ordinary full
			// window gives 1.
			int typeMask = listener.getWindow().isFloating() ? 3 : 1;

			final EventRecord eventRecord = new EventRecord(getActivityTarget().getClassInfo(), (byte) typeMask, key);
			activityRecords.put(key, eventRecord);

			final boolean collectAnalytics = shouldCollectAnalytics(listener);
			// Analytics are enabled on the record only when neither annotation is present on the
			// class.
			final boolean enableAnalytics = collectAnalytics && handlesNormeZoEvents;
			eventRecord.onRegister(currentTime, listener.getResources().getConfiguration().orientation, enableAnalytics);

			//update dispatcher
			if(getDispatcher() != null){
				getDispatcher().setActivity(getActivityTarget());
			}

			if (collectAnalytics) {
				trackEvent(new PendingEventBinder(eventRecord, (byte) 8));

				final WindowCallbackTracker tracker;
				// The wrapper class is chosen by API level: below 11, exactly 11, or 12 and above.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					tracker = new WindowCallbackTracker(getActivityTarget().getClassInfo(), listener);
				} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
					tracker = new Api11WindowCallback(getActivityTarget().getClassInfo(), listener);
				} else {
					tracker = new Api14WindowCallback(getActivityTarget().getClassInfo(), listener);
				}

				eventRecord.setWindowCallback(tracker);

				// Installing the tracker routes the window's callbacks through it;
				// unregisterActivity later restores the wrapped callback from getCallback2.
				listener.getWindow().setCallback(tracker);

				// addOnGlobalLayoutListener on a dead ViewTreeObserver throws
				// IllegalStateException, so the listener is attached only while the observer is
				// alive. It is stored as the record's releasable so unregister can remove it.
				if(listener.getWindow().getDecorView().getViewTreeObserver().isAlive()) {
					final LayoutTracker layoutTracker;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						layoutTracker = new LayoutTrackerLegacy(getActivityTarget().getClassInfo(), listener);
					} else {
						layoutTracker = new LayoutTrackerApi16(getActivityTarget().getClassInfo(), listener);
					}

					eventRecord.setReleasable(layoutTracker);
					listener.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutTracker);
				}
			}

		} catch (Throwable e) {
			ErrorLogger.logError("Registering activity failed", e);
		}
	}

	/**
	 * Reverses registerActivity. It restores the window callback first, even when no record
	 * exists, then ends the record and removes the listeners. It clears the target if it matches,
	 * tells the dispatcher, drops the record, and calls stopTracking when activeCount reaches
	 * zero.
	 */
	void unregisterActivity(Activity listener) {

		try {

			if (initFailed) {
				ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
				return;
			}
			if (listener == null) {
				ErrorLogger.logError("NormeZo - Please use not null Activity");
				return;
			}

			if (!initialized) {
				ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to unRegister NormeZo for " + listener.getClass().getName());
				return;
			}

			// restores the original window callback, falling back to the activity itself
			try {
				// Only a callback installed as a WindowCallbackTracker is unwrapped; any other
				// non-null callback is left in place.
				if (listener.getWindow().getCallback() != null && listener.getWindow().getCallback() instanceof WindowCallbackTracker) {
					final WindowCallbackTracker tracker = (WindowCallbackTracker) listener.getWindow().getCallback();
					listener.getWindow().setCallback(tracker.getCallback2());

					// In case there's no wrapped callback
					if (listener.getWindow().getCallback() == null) {
						listener.getWindow().setCallback(listener);
					}
				} else if (listener.getWindow().getCallback() == null) {
					listener.getWindow().setCallback(listener);
				}
			} catch (Throwable e) {
				// Whatever failed, the activity itself, which implements Window.Callback, becomes
				// the callback so the window keeps delivering events.
				listener.getWindow().setCallback(listener);
				ErrorLogger.logError(e);
			}

			final String key = ConfigValueParser.getKey(listener);

			EventRecord eventRecord = activityRecords.get(key);

			// Without a record the method returns here, leaving activeCount unchanged.
			if (eventRecord == null) {
				ErrorLogger.logError("You didn't register " + listener.getClass().getName() + ". Please do it at onStart method, before calling unregister");
				return;
			}

			if (getConfiguration().isLoggingEnabled()) {
				ErrorLogger.logDebug("[UNREGISTER ACTIVITY] - " + listener.getClass().getName());
			}

			// Registration tested the same annotation to decide whether to add the trackers, so
			// the release work below matches what was attached.
			final boolean enableAnalytics = shouldCollectAnalytics(listener);
			final long stopTime = ConfigValueParser.currentTime();
			eventRecord.onUnregister(stopTime, listener.getResources().getConfiguration().orientation);

			if (enableAnalytics) {
				trackEvent(new PendingEventBinder(eventRecord, (byte) 9));

				final EventRecord.Releasable releasable = eventRecord.getReleasable();
				// The cast relies on the releasable being the LayoutTracker that registerActivity
				// stored.
				if (releasable != null && listener.getWindow().getDecorView().getViewTreeObserver().isAlive()) {
					((LayoutTracker) releasable).removeFrom(listener.getWindow().getDecorView().getViewTreeObserver());
				}

				eventRecord.release();
					
			}

			// A new holder with the record's start time and key is compared with the current
			// target by equals and identifies the activity to the dispatcher.
			final WeakKeyHolder<Activity> activityHolder = new WeakKeyHolder<Activity>(listener, true, eventRecord.getStartTime(), key);
			
			if(getActivityTarget() != null && getActivityTarget().equals(activityHolder)) {
				setActivityTarget(null);
			}
			
			if(getDispatcher() != null) {
				getDispatcher().removeActivity(activityHolder, eventRecord.getElapsed());
			}
			
			
			activityRecords.remove(key);
			
					
			// The count is clamped back to zero so repeated unregisters cannot leave it negative
			// and block the next startTracking.
			activeCount--;
			if(activeCount <= 0) {
				stopTracking();
				activeCount = 0;
			}

		} catch (Throwable e) {
			ErrorLogger.logError("Unregister activity failed", e);
		}

	}

	/**
	 * Fragments do not change activeCount or start tracking. The fragment's record, type 2, is
	 * created once under the fragment's key and then reused: each call runs onRegister again
	 * instead of returning early. The record is also tagged with the host activity's class.
	 */
	void registerFragment(NormeZoFragment fragment, Activity activity) {
		
		

		try {

			if (initFailed) {
				ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
				return;
			}

			if (activity == null) {
				ErrorLogger.logError("NormeZo - Please use not null Activity");
				return;
			}

			if(fragment == null){
				ErrorLogger.logError("NormeZo - Please use not null NormeZoFragment");
				return;
			}

			if (!initialized) {
				ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to register NormeZo for " + fragment.getClass().getName());
				return;
			}

			final long currentTime = ConfigValueParser.currentTime();
			// The holder carries both the fragment's key and the host activity's key.
			final WeakKeyHolder<NormeZoFragment> fragmentHolder = new WeakKeyHolder<NormeZoFragment>(fragment, true, currentTime, ConfigValueParser.getKey(fragment), ConfigValueParser.getKey(activity));
			setFragmentTarget(fragmentHolder);
			
			EventRecord eventRecord = activityRecords.get(fragmentHolder.getKey());
			if(eventRecord == null){
				eventRecord = new EventRecord(fragmentHolder.getClassInfo(), (byte) 2, fragmentHolder.getKey());
				activityRecords.put(fragmentHolder.getKey(), eventRecord);
			}
			// Analytics are always enabled for fragment records; no annotation is checked.
			eventRecord.onRegister(currentTime, activity.getResources().getConfiguration().orientation, true);
			eventRecord.setTargetClass(new ClassInfo(activity.getClass()));
			
			trackEvent(new PendingEventBinder(eventRecord, (byte) 8));
			
			if(getDispatcher() != null){
				getDispatcher().setFragment(fragmentHolder);
			}

		} catch (Throwable e) {
			ErrorLogger.logError("Registering fragment failed", e);
		}

	}

	/**
	 * The host activity's record must still exist, so a fragment has to be unregistered before its
	 * activity.
	 */
	void unregisterFragment(NormeZoFragment fragment, Activity activity){

		try {

			if (initFailed) {
				ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
				return;
			}
			
			if (fragment == null) {
				ErrorLogger.logError("NormeZo - Please use not null NormeZoFragment");
				return;
			}
			
			if (activity == null) {
				ErrorLogger.logError("NormeZo - Please use not null Activity");
				return;
			}

			if (!initialized) {
				ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to unRegister NormeZo for " + fragment.getClass().getName());
				return;
			}

			String key = ConfigValueParser.getKey(activity);
			
			EventRecord eventRecord = activityRecords.get(key);
			if(eventRecord == null){
				ErrorLogger.logError("Please register the activity with NormeZo before unregistering it's fragment of type " + fragment.getClass().getName());
				return;
			}
			
			// The key is now reused for the fragment, so the holder and the removal below use the
			// fragment's key.
			key = ConfigValueParser.getKey(fragment);
			eventRecord = activityRecords.get(key);

			if (eventRecord == null) {
				ErrorLogger.logError("You didn't register " + fragment.getClass().getName() + ". Please do it at onStart method, before calling unregister");
				return;
			}
			
			
			eventRecord.onUnregister(ConfigValueParser.currentTime(), activity.getResources().getConfiguration().orientation);
			trackEvent(new PendingEventBinder(eventRecord, (byte) 9));
			
			final WeakKeyHolder<NormeZoFragment> fragmentHolder = new WeakKeyHolder<NormeZoFragment>(fragment, true, eventRecord.getStartTime(), key, ConfigValueParser.getKey(activity));
			
			if(getFragmentTarget() != null && getFragmentTarget().equals(fragmentHolder)) {
				setFragmentTarget(null);
			}
			
			if(getDispatcher() != null) {
				getDispatcher().removeFragment(fragmentHolder, eventRecord.getElapsed());
			}

			// Only the fragment's record is removed; the activity record and activeCount are
			// untouched.
			activityRecords.remove(key);

		} catch (Throwable e) {
			ErrorLogger.logError("Unregister fragment failed", e);
		}
		
	}

	void reportEventResult(final NormeZoEventTypes type, final NormeZoEventResult result) {
		reportEventResult(type, result, NormeZoEventSubResult.NONE);
	}

	/**
	 * The work runs on executor, so the caller returns at once. If StoredEvent.updateResult
	 * reports no update, the task stops. Otherwise the dispatcher is notified, any pending report
	 * send is cancelled, and a send task with code 3 is submitted to the scheduler.
	 */
	void reportEventResult(final NormeZoEventTypes type, final NormeZoEventResult result, final NormeZoEventSubResult subResult) {
		try {
			if (type == null) {
				ErrorLogger.logError("Please use not null NormeZoEventTypes", null);
				return;
			}

			if (result == null) {
				ErrorLogger.logError("Please use not null NormeZoEventResult", null);
				return;
			}

			executor.submit(new Runnable() {

				@Override
				public void run() {
					try {
						if (!StoredEvent.updateResult(type, result, subResult)) {
							return;
						}
						if (getDispatcher() != null) {
							getDispatcher().onEventResult(type, result);
						}
						cancelReport(true);
						final Future<ReportSendTask> future = (Future) scheduler.submit(new ReportSendTask((byte) 3, contextRef));
						setReportFuture(future);
					} catch (Throwable e) {

						ErrorLogger.logError(e);
					}
				}
			});

		} catch (Throwable e) {
			ErrorLogger.logError("Report Event Result failed with error:", e);
		}

	}

	/**
	 * Uses the class name of the current activity target, or "NA" when none is set; an error while
	 * reading it keeps "NA".
	 */
	void reportCustomEvent(NormeZoCustomEventType customEventType) {
		String className = "NA";
		try {
			if (getActivityTarget() != null) {
				className = getActivityTarget().getClassInfo().getName();
			}
		} catch (Throwable e) {
			// don't care
		}
		reportCustomEvent(customEventType, className);
	}

	void reportCustomEvent(NormeZoCustomEventType customEventType, Activity activity) {

		try {
			if (activity == null) {
				ErrorLogger.logError("NormeZo - Please use not null Activity");
				return;
			}
			reportCustomEvent(customEventType, activity.getClass().getName());

		} catch (Throwable e) {

			ErrorLogger.logError("Report Custom Event failed with error:", e);
		}
	}

	/**
	 * Builds a record stamped with the current time and the enum constant's name, then hands it to
	 * the session tracker.
	 */
	private void reportCustomEvent(NormeZoCustomEventType customEventType, String className) {

		try {

			if(!initialized){
				ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to report custom event");
				return;
			}
			
			if (initFailed) {
				ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
				return;
			}

			if (customEventType == null) {
				ErrorLogger.logError("NormeZo - Please use not null NormeZoCustomEventType");
				return;
			}

			
			CustomEventRecord record = new CustomEventRecord(new ClassInfo(className), ConfigValueParser.currentTime(), customEventType.name());

			trackEvent(record);
			
		} catch (Throwable e) {

			ErrorLogger.logError("Report Custom Event failed with error:", e);
		}

	}
	
	/**
	 * Falls back to the class name of the current activity target or "NA", like the enum overload.
	 */
	void reportCustomEvent(String name, NormeZoCustomEventResult result) {
		String className = "NA";
		try {
			if (getActivityTarget() != null) {
				className = getActivityTarget().getClassInfo().getName();
			}
		} catch (Throwable e) {
			// don't care
		}
		reportCustomEvent(name, result, className);
	}
	
	void reportCustomEvent(String name, NormeZoCustomEventResult result, Activity activity) {

		try {
			if (activity == null) {
				ErrorLogger.logError("NormeZo - Please use not null Activity");
				return;
			}
			reportCustomEvent(name, result, activity.getClass().getName());

		} catch (Throwable e) {

			ErrorLogger.logError("Report Custom Event failed with error:", e);
		}
	}

	private void reportCustomEvent(String name, NormeZoCustomEventResult result, String className) {

		try {

			if(!initialized){
				ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to report custom event");
				return;
			}
			
			if (initFailed) {
				ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
				return;
			}
			
			// TextUtils.isEmpty rejects only null and zero-length names, so a name made of spaces
			// passes.
			if (TextUtils.isEmpty(name)) {
				ErrorLogger.logError("NormeZo - Please use not null custom event name");
				return;
			}

			if (result == null) {
				ErrorLogger.logError("NormeZo - Please use not null NormeZoCustomEventResult");
				return;
			}

			CustomEventRecord record = new CustomEventRecord(new ClassInfo(className), ConfigValueParser.currentTime(), name, result);
			trackEvent(record);

		} catch (Throwable e) {

			ErrorLogger.logError("Report Custom Event failed with error:", e);
		}
	}
	

	/**
	 * Every recorded event passes through here. sessionTracker is created in init, so this needs
	 * init to have reached that step.
	 */
	void trackEvent(Bindable trackable) {
		this.sessionTracker.track(trackable);
	}

	/**
	 * Returns null when no report target exists, that is, before init.
	 */
	String getSessionId() {
		return ((getReportTarget() == null) ? null : getReportTarget().getSessionId());
	}

	/**
	 * Acts only when activeCount is zero, for the first activity of a foreground period. It marks
	 * the tracker as in the foreground, cancels the pending send and heartbeat, and purges
	 * cancelled tasks. An unexpired session restarts the dispatcher if useCachedRules is set. An
	 * expired one starts a new session and queues a send with code 2. If the session is new or
	 * there is no dispatcher, the rules poll is scheduled.
	 */
	private void startTracking() {
		
		if(activeCount <= 0){
			sessionTracker.setInForeground(true);
			
			cancelReport(true);

			cancelHeartbeat();
			
			purgeExecutors();
	
			// Evaluated on the calling thread, before the queued ReportTarget.startTracking runs
			// on the executor.
			final boolean isSessionExpired = getReportTarget().isNewSession();
			
			executor.submit(new Runnable() {
	
				@Override
				public void run() {
					getReportTarget().startTracking();
				}
			});
	
			if (isSessionExpired == false) {
				if (useCachedRules && getDispatcher() != null) {
					setUseCachedRules(false);
					// The locale string, for example "en_US", is what cached rules are matched
					// against.
					final String locale = contextRef.get().getResources().getConfiguration().locale.toString();
					getDispatcher().start2(locale);
				}
			}
	
			if (isSessionExpired) {
				// Queued behind ReportTarget.startTracking on the same single-thread executor, so
				// the session starts only after tracking has begun.
				executor.submit(new Runnable() {
	
					@Override
					public void run() {
	
						SessionHelper.startSession(getReportTarget());
	
						setReportFuture((Future) scheduler.submit(new ReportSendTask((byte) 2, contextRef)));
					}
				});
	
				setUseCachedRules(false);
	
			}
	
			// Loading Rules
			if (isSessionExpired || getDispatcher() == null) {
	
				// Scheduling and storing the future both happen under scheduleLock, so
				// cancelPendingSync cannot run between them and miss the new future.
				synchronized (scheduleLock) {
					// Runs immediately and then every 30000 ms. It stops once cancelPendingSync
					// runs: after a successful download, after a usable cache, on interruption, or
					// when the context is gone.
					Future<Runnable> future = (Future) scheduler.scheduleAtFixedRate(new Runnable() {
	
						public void run() {
							
							try {
								if(Thread.interrupted()){
									cancelPendingSync(false);
									return;
								}
	
								if (getContextRef().get() == null) {
									cancelPendingSync(false);
									return;
								}
	
								// Always reset dispatcher
								resetDispatcher();
	
								// if we have network than continue
								
								if (!NetworkChecker.isNetworkAvailable(getContextRef().get())) {
									// Without network the run ends here and the next period tries
									// again. The dispatcher has already been dropped above.
									return;
								}
	
								fetchRules();
								
	
							} catch (Throwable e) {
	
								ErrorLogger.logError(e);
							}
							
						}
	
	
						// Requests rules with the stored token, user id and locale. On success it
						// saves the payload into RulesCache slots 1 ("rules"), 2 ("A"), 3 ("B")
						// and 4 ("C"), clearing slots whose key is null or empty. It builds a
						// dispatcher if none exists and stops the poll. Otherwise it falls back to
						// the cache.
						private void fetchRules() {
							RulesDownloader downloader = null;
							try {
								// -1 when no token has been stored yet.
								final long lastToken = getUserToken();
								final String locale = getContextRef().get().getResources().getConfiguration().locale.toString();
								final RulesRequest request = new RulesRequest(lastToken, getUserId(), getContextRef().get(), locale);
	
								if(Thread.interrupted()){
									cancelPendingSync(false);
									return;
								}
	
								if (getConfiguration().isLoggingEnabled()) {
									ErrorLogger.logDebug("[LOAD RULES FROM SERVER]");
								}
								
								final long token;
								downloader = new RulesDownloader();
								final RulesResponse response = downloader.download(request);
								// A success without a payload still marks the session active and
								// stops the poll.
								if (response != null && response.isSuccess()) {
									if(response.hasPayload()){
										final JSONObject payload = response.getPayload();
	
										if(ErrorLogger.isDebugEnabled()){
											ErrorLogger.logInfo(payload == null? null : payload.toString());
										}
	
										updateSessionInfo(true);
										
										if(payload != null){
											
											if(!payload.isNull("token")){
												token = payload.getLong("token");
												//only if token is valid & different, store it to preferences
												if(token != 0 && token != lastToken){
													saveUserToken(token);
												}
											}

											// A missing "D" turns user-feedback monitoring off.
											// Otherwise ConfigValueParser.toFlag turns the int
											// into the flag.
											if(!payload.isNull("D")) {
												final int monitoringMask = payload.optInt("D");
												getConfiguration().setMonitorUserFeedback(ConfigValueParser.toFlag(monitoringMask));
											} else {
												getConfiguration().setMonitorUserFeedback(false);
											}
	
											// "F" and "E" change the configuration only when
											// present, so earlier values remain when they are
											// absent.
											if(!payload.isNull("F")){
												final int codeMask = payload.optInt("F");
												getConfiguration().setAnalyticsReportToSendMask(codeMask);
											}
	
											if(!payload.isNull("E")){
												final String contactUsEmail = payload.optString("E");
												getConfiguration().setRemoteSupportEmail(contactUsEmail);
											}
	
											//The UI configurations
											if(payload.isNull("A")){
												RulesCache.clear((byte) 2);
											}else{
												// validateAndStore saves slot 2 only when every
												// entry validates, and clears the slot when the
												// array is empty.
												final JSONArray uiConfigArray = payload.getJSONArray("A");
												validateAndStore(uiConfigArray, locale);
											}
	
											//The mapping configurations
											if(payload.isNull("C")){
												RulesCache.clear((byte) 4);
											}else{
												final JSONArray callerInfoMapping = payload.getJSONArray("C");
	
												if(callerInfoMapping == null || callerInfoMapping.length() == 0){
													RulesCache.clear((byte) 4);
												}else{
													// A non-empty mapping queues
													// SessionHelper.refreshSession on the executor
													// before the array is cached in slot 4.
													executor.submit(new Runnable() {
	
														@Override
														public void run() {
															SessionHelper.refreshSession();
														}
													});
	
													RulesCache.save(callerInfoMapping.toString(), (byte) 4, locale);
												}
											}
	
											if(payload.isNull("rules")){
												RulesCache.clear((byte) 1);
												RulesCache.clear((byte) 3);
											}else{
												JSONArray packageRules = null;
												JSONArray classRules = null;
	
												// "B" is considered only when "rules" is non-empty.
												// With no class rules, slots 1 and 3 are both
												// cleared whatever "B" holds.
												classRules = payload.getJSONArray("rules");
												if(classRules == null || classRules.length() == 0){
													RulesCache.clear((byte) 1);
													RulesCache.clear((byte) 3);
												}else{
	
													if(payload.isNull("B")){
														RulesCache.clear((byte) 3);
													}else{
														packageRules = payload.getJSONArray("B");
														if(packageRules == null || packageRules.length() == 0){
															RulesCache.clear((byte) 3);
														}else{
															RulesCache.save(packageRules.toString(), (byte) 3, locale);
														}
													}
	
													// The run began with resetDispatcher, so normally
													// none exists and one is built from the new rules
													// and the current targets.
													if(getDispatcher() == null){
														setDispatcher(new EventDispatcher(classRules, getActivityTarget(), getFragmentTarget(), packageRules, getSessionId()));
													}
													RulesCache.save(classRules.toString(), (byte) 1, locale);
												}
											}
										}
	
									}else{
										updateSessionInfo(true);
									}
									// Passing false cancels only later runs; this task is the one
									// running, and it is not interrupted.
									cancelPendingSync(false);
									if (getConfiguration().isLoggingEnabled()) {
										ErrorLogger.logDebug("[RULES LOADED SUCCESSFULLY]");
									}
								} else {
	
									final RulesCache rulesCacheClass = RulesCache.load((byte) 1);
									final RulesCache rulesCachePackage = RulesCache.load((byte) 3);
									final RulesCache callersConfCache = RulesCache.load((byte) 2);
	
									// Slots 1, 3 and 2 must all exist and match the current
									// locale; slot 4 is not required for the fallback.
									if (rulesCacheClass == null || rulesCacheClass.matches(locale) == false || 
											rulesCachePackage == null || rulesCachePackage.matches(locale) == false ||
											callersConfCache == null || callersConfCache.matches(locale) == false) {
	
										// With no usable cache the session is marked inactive, all
										// four slots are cleared, and polling continues.
										updateSessionInfo(false);
	
										RulesCache.clear((byte) 1);
										RulesCache.clear((byte) 3);
										RulesCache.clear((byte) 2);
										RulesCache.clear((byte) 4);
										
									}else{
										if(getDispatcher() == null){
											setDispatcher(new EventDispatcher(new JSONArray(rulesCacheClass.getData()), getActivityTarget(), getFragmentTarget(), new JSONArray(rulesCachePackage.getData()), getSessionId()));
										}
	
										updateSessionInfo(true);

										// Re-parsing the cached UI configuration loads it into the
										// page configurations, and saves slot 2 again if it is
										// still valid.
										final JSONArray callerInfoConfigArray = new JSONArray(callersConfCache.getData());
										
										validateAndStore(callerInfoConfigArray, locale);
	
										cancelPendingSync(false);
										
										if (getConfiguration().isLoggingEnabled()) {
											ErrorLogger.logDebug("[RULES LOADED SUCCESSFULLY]");
										}
									}
									
								}
	
							} catch (Throwable e) {
								ErrorLogger.logError(e);
							} finally{
								// The downloader is closed on every path, including after an
								// exception.
								if(downloader != null){
									downloader.close();
								}
							}
	
						}
	
						// Parses each entry into the page configuration for its event type while
						// holding configLock. A null entry, or one missing "A", "id" or "B", makes
						// the array invalid, as does a parse that returns false. An unknown type
						// id is only logged. Slot 2 is saved only when the array stayed valid;
						// otherwise its previous content stays.
						private void validateAndStore(JSONArray callerInfoConfigArray, final String locale){
							try {
	
								if(callerInfoConfigArray == null || callerInfoConfigArray.length() == 0){
									RulesCache.clear((byte) 2);
								}else{
	
									boolean valid = true;
	
									synchronized (configLock) {
										
										//validate
										for (int i = 0; i < callerInfoConfigArray.length(); i++) {
											final JSONObject jsonObject = callerInfoConfigArray.getJSONObject(i);
											if (jsonObject != null && jsonObject.has("A") && jsonObject.has("id") && jsonObject.has("B")) {
												final int eventTypeId = jsonObject.getInt("A");
												if (NormeZoEventTypes.isValidType(eventTypeId)) {
													final NormeZoPageConf eventTypeConf = getConfiguration().getUiConfByEventType(NormeZoEventTypes.getById(eventTypeId));
													if (eventTypeConf != null) {
														// &= keeps checking the remaining entries after one
														// fails instead of stopping early.
														valid &= eventTypeConf.parseFromJson(jsonObject);
													}
												} else {
													// unknown event types are logged and skipped
													ErrorLogger.logWarning(jsonObject.toString(), new Throwable());
												}
											} else if(jsonObject != null){
												valid = false;
												ErrorLogger.logWarning(jsonObject.toString(), new Throwable());
											} else {
												valid = false;
											}
										}
										//end of validate
	
										//if valid, store to cache
										if(valid) {
											RulesCache.save(callerInfoConfigArray.toString(), (byte) 2, locale);
										}
	
									}
	
								}
	
							} catch (Throwable e) {
								ErrorLogger.logError(e);
							}
						}
					}, 0, 30000, TimeUnit.MILLISECONDS);
					setPendingSyncFuture(future);
				}
	
			}
		}

	}

	/**
	 * Synchronized with setReportFuture. cancelSend decides whether a send that is already running
	 * gets interrupted.
	 */
	private synchronized void cancelReport(boolean cancelSend) {
		if (getReportFuture() != null) {
			try {
				getReportFuture().cancel(cancelSend);
				setReportFuture(null);
			} catch (Throwable e) {
				ErrorLogger.logError(e);
			}
		}
	}

	/**
	 * The heartbeat task checks Thread.interrupted first, so cancelling with true stops it before
	 * it resets anything.
	 */
	private void cancelHeartbeat(){
		if(getHeartbeatFuture() != null){
			getHeartbeatFuture().cancel(true);
			setHeartbeatFuture(null);
		}
	}

	/**
	 * Number of registered activities. startTracking and stopTracking act only when it is zero or
	 * less.
	 */
	private int activeCount;

	/**
	 * Runs when no activity remains. It stops the rules poll with interruption and moves to the
	 * background. It purges the executors, clears the dispatcher queue, stops the report target
	 * and queues finishTracking. It replaces any pending send with a code-1 send after 15 s, and
	 * schedules the heartbeat, which drops the dispatcher and flushes storage after 10 minutes.
	 */
	private void stopTracking() {
		
		if(activeCount <= 0){
			
			registered = false;
	
			cancelPendingSync(true);
	
			sessionTracker.setInForeground(false);
	
			purgeExecutors();
	
			if(getDispatcher() != null){
				getDispatcher().clearQueue();
			}
	
			getReportTarget().stopTracking();
	
			executor.submit(new Runnable() {
				@Override
				public void run() {
					getReportTarget().finishTracking();
				}
			});
	
			cancelReport(true);
	
			// The 15000 ms delay lets a quick return to the foreground cancel this send through
			// cancelReport in startTracking.
			setReportFuture((Future) scheduler.schedule(new ReportSendTask((byte) 1, contextRef), 15000, TimeUnit.MILLISECONDS));
	
			setHeartbeatFuture(
					(Future) executor.schedule(new Runnable() {
	
						@Override
						public void run() {
							
							try {
								
								if(Thread.interrupted()){
									return;
								}
								
								resetDispatcher();
								
								flushEventStorage();
								
								// Clears its own future so a later cancelHeartbeat finds nothing
								// to cancel.
								setHeartbeatFuture(null);
								
							} catch (Throwable e) {
								
								ErrorLogger.logError(e);
							}
							
						}
					}, 600000, TimeUnit.MILLISECONDS));//10 minutes
		}

	}

	/**
	 * true interrupts a running poll, as stopTracking does; false, used from inside the poll, only
	 * prevents further runs.
	 */
	private void cancelPendingSync(boolean cancelSend) {
		synchronized (scheduleLock) {
	
			if(getPendingSyncFuture() != null) {
				getPendingSyncFuture().cancel(cancelSend);
				setPendingSyncFuture(null);
			}
			
		}
	}

	/**
	 * Returns the stored id or creates and persists one; it returns "" when the context is gone.
	 * The fast path reads without a lock, and createUserId checks again under the instance lock so
	 * two racing threads store one id.
	 */
	String getUserId() {

		if (contextRef.get() == null) {
			return "";
		}
		
		SharedPreferences preferences = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);
		String userId = preferences.getString("NormeZoUserIdParam", null);
		if (userId == null || userId.length() == 0) {
			userId = createUserId();
		}

		return userId;

	}

	private synchronized String createUserId() {

		if (contextRef.get() == null) {
			return "";
		}
		
		// read from preferences userId, if exists return it
		SharedPreferences readPreferences = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);
		String userId = readPreferences.getString("NormeZoUserIdParam", null);
		if (userId != null && userId.length() != 0) {
			return userId;
		}

		UserIdGenerator generator;
		// Devices at API 9 or above use UserIdGenerator; older ones use LegacyUserIdGenerator.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			generator = new UserIdGenerator(contextRef.get());
		} else {
			generator = new LegacyUserIdGenerator(contextRef.get());
		}
		userId = generator.generate();

		// persist value
		SharedPreferences.Editor editor = readPreferences.edit();
		editor.putString("NormeZoUserIdParam", userId);
		// commit writes synchronously, so the id is stored before it is returned.
		editor.commit();
		return userId;
	}
	
	private void saveUserToken(long token){
		if(contextRef.get() == null){
			return;
		}
		SharedPreferences.Editor editor = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE).edit();
		editor.putLong("NormeZoUserToken", token);
		editor.commit();
		
		
	}
	
	/**
	 * Returns -1 when the context is gone or no token is stored; fetchRules sends that value as
	 * the last token.
	 */
	final long getUserToken() {
		final long token;
		if (contextRef.get() == null) {
			token = -1;
		}else{
			final SharedPreferences preferences = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);
			if(preferences.contains("NormeZoUserToken")){
				token = preferences.getLong("NormeZoUserToken", -1);
			}else{
				token = -1;
			}
		}
		return token;
	}

	synchronized String getApiKey() {
		return appId;
	}

	synchronized String getAuthKey() {
		return appKey;
	}

	private Future<ReportSendTask> getReportFuture() {
		return reportFuture;
	}

	private synchronized void setReportFuture(Future<ReportSendTask> rFuture) {
		this.reportFuture = rFuture;
	}

	final synchronized EventDispatcher getDispatcher(){
		return dispatcher;
	}
	
	private synchronized void setDispatcher(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	
	/**
	 * Pending report send. It is replaced through cancelReport followed by setReportFuture.
	 */
	private Future<ReportSendTask> reportFuture;

	ReportTarget getReportTarget() {
		return reportTarget;
	}
	
	private Future<Runnable> getPendingSyncFuture() {
		return pendingSyncFuture;
	}

	private void setPendingSyncFuture(Future<Runnable> pendingSyncFuture) {
		this.pendingSyncFuture = pendingSyncFuture;
	}

	private synchronized Future<Runnable> getHeartbeatFuture() {
		return heartbeatFuture;
	}

	private synchronized void setHeartbeatFuture(Future<Runnable> heartbeatFuture) {
		this.heartbeatFuture = heartbeatFuture;
	}
	
	
	/**
	 * Creates storage lazily under storageLock, and returns null if creation throws.
	 */
	EventStorage getEventStorage(){
		try {
			synchronized (storageLock) {
				if (this.eventStorage == null) {
					setEventStorage(new EventStorage(getContextRef().get()));
				}
				return this.eventStorage;
			}
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}

		return null;
	}

	private void setEventStorage(EventStorage eventStorage) {
		this.eventStorage = eventStorage;
	}

	/**
	 * Activities annotated with NormeZoDontInvokeEventsForListener are registered but marked as
	 * not handling events.
	 */
	private boolean shouldInvokeEvents(Activity listener) {
		return !listener.getClass().isAnnotationPresent(NormeZoDontInvokeEventsForListener.class);
	}

	private boolean shouldCollectAnalytics(Activity listener) {
		return !listener.getClass().isAnnotationPresent(NormeZoDontCollectAnalyticsOnListener.class);
	}

	WeakReference<Context> getContextRef() {
		return contextRef;
	}

	/**
	 * targetLock is created in init, so the target accessors need init to have run.
	 */
	WeakKeyHolder<Activity> getActivityTarget() {
		synchronized (targetLock) {
			return activityTarget;
		}
	}

	private void setActivityTarget(WeakKeyHolder<Activity> target) {
		synchronized (targetLock) {
			this.activityTarget = target;
		}
	}
	
	WeakKeyHolder<NormeZoFragment> getFragmentTarget() {
		synchronized (targetLock) {
			return fragmentTarget;
		}
	}

	private void setFragmentTarget(WeakKeyHolder<NormeZoFragment> target) {
		synchronized (targetLock) {
			this.fragmentTarget = target;
		}
	}


	/**
	 * Logs when called before init or after a failed one, but still returns a configuration.
	 * configLock exists from construction, so this works at any time.
	 */
	final NormeZoConfiguration getConfiguration() {
		if (!initialized){
			ErrorLogger.logError("Please call NormeZo.init() method before getting configuration");
		}
		if(initFailed){
			ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
		}
		synchronized (configLock) {
			if(configuration == null){
				configuration = new NormeZoConfiguration();
			}
			return configuration;
		}
		
	}

	boolean isRegistered() {
		return registered;
	}

	/**
	 * A page that was due could not be opened. The dispatcher stops waiting for its result and
	 * goes on with the other rules.
	 */
	void setAborted(boolean aborted) {
		final EventDispatcher eventDispatcher = getDispatcher();
		// Passing false does nothing; only true clears the dispatcher's pendingResult.
		if (aborted && eventDispatcher != null) {
			eventDispatcher.pendingResult = false;
		}
	}

	/** A client for the share image download. */
	RulesDownloader getConnectionHolder() {
		return new RulesDownloader();
	}
	
	void setUseCachedRules(boolean useCachedRules) {
		this.useCachedRules = useCachedRules;
	}

	
	/**
	 * reset is called on the dispatcher before the reference is dropped, so it can release its own
	 * state first.
	 */
	final void resetDispatcher() {
		if (getDispatcher() != null) {
			getDispatcher().reset();
			setDispatcher(null);
		}
	}

	/**
	 * Queued on the executor so the flag changes in order with the other session tasks.
	 */
	private void updateSessionInfo(final boolean active) {

		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				getReportTarget().setSessionActive(active);
			}
		});
	}

	void reportPurchase(final JSONObject json, final String signature, final String originalJson) {
		if ( json == null ) {
			ErrorLogger.logError("Please use not null purchase data json");
			return;
		}
		// Missing productId or purchaseTime fall back to the opt defaults, which the checks in the
		// next method reject.
		reportPurchase(json.optString("productId"), signature, json.optLong("purchaseTime"), json.optInt("purchaseState"), originalJson); 
	}
	
	
	
	void reportPurchase(final String productId, final String signature, final long purchaseTimestamp, final int purchaseState, final String originalJson) {


		if (initFailed) {
			ErrorLogger.logError("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
			return;
		}
		
		if(!initialized){
			ErrorLogger.logError("Please call NormeZo.init(...) in your Application.onCreate() before trying to report in app billing event");
			return;
		}
		
		// trim also rejects a product id made only of spaces.
		if (TextUtils.isEmpty(productId) || productId.trim().length() == 0) {
			ErrorLogger.logError("Please use not null/empty product SKU value");
			return;
		}

		if (purchaseTimestamp <= 0) {
			ErrorLogger.logError("Please use valid purchaseTimestamp value");
			return;
		}

		if (BillingEvent.isValidPurchaseState(purchaseState) == false) {
			ErrorLogger.logError("Please use valid purchaseState value");
			return;
		}

		final BillingEvent billingEvent = new BillingEvent(ConfigValueParser.currentTime(), productId, originalJson, signature, purchaseTimestamp, purchaseState);
		trackEvent(billingEvent);

	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the SDK activity forward by clearing
	 * the activities above it. The event type id travels inside the nested bundle, and a bundle
	 * passed in by the caller is modified in place.
	 */
	Intent createEventIntent(final NormeZoEventTypes type, Bundle bundle) {
		final Intent intent = new Intent();
		intent.setClassName(packageName, "com.normezo.view.base.NormeZoActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putInt("TR_INTENT_EVENT_TYPE_PARAM", type.getId());
		intent.putExtra("TR_INTENT_BUNDLE_PARAM", bundle);


		return intent;
	}

	
	
	String getVersion() {
		return "NormeZo - Release version: " + "1.0.19";
	}
	
	/**
	 * purge removes cancelled tasks from both queues so they no longer take up space there.
	 */
	private void purgeExecutors() {
		try {
			scheduler.purge();
			executor.purge();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * The storage is flushed and then dropped, so the next getEventStorage creates a new instance.
	 */
	final void flushEventStorage() {
		synchronized (storageLock) {
			if(eventStorage != null){
				getEventStorage().flush();
				setEventStorage(null);
			}
		}
	}

	/**
	 * Unlike flushEventStorage, this keeps the instance, and does nothing if no storage was
	 * created.
	 */
	void pauseEventStorage(){
		synchronized (storageLock) {
			if(eventStorage != null){
				getEventStorage().suspend();
			}
		}
	}

	/**
	 * Returns "" when there is no user id or when hashing throws.
	 */
	String getHashedUserId() {
		String hash = "";
		try {
			final String userId = getUserId();
			if(!TextUtils.isEmpty(userId)){
				hash = ConfigValueParser.hashUserId(userId);
			}
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}
		return hash;
	}

	/**
	 * Locks the same instance monitor as getDispatcher. Returns null when there is no dispatcher
	 * or building the requests throws.
	 */
	synchronized List<EventReport> getPendingReports(){
		List<EventReport> reports = null;
		try{
			if(getDispatcher() != null){
				reports = getDispatcher().buildRequests();
			}
		}catch (Throwable e){
			ErrorLogger.logError(e);
		}
		return reports;
	}
	
}
