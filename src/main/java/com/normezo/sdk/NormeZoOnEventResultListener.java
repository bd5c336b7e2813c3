package com.normezo.sdk;

/**
 * This interface contains the callback methods for the results
 * of the NormeZo SDK's events. 
 * Implement this in order to be notified of the results of the operations done in the NormeZo SDK.
 */
public interface NormeZoOnEventResultListener {
	
	/**
	 * Called with the final result of an event of the given type.
	 */
	void onNormeZoEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType,
			NormeZoAdvancedListener.NormeZoEventResult result);
	
	/**
	 * Called when the user chooses feedback for the given event type.
	 */
	boolean onNormeZoUserFeedback(NormeZoAdvancedListener.NormeZoEventTypes eventType);
}
