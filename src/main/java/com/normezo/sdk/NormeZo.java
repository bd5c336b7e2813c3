/*
 * A static public facade in which each method forwards to the ImageLoaderHolder singleton, which
 * holds all the shared state. Five calls (init, register, unRegister, registerFragment and
 * unRegisterFragment) take a start time first and log the elapsed milliseconds only when debug
 * logging is enabled.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventType;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class NormeZo {

	public static void init(String secretKey,String sdkVersion,WeakReference<Context> ctx,String appId) {
		// The start time is taken before delegating, so the logged duration covers the whole init
		// call.
		final long startMs=System.currentTimeMillis();
		ImageLoaderHolder.getInstance().init(secretKey,sdkVersion,ctx,appId);
		if(ErrorLogger.isDebugEnabled()) {
			ErrorLogger.logDuration("init", startMs);
		}
	}

	public static void register(Activity activity) {
		final long startMs=System.currentTimeMillis();
		// The activity's class name appears only in the debug duration log.
		ImageLoaderHolder.getInstance().register(activity);
		if(ErrorLogger.isDebugEnabled()) {
			ErrorLogger.logDuration(activity.getClass().getName()+" register", startMs);
		}
	}

	public static void unRegister(Activity activity) {
		final long startMs=System.currentTimeMillis();
		ImageLoaderHolder.getInstance().unRegister(activity);
		if(ErrorLogger.isDebugEnabled()) {
			ErrorLogger.logDuration(activity.getClass().getName()+" unRegister", startMs);
		}
	}
	 
	/**
	 * These overloads report either a named action with an explicit result or a predefined event
	 * type, each with or without an Activity.
	 */
	public static void reportCustomEvent(String actionName, NormeZoCustomEventResult result, Activity activity) {
		ImageLoaderHolder.getInstance().reportCustomEvent(actionName, result, activity);
	}

	public static void reportCustomEvent(NormeZoCustomEventType actionName, Activity activity) {
		ImageLoaderHolder.getInstance().reportCustomEvent(actionName, activity);
	}


	public static void reportCustomEvent(String actionName, NormeZoCustomEventResult result) {
		ImageLoaderHolder.getInstance().reportCustomEvent(actionName, result);
	}

	public static void reportCustomEvent(NormeZoCustomEventType actionName) {
		ImageLoaderHolder.getInstance().reportCustomEvent(actionName);
	}

	/**
	 * Reports the outcome of an SDK event type, with an optional sub-result in the three-argument
	 * form.
	 */
	public static void reportEventResult(NormeZoEventTypes type, NormeZoEventResult result) {
		ImageLoaderHolder.getInstance().reportEventResult(type, result);
	}

	public static void reportEventResult(NormeZoEventTypes type, NormeZoEventResult result, NormeZoEventSubResult subResult) {
		ImageLoaderHolder.getInstance().reportEventResult(type, result, subResult);
	}

	/**
	 * Registers a custom inner fragment within the application.
	 * @param fragment - the fragment to register
	 * @param activity - the parent activity of the fragment
	 */
	public static void registerFragment(NormeZoFragment fragment, Activity activity) {
		final long startMs=System.currentTimeMillis();
		ImageLoaderHolder.getInstance().registerFragment(fragment, activity);
		if(ErrorLogger.isDebugEnabled()) {
			ErrorLogger.logDuration(fragment.getClass().getName()+" registerFragment", startMs);
		}
	}

	/**
	 * Unregisters a custom inner fragment within the application.
	 * @param fragment - the fragment to unregister
	 * @param activity - the parent activity of the fragment
	 */
	public static void unRegisterFragment(NormeZoFragment fragment, Activity activity) {
		final long startMs=System.currentTimeMillis();
		ImageLoaderHolder.getInstance().unRegisterFragment(fragment, activity);
		if(ErrorLogger.isDebugEnabled()) {
			ErrorLogger.logDuration(fragment.getClass().getName()+" unRegisterFragment", startMs);
		}
	}

	/**
	 * Returns whatever configuration the singleton currently holds.
	 */
	public static NormeZoConfiguration getConf() {
		return ImageLoaderHolder.getInstance().getConf();
	}

	/**
	 * Purchase details are forwarded unchanged, and priceMicros is not converted here.
	 */
	public static void reportInAppBilling(String productId, String currency,long priceMicros, int quantity,
			String googlePlayOrderId) {
		ImageLoaderHolder.getInstance().reportInAppBilling(productId, currency, priceMicros, quantity, googlePlayOrderId);
	}
	
	/**
	 * Alternative billing report that takes a JSON object with the currency code and price as
	 * strings.
	 */
	public static void reportInAppBilling(JSONObject object, String currencyCode, String price) {
		ImageLoaderHolder.getInstance().reportInAppBilling(object, currencyCode,price);
	}

	public  static Intent generateIntentForPage(NormeZoEventTypes desiredPage) {
		// The (Bundle) null cast selects the overload that takes extras, so both forms share one
		// path.
		return ImageLoaderHolder.getInstance().generateIntentForPage(desiredPage,(Bundle) null);
	}

	public  static Intent generateIntentForPage(NormeZoEventTypes type,Bundle extras) {
		return ImageLoaderHolder.getInstance().generateIntentForPage(type,extras);
	}

	/**
	 * The version string comes from the singleton.
	 */
	public static String version() {
		return ImageLoaderHolder.getInstance().getVersion();
	}

	public static void clearDrawablesCache() {
		// Any Throwable from clearing the cache is swallowed, so this method never throws.
		try {
			ImageLoaderHolder.getInstance().clearDrawablesCache();
		} catch(Throwable e) {}
	}
}
