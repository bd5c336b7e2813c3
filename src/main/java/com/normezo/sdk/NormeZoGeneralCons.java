/*
 * Holds the string keys used for intent extras and the set of target apps the SDK can share to,
 * each with a numeric id and a default Android package name. NormeZoAppType.getById turns a stored
 * id back into the enum, and the event types in NormeZoAdvancedListener reference these app types.
 */
package com.normezo.sdk;

public interface NormeZoGeneralCons {
	/**
	 * Senders and receivers of an intent must use the same constants; changing a value breaks any
	 * intent built with the old key.
	 */
	public static final String INTENT_EVENT_TYPE_PARAM = "TR_INTENT_EVENT_TYPE_PARAM";
	public static final String INTENT_APP_TYPE_PARAM = "TR_INTENT_APP_TYPE_PARAM";
	public static final String INTENT_IMG_TO_SHARE_PARAM = "TR_INTENT_IMG_TO_SHARE_PARAM";
	public static final String INTENT_TEXT_TO_SHARE_PARAM = "TR_INTENT_TEXT_TO_SHARE_PARAM";
	public static final String INTENT_APP_PACKAGE_NAME_PARAM = "TR_INTENT_APP_PACKAGE_NAME_PARAM";
	public static final String INTENT_BUNDLE_PARAM = "TR_INTENT_BUNDLE_PARAM";

	public enum NormeZoAppType {
		TWITTER(1,"com.twitter.android"),
		FACEBOOK(2,"com.facebook.katana"),
		WHATSAPP(3,"com.whatsapp"),
		WECHAT(4,"com.tencent.mm"),
		KAKAO(5,"com.kakao.talk"),
		VK(6,"com.vkontakte.android"),
		KIK(7,"kik.android"),
		LINE(8, "jp.naver.line.android"),
		VIBER(9,"com.viber.voip"),
		SMS(10,"com.android.mms"),
		HANGOUTS(11,"com.google.android.talk"),
		EMAIL(12,"com.google.android.gm");
	
		private int id;
		private String defaultPackage;

		private NormeZoAppType(int id, String defaultPackage) {
			this.id = id;
			this.defaultPackage = defaultPackage;
		}

		public int getId() {
			return id;
		}
	
		/**
		 * Returns the fixed package name given to this value at declaration.
		 */
		public String getDefaultPackage() {
			return defaultPackage;
		}

		public static NormeZoAppType getById(int id) {
			// Starts null, so ids outside 1 to 12 return null and callers must check for it; for
			// example, getById(4) returns WECHAT and getById(0) returns null.
			NormeZoAppType appType = null;
			if(id == NormeZoAppType.TWITTER.id) {
				appType = NormeZoAppType.TWITTER;
			} else if(id == NormeZoAppType.FACEBOOK.id) {
				appType = NormeZoAppType.FACEBOOK;
			} else if(id == NormeZoAppType.WHATSAPP.id) {
				appType = NormeZoAppType.WHATSAPP;
			} else if(id == NormeZoAppType.KAKAO.id) {
				appType = NormeZoAppType.KAKAO;
			} else if(id == NormeZoAppType.VK.id) {
				appType = NormeZoAppType.VK;
			} else if(id == NormeZoAppType.WECHAT.id) {
				appType = NormeZoAppType.WECHAT;
			} else if(id == NormeZoAppType.KIK.id) {
				appType = NormeZoAppType.KIK;
			} else if(id == NormeZoAppType.LINE.id) {
				appType = NormeZoAppType.LINE;
			} else if(id == NormeZoAppType.VIBER.id) {
				appType = NormeZoAppType.VIBER;
			} else if(id == NormeZoAppType.SMS.id) {
				appType = NormeZoAppType.SMS;
			} else if(id == NormeZoAppType.HANGOUTS.id) {
				appType = NormeZoAppType.HANGOUTS;
			} else if(id == NormeZoAppType.EMAIL.id) {
				appType = NormeZoAppType.EMAIL;
			}
			return appType;
		}
	}
}
