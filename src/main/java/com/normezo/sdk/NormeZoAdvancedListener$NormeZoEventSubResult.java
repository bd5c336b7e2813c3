package com.normezo.sdk;

/**
 * Secondary outcome detail for an event, mapped from a fixed integer id.
 */
public enum NormeZoAdvancedListener$NormeZoEventSubResult {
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
	
	private NormeZoAdvancedListener$NormeZoEventSubResult(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public static NormeZoAdvancedListener$NormeZoEventSubResult getById(int id) {
		// Any id not listed, including 0, yields NONE rather than null.
		NormeZoAdvancedListener$NormeZoEventSubResult result = NONE;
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
