/*
 * Serves as a single, eagerly created instance that forwards each SDK call to SdkCore. It looks
 * SdkCore up again on every call instead of keeping a reference. The only state it owns is one
 * ImageLoader. Image work goes to RemoteImageView: loading into a view, prefetching into its cache
 * and clearing that cache.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.normezo.network.image.RemoteImageView;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventType;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The facade behind NormeZo's static API: each call goes to SdkCore, and the page images to the
 * image loader.
 */
final class ImageLoaderHolder {

	/** Loads page images: into a view, or ahead of use into the shared cache. */
	static final class ImageLoader {

		/**
		 * Sets the default image before the URL, so the view has its fallback in place when the
		 * load starts.
		 */
		void load(String url, int defaultImageResId, NormeZoNetworkImageView view) {
			view.setDefaultImageResId(defaultImageResId);
			view.setImageUrl(url);
		}

		/**
		 * Fetches only by URL into the shared cache; nothing is shown.
		 */
		void load(String url, int maxWidth, int maxHeight) {
			RemoteImageView.prefetch(url);
		}
	}

	private static final ImageLoaderHolder instance = new ImageLoaderHolder();

	private final ImageLoader imageLoader = new ImageLoader();

	static ImageLoaderHolder getInstance() {
		return instance;
	}

	/**
	 * Fetched on every call, so this holder keeps no link to a particular SdkCore.
	 */
	private SdkCore core() {
		return SdkCore.getInstance();
	}

	void init(String appId, String appKey, WeakReference<Context> ctx, String appName) {
		core().init(appId, appKey, ctx, appName);
	}

	void register(Activity activity) {
		core().registerActivity(activity);
	}

	void unRegister(Activity activity) {
		core().unregisterActivity(activity);
	}

	void registerFragment(NormeZoFragment fragment, Activity activity) {
		core().registerFragment(fragment, activity);
	}

	void unRegisterFragment(NormeZoFragment fragment, Activity activity) {
		core().unregisterFragment(fragment, activity);
	}

	/**
	 * The overloads with an Activity pass it on with the event; the overloads without one pass
	 * only the name or type.
	 */
	void reportCustomEvent(String name, NormeZoCustomEventResult result, Activity activity) {
		core().reportCustomEvent(name, result, activity);
	}

	void reportCustomEvent(NormeZoCustomEventType type, Activity activity) {
		core().reportCustomEvent(type, activity);
	}

	void reportCustomEvent(String name, NormeZoCustomEventResult result) {
		core().reportCustomEvent(name, result);
	}

	void reportCustomEvent(NormeZoCustomEventType type) {
		core().reportCustomEvent(type);
	}

	void reportEventResult(NormeZoEventTypes type, NormeZoEventResult result) {
		core().reportEventResult(type, result);
	}

	void reportEventResult(NormeZoEventTypes type, NormeZoEventResult result, NormeZoEventSubResult subResult) {
		core().reportEventResult(type, result, subResult);
	}

	NormeZoConfiguration getConf() {
		return core().getConfiguration();
	}

	/**
	 * Two forms of a purchase: either its separate fields, or its JSON object with the signature
	 * and raw JSON.
	 */
	void reportInAppBilling(String productId, String signature, long purchaseTimestamp, int purchaseState, String originalJson) {
		core().reportPurchase(productId, signature, purchaseTimestamp, purchaseState, originalJson);
	}

	void reportInAppBilling(JSONObject json, String signature, String originalJson) {
		core().reportPurchase(json, signature, originalJson);
	}

	Intent generateIntentForPage(NormeZoEventTypes type, Bundle extras) {
		return core().createEventIntent(type, extras);
	}

	String getVersion() {
		return core().getVersion();
	}

	/**
	 * Clears RemoteImageView's cache, which both loader methods use.
	 */
	void clearDrawablesCache() {
		RemoteImageView.clearCache();
	}

	Context getContext() {
		// Null when the core holds no context reference, or when that reference has been cleared.
		return core().getContextRef() == null ? null : core().getContextRef().get();
	}

	String getAppKey() {
		return core().getApiKey();
	}

	/**
	 * Returns the core's auth key.
	 */
	String getOrgName() {
		return core().getAuthKey();
	}

	ImageLoader getImageLoader() {
		return imageLoader;
	}
}
