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
	void onNormeZoEvent(NormeZoAdvancedListener$NormeZoEventTypes during, Bundle data);
}
