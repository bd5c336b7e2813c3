/*
 * Declares the single callback through which the SDK reports an event as an event type plus a
 * Bundle of data, and the three enums that describe such events. Each enum value carries a fixed
 * integer id, and each enum has a getById that maps an int back to a value, so events, results and
 * sub-results can be stored as plain ints and restored. Unknown ids do not throw: results map to
 * NONE, sub-results map to NONE, and event types map to REQUEST_FOR_RATE_EVENT.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * This interface contains the main callback method for callbacks 
 * from the NormeZo SDK's main functional operations. 
 * Implement this in order to be notified of the actual operations done in the NormeZo SDK.
 */
public interface NormeZoAdvancedListener<T extends Activity> {
	
	/**
	 * This method is the main callback in the operations of the SDK.
	 * 
	 * @param during The event type that this callback is offered for.
	 * @param data The data of the event that occurred.
	 */
	void onNormeZoEvent(NormeZoAdvancedListener.NormeZoEventTypes during, Bundle data);

	/**
	 * Outcome of an event. The ids are not contiguous (2 is unused and the internal values are
	 * negative), so lookups must go by id, not by ordinal.
	 */
	public enum NormeZoEventResult {
		INTERNAL_MANUAL_HANDLING(-998),
		INTERNAL_ERROR(-999),
		NONE(0),
		POSITIVE(1),
		POSTPONED(3),
		ERROR(4),
		FEEDBACK(5),
		DISMISSED_BY_BACK_BUTTON(6),
		CANCELED_BY_DEVELOPER(7),
		DISPLAYED(8)
		;
	
		private int id;
	
		private NormeZoEventResult(int id) {
			this.id = id;
		}
	
		int getId() {
			return id;
		}
	
		/* package */ boolean isEventFinishedEventResult() {
			// DISPLAYED, NONE and INTERNAL_MANUAL_HANDLING return false, because no case sets the
			// flag for them.
			boolean isFinishedEvent = false;
			switch(this) {
			case INTERNAL_ERROR:
			case POSITIVE:
			case POSTPONED:
			case ERROR:
			case FEEDBACK:
			case DISMISSED_BY_BACK_BUTTON:
			case CANCELED_BY_DEVELOPER:
				isFinishedEvent = true;
			}
			return isFinishedEvent;
		}
	
		/* package */ boolean isUserVisibleAndFinishedEventResult() {
			// This check differs from the finished check: DISPLAYED counts here, while ERROR,
			// INTERNAL_ERROR and CANCELED_BY_DEVELOPER do not. So POSITIVE passes both checks, and
			// DISPLAYED passes only this one.
			boolean isInvite = false;
			switch(this) {
			case POSITIVE:
			case POSTPONED:
			case FEEDBACK:
			case DISMISSED_BY_BACK_BUTTON:
			case DISPLAYED:
				isInvite = true;
			}
			return isInvite;
		}
	
		/* package */ static NormeZoEventResult getById(int id) {
			// Starts at NONE, so any id without a match, such as 2 or 42, returns NONE rather than
			// null; id 0 also yields NONE through this default.
			NormeZoEventResult result = NONE;
			if(id == POSITIVE.id) {
				result = POSITIVE;
			} else if(id == POSTPONED.id) {
				result = POSTPONED;
			} else if(id == ERROR.id) {
				result = ERROR;
			} else if(id == FEEDBACK.id) {
				result = FEEDBACK;
			} else if(id == DISMISSED_BY_BACK_BUTTON.id) {
				result = DISMISSED_BY_BACK_BUTTON;
			} else if(id == CANCELED_BY_DEVELOPER.id) {
				result = CANCELED_BY_DEVELOPER;
			} else if(id == INTERNAL_ERROR.id) {
				result = INTERNAL_ERROR;
			} else if(id == DISPLAYED.id) {
				result = DISPLAYED;
			} else if(id == INTERNAL_MANUAL_HANDLING.id) {
				result = INTERNAL_MANUAL_HANDLING;
			}
			return result;
		}
	}

	/**
	 * Finer detail for a result; the ids run from 0 to 8 with no gaps.
	 */
	public enum NormeZoEventSubResult {
		NONE(0),
		ERROR_OPENING_APPSTORE(1),
		ERROR_APP_PACKAGE_DOESNT_EXIST(2),
		TRIGGERED_ACTION_RESULT_OK(3),
		POSITIVE(4),
		NEGATIVE(5),
		ERROR_MSG_NULL(6),
		ERROR_ACTIVITY_NOT_FOUND(7),
		ERROR_OPENNING_ACTIVITY(8)
		;
	
		private int id;
	
		private NormeZoEventSubResult(int id) {
			this.id = id;
		}
	
		public int getId() {
			return id;
		}
	
		public static NormeZoEventSubResult getById(int id) {
			// Unmatched ids, including 0, return NONE.
			NormeZoEventSubResult result = NONE;
			if(id == ERROR_OPENING_APPSTORE.id) {
				result = ERROR_OPENING_APPSTORE;
			} else if(id == ERROR_APP_PACKAGE_DOESNT_EXIST.id) {
				result = ERROR_APP_PACKAGE_DOESNT_EXIST;
			} else if(id == TRIGGERED_ACTION_RESULT_OK.id) {
				result = TRIGGERED_ACTION_RESULT_OK;
			} else if(id == POSITIVE.id) {
				result = POSITIVE;
			} else if(id == NEGATIVE.id) {
				result = NEGATIVE;
			} else if(id == ERROR_MSG_NULL.id) {
				result = ERROR_MSG_NULL;
			} else if(id == ERROR_ACTIVITY_NOT_FOUND.id) {
				result = ERROR_ACTIVITY_NOT_FOUND;
			} else if(id == ERROR_OPENNING_ACTIVITY.id) {
				result = ERROR_OPENNING_ACTIVITY;
			}
			return result;
		}
	}

	/**
	 * Every event kind except REQUEST_FOR_RATE_EVENT is tied to an app type; ids 2 and 8 are
	 * unused.
	 */
	public enum NormeZoEventTypes {
		REQUEST_FOR_RATE_EVENT(1),
		FEEDBACK_EVENT(3,NormeZoGeneralCons.NormeZoAppType.EMAIL),
		SHARE_APP_TO_TWITTER_EVENT(4,NormeZoGeneralCons.NormeZoAppType.TWITTER),
		SHARE_APP_TO_FACEBOOK_EVENT(5,NormeZoGeneralCons.NormeZoAppType.FACEBOOK),
		SHARE_APP_TO_WHATSAPP_EVENT(6,NormeZoGeneralCons.NormeZoAppType.WHATSAPP),
		SHARE_APP_TO_WECHAT_EVENT(7,NormeZoGeneralCons.NormeZoAppType.WECHAT),
		SHARE_APP_TO_KAKAO_EVENT(9,NormeZoGeneralCons.NormeZoAppType.KAKAO),
		SHARE_APP_TO_VK_EVENT(10,NormeZoGeneralCons.NormeZoAppType.VK),
		SHARE_APP_TO_KIK_EVENT(11,NormeZoGeneralCons.NormeZoAppType.KIK),
		SHARE_APP_TO_LINE_EVENT(12, NormeZoGeneralCons.NormeZoAppType.LINE),
		SHARE_APP_TO_VIBER_EVENT(13, NormeZoGeneralCons.NormeZoAppType.VIBER),
		SHARE_APP_TO_SMS_EVENT(14, NormeZoGeneralCons.NormeZoAppType.SMS),
		SHARE_APP_TO_GOOGLE_HANGOUTS(15, NormeZoGeneralCons.NormeZoAppType.HANGOUTS);
		;

		private int id;

		/**
		 * Stays null for REQUEST_FOR_RATE_EVENT, which uses the one-argument constructor, so
		 * callers of getAppType must handle null.
		 */
		private NormeZoGeneralCons.NormeZoAppType appType;

		private NormeZoEventTypes(int id) {
			this.id = id;
		}
	
		private NormeZoEventTypes(int id,
				NormeZoGeneralCons.NormeZoAppType appType) {
			this.id = id;
			this.appType = appType;
		}

		public NormeZoGeneralCons.NormeZoAppType getAppType() {
			return appType;
		}

		public int getId() {
			return id;
		}

		public static NormeZoEventTypes getById(int id) {
			// Defaults to REQUEST_FOR_RATE_EVENT, so an unknown id such as 2 or 8 gives the same
			// result as id 1; call isValidType first when that matters.
			NormeZoEventTypes type = REQUEST_FOR_RATE_EVENT;
			if(id == REQUEST_FOR_RATE_EVENT.id) {
				type = REQUEST_FOR_RATE_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_TWITTER_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_FACEBOOK_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_KAKAO_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_KAKAO_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_WECHAT_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_WECHAT_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_VK_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_VK_EVENT;
			} else if(id == NormeZoEventTypes.FEEDBACK_EVENT.id) {
				type = NormeZoEventTypes.FEEDBACK_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_KIK_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_KIK_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_LINE_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_LINE_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_VIBER_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_VIBER_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_SMS_EVENT.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_SMS_EVENT;
			} else if(id == NormeZoEventTypes.SHARE_APP_TO_GOOGLE_HANGOUTS.id) {
				type = NormeZoEventTypes.SHARE_APP_TO_GOOGLE_HANGOUTS;
			}
			return type;
		}

		/**
		 * Scans values() linearly and is true only for the 13 declared ids; for example, 15 gives
		 * true and 8 gives false.
		 */
		public static boolean isValidType(int id) {
			boolean found = false;
			for (NormeZoEventTypes t : NormeZoEventTypes.values()) {
				if(t.id == id) {
					found = true;
					break;
				}
			}
			return found;
		}
	}
}
