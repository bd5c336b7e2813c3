/*
 * Creates the EventRule subclass selected by the integer "ruleActionType". Feedback maps to
 * FeedbackRule, rate request maps to RateRequestRule, and all eleven share types map to ShareConf.
 * An invalid or unlisted id returns null.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import org.json.JSONObject;

class Factory {

	static EventRule create(JSONObject obj) {
		EventRule rule=null;
		try {
			int typeId=obj.optInt("ruleActionType");
			if(NormeZoEventTypes.isValidType(typeId)) {
				NormeZoEventTypes type=NormeZoEventTypes.getById(typeId);
				switch(type) {
					case FEEDBACK_EVENT:
						rule=new FeedbackRule();
						break;
					case REQUEST_FOR_RATE_EVENT:
						rule=new RateRequestRule();
						break;
					case SHARE_APP_TO_FACEBOOK_EVENT:
					case SHARE_APP_TO_GOOGLE_HANGOUTS:
					case SHARE_APP_TO_KAKAO_EVENT:
					case SHARE_APP_TO_KIK_EVENT:
					case SHARE_APP_TO_LINE_EVENT:
					case SHARE_APP_TO_SMS_EVENT:
					case SHARE_APP_TO_TWITTER_EVENT:
					case SHARE_APP_TO_VIBER_EVENT:
					case SHARE_APP_TO_VK_EVENT:
					case SHARE_APP_TO_WECHAT_EVENT:
					case SHARE_APP_TO_WHATSAPP_EVENT:
						rule=new ShareConf();
						break;
					default:
						rule=null;
						break;
				}
				if(rule!=null) {
					// Activation comes before load so that a subclass load can switch the rule
					// off, as FeedbackRule does when it has no app type.
					rule.setActive(true);
					rule.load(type, obj);
				}
			}
		} catch(Throwable e) {
			ErrorLogger.logError(obj.toString(), e);
			rule=null;
		}
		return rule;
	}
}
