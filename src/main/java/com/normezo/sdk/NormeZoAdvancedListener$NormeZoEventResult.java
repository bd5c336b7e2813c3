package com.normezo.sdk;

/**
 * Result of an SDK event, each with a fixed integer id that getById maps back; ids 2 and negative
 * values other than -998 and -999 are not used.
 */
public enum NormeZoAdvancedListener$NormeZoEventResult {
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
	
	private NormeZoAdvancedListener$NormeZoEventResult(int id) {
		this.id = id;
	}
	
	int getId() {
		return id;
	}
	
	/* package */ boolean isEventFinishedEventResult() {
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
	
	/* package */ static NormeZoAdvancedListener$NormeZoEventResult getById(int id) {
		// Unknown ids fall back to NONE, never null.
		NormeZoAdvancedListener$NormeZoEventResult result = NONE;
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
