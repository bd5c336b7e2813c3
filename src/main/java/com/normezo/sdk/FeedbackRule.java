/*
 * A feedback rule that also takes the app type from its event type and reads an ordered string
 * list from "B".
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedbackRule extends EventRule {

	private NormeZoAppType appType;

	private List<String> values;

	@Override
	protected void load(NormeZoEventTypes type, JSONObject object) {
		super.load(type, object);
		this.appType=type.getAppType();
		if(this.appType==null) {
			// A null app type deactivates the rule and leaves values null.
			setActive(false);
		} else  {
			if(!object.isNull("B")) {
				JSONArray valuesArray=object.optJSONArray("B");
				if(valuesArray!=null && valuesArray.length()>0) {
					values=new ArrayList<String>(valuesArray.length());
					for(int k=0;k<valuesArray.length();k++) {
						// Unlike the include and exclude sets, empty strings are kept here and the
						// order of the JSON array is preserved.
						values.add(k, valuesArray.optString(k));
					}
				}
			}
		}
	}

	NormeZoAppType getAppType() {
		return appType;
	}

	List<String> getValues() {
		return values;
	}

	boolean hasValues() {
		return values!=null && !values.isEmpty();
	}
}
