package com.normezo.sdk;

/**
 * Intent extra keys; each carries the prefix TR_ so it does not clash with other extras in the
 * same intent.
 */
public interface NormeZoGeneralCons {
	public static final String INTENT_EVENT_TYPE_PARAM = "TR_INTENT_EVENT_TYPE_PARAM";
	public static final String INTENT_APP_TYPE_PARAM = "TR_INTENT_APP_TYPE_PARAM";
	public static final String INTENT_IMG_TO_SHARE_PARAM = "TR_INTENT_IMG_TO_SHARE_PARAM";
	public static final String INTENT_TEXT_TO_SHARE_PARAM = "TR_INTENT_TEXT_TO_SHARE_PARAM";
	public static final String INTENT_APP_PACKAGE_NAME_PARAM = "TR_INTENT_APP_PACKAGE_NAME_PARAM";
	public static final String INTENT_BUNDLE_PARAM = "TR_INTENT_BUNDLE_PARAM";
}
