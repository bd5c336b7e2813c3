package com.normezo.sdk;

/**
 * Target apps for sharing, each with a stable id and the package name tried by default.
 */
public enum NormeZoGeneralCons$NormeZoAppType {
	/**
	 * Ids 1 to 12 are used by getById and must stay unique.
	 */
	TWITTER(1,"com.twitter.android"),
	FACEBOOK(2,"com.facebook.katana"),
	WHATSAPP(3,"com.whatsapp"),
	WECHAT(4,"com.tencent.mm"),
	KAKAO(5,"com.kakao.talk"),
	VK(6,"com.vkontakte.android"),
	KIK(7,"kik.android"),
	LINE(8, "jp.naver.line.android"),
	VIBER(9,"com.viber.voip"),
	/**
	 * Package used by default for SMS.
	 */
	SMS(10,"com.android.mms"),
	HANGOUTS(11,"com.google.android.talk"),
	/**
	 * EMAIL is the app type of FEEDBACK_EVENT.
	 */
	EMAIL(12,"com.google.android.gm");
	
	private int id;
	private String defaultPackage;

	private NormeZoGeneralCons$NormeZoAppType(int id, String defaultPackage) {
		this.id = id;
		this.defaultPackage = defaultPackage;
	}

	public int getId() {
		return id;
	}
	
	public String getDefaultPackage() {
		return defaultPackage;
	}

	public static NormeZoGeneralCons$NormeZoAppType getById(int id) {
		// Returns null for any id outside 1 to 12, so callers must handle a missing app type.
		NormeZoGeneralCons$NormeZoAppType appType = null;
		if(id == NormeZoGeneralCons$NormeZoAppType.TWITTER.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.TWITTER;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.FACEBOOK.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.FACEBOOK;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.WHATSAPP.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.WHATSAPP;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.KAKAO.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.KAKAO;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.VK.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.VK;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.WECHAT.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.WECHAT;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.KIK.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.KIK;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.LINE.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.LINE;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.VIBER.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.VIBER;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.SMS.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.SMS;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.HANGOUTS.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.HANGOUTS;
		} else if(id == NormeZoGeneralCons$NormeZoAppType.EMAIL.id) {
			appType = NormeZoGeneralCons$NormeZoAppType.EMAIL;
		}
		return appType;
	}
}
