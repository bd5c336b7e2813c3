package com.normezo.sdk;

/**
 * Custom event result ids run from 1 to 5.
 */
public enum NormeZoCustomEvent$NormeZoCustomEventResult {
	POSITIVE(1),
	VERY_POSITIVE(2),
	NEUTRAL(3),
	NEGATIVE(4),
	VERY_NEGATIVE(5);
	private int id;
	NormeZoCustomEvent$NormeZoCustomEventResult(int id) {
		this.id = id;
	}
	int getId() {
		return id;
	}
	static NormeZoCustomEvent$NormeZoCustomEventResult getById(int id) {
		// Unlike the other lookups, an unknown id yields null here, which isValid relies on.
		NormeZoCustomEvent$NormeZoCustomEventResult customResult = null;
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
	 * Used when no valid result is given.
	 */
	static NormeZoCustomEvent$NormeZoCustomEventResult defaultCustomEventResult() {
		return NEUTRAL;
	}
}
