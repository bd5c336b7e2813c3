package com.normezo.sdk;

/**
 * Event types with stable ids; ids 2 and 8 are skipped, so ids are not ordinals and must not be
 * renumbered.
 */
public enum NormeZoAdvancedListener$NormeZoEventTypes {
	REQUEST_FOR_RATE_EVENT(1),
	/**
	 * Every type except REQUEST_FOR_RATE_EVENT carries an app type; that one keeps appType null.
	 */
	FEEDBACK_EVENT(3,NormeZoGeneralCons$NormeZoAppType.EMAIL),
	SHARE_APP_TO_TWITTER_EVENT(4,NormeZoGeneralCons$NormeZoAppType.TWITTER),
	SHARE_APP_TO_FACEBOOK_EVENT(5,NormeZoGeneralCons$NormeZoAppType.FACEBOOK),
	SHARE_APP_TO_WHATSAPP_EVENT(6,NormeZoGeneralCons$NormeZoAppType.WHATSAPP),
	SHARE_APP_TO_WECHAT_EVENT(7,NormeZoGeneralCons$NormeZoAppType.WECHAT),
	SHARE_APP_TO_KAKAO_EVENT(9,NormeZoGeneralCons$NormeZoAppType.KAKAO),
	SHARE_APP_TO_VK_EVENT(10,NormeZoGeneralCons$NormeZoAppType.VK),
	SHARE_APP_TO_KIK_EVENT(11,NormeZoGeneralCons$NormeZoAppType.KIK),
	SHARE_APP_TO_LINE_EVENT(12, NormeZoGeneralCons$NormeZoAppType.LINE),
	SHARE_APP_TO_VIBER_EVENT(13, NormeZoGeneralCons$NormeZoAppType.VIBER),
	SHARE_APP_TO_SMS_EVENT(14, NormeZoGeneralCons$NormeZoAppType.SMS),
	SHARE_APP_TO_GOOGLE_HANGOUTS(15, NormeZoGeneralCons$NormeZoAppType.HANGOUTS);
	;

	private int id;

	private NormeZoGeneralCons$NormeZoAppType appType;

	private NormeZoAdvancedListener$NormeZoEventTypes(int id) {
		this.id = id;
	}
	
	private NormeZoAdvancedListener$NormeZoEventTypes(int id,
			NormeZoGeneralCons$NormeZoAppType appType) {
		this.id = id;
		this.appType = appType;
	}

	/**
	 * Returns null for REQUEST_FOR_RATE_EVENT.
	 */
	public NormeZoGeneralCons$NormeZoAppType getAppType() {
		return appType;
	}

	public int getId() {
		return id;
	}

	public static NormeZoAdvancedListener$NormeZoEventTypes getById(int id) {
		// Unknown ids return REQUEST_FOR_RATE_EVENT, so callers must check isValidType first to
		// tell a real id 1 from garbage.
		NormeZoAdvancedListener$NormeZoEventTypes type = REQUEST_FOR_RATE_EVENT;
		if(id == REQUEST_FOR_RATE_EVENT.id) {
			type = REQUEST_FOR_RATE_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_KAKAO_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_KAKAO_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_WECHAT_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_WECHAT_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_VK_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_VK_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.FEEDBACK_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.FEEDBACK_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_KIK_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_KIK_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_LINE_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_LINE_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_VIBER_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_VIBER_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_SMS_EVENT.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_SMS_EVENT;
		} else if(id == NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_GOOGLE_HANGOUTS.id) {
			type = NormeZoAdvancedListener$NormeZoEventTypes.SHARE_APP_TO_GOOGLE_HANGOUTS;
		}
		return type;
	}

	/**
	 * Linear scan over values(); true only for an id declared above, for example 8 gives false.
	 */
	public static boolean isValidType(int id) {
		boolean found = false;
		for (NormeZoAdvancedListener$NormeZoEventTypes t : NormeZoAdvancedListener$NormeZoEventTypes.values()) {
			if(t.id == id) {
				found = true;
				break;
			}
		}
		return found;
	}
}
