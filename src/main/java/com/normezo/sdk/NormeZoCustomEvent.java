/*
 * Defines the rating-like results and the event kinds an app can report as custom events. Results
 * carry ids 1 to 5 with a reverse lookup, while event types have no explicit ids.
 */
package com.normezo.sdk;

public class NormeZoCustomEvent {

	public static enum NormeZoCustomEventResult {
		POSITIVE(1),
		VERY_POSITIVE(2),
		NEUTRAL(3),
		NEGATIVE(4),
		VERY_NEGATIVE(5);
		private int id;
		NormeZoCustomEventResult(int id) {
			this.id = id;
		}
		int getId() {
			return id;
		}
		static NormeZoCustomEventResult getById(int id) {
			// Starts null, so an unmatched id such as 0 or 6 returns null; isValid depends on
			// this.
			NormeZoCustomEventResult customResult = null;
			if(POSITIVE.getId() == id) {
				customResult = POSITIVE;
			} else if(VERY_POSITIVE.getId() == id) {
				customResult = VERY_POSITIVE;
			} else if(NEGATIVE.getId() == id) {
				customResult = NEGATIVE;
			} else if(VERY_NEGATIVE.getId() == id) {
				customResult = VERY_NEGATIVE;
			} else if(NEUTRAL.getId() == id) {
				customResult = NEUTRAL;
			}
			return customResult;
		}
	
		static boolean isValid(int id) {
			return getById(id) != null;
		}
	
		/**
		 * NEUTRAL, id 3, sits in the middle of the five-step scale.
		 */
		static NormeZoCustomEventResult defaultCustomEventResult() {
			return NEUTRAL;
		}
	}

	public static enum NormeZoCustomEventType {
		REPORT_INTERNAL_RATE_EVENT,
		SHARE_APP_TO_FACEBOOK,
		SHARE_APP_TO_TWITTER,
		NEGATIVE_USER_SESSION,
		POSITIVE_FEEDBACK,
		NEGATIVE_FEEDBACK,
		GAME_BEGIN,
		GAME_OVER,
		GAME_PAUSE,
		GAME_RESUME,
		GAME_OUT_OF_LIVES,
		GAME_BONUS_GIVEN,
		GAME_BREAK_RECORD,
		GAME_LEVEL_START,
		GAME_LEVEL_FAILED,
		GAME_LEVEL_COMPLETED,
		STORE_ENTERED,
		STORE_ITEM_VIEW,
		STORE_ITEM_BUY_INIT,
		STORE_ITEM_BUY_FAILED,
		STORE_ITEM_BUY_SUCCESS,
		STORE_EXIT,
	}
}
