/*
 * Builds a rule from JSON and checks class names against its substring include list ("D") and
 * exclude list ("E"). It evaluates its criteria against shared lists of completed and failed
 * conditions, and evaluation adds each newly decided condition to one of them, so later rules
 * reuse the result. Equality and hashing depend only on the id and the runtime class.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class EventRule {

	private NormeZoAdvancedListener.NormeZoEventTypes type;

	private Set<String> includeValues;

	private Set<String> excludeValues;

	private List<RuleCondition> criteria;

	private long timeToActivate;

	private List<RuleStep> conditions;

	private boolean active;

	private long id;

	protected void load(NormeZoEventTypes type,JSONObject object) {
		// optLong yields 0 when a key is missing, so a rule without "id" or
		// "timeToActivateInSeconds" gets 0. Each set stays null when its key is absent, null or an
		// empty array, and empty strings are skipped.
		this.id=object.optLong("id");
		this.timeToActivate=object.optLong("timeToActivateInSeconds");
		this.type=type;
		if(!object.isNull("D")) {
			JSONArray includeArray=object.optJSONArray("D");
			if(includeArray!=null && includeArray.length()>0) {
				this.includeValues=new HashSet<String>(includeArray.length());
				for(int k=0;k<includeArray.length();k++) {
					if(!TextUtils.isEmpty(includeArray.optString(k))) {
						this.includeValues.add(includeArray.optString(k));
					}
				}
			}
		}
		if(!object.isNull("E")) {
			JSONArray excludeArray=object.optJSONArray("E");
			if(excludeArray!=null && excludeArray.length()>0) {
				this.excludeValues=new HashSet<String>(excludeArray.length());
				for(int k=0;k<excludeArray.length();k++) {
					if(!TextUtils.isEmpty(excludeArray.optString(k))) {
						this.excludeValues.add(excludeArray.optString(k));
					}
				}
			}
		}
	}

	long getId() {
		return this.id;
	}

	NormeZoEventTypes getType() {
		return this.type;
	}
	
	long getTimeToActivate() {
		return this.timeToActivate;
	}

	List<RuleStep> getConditions() {
		return conditions;
	}

	void setConditions(List<RuleStep> conditions) {
		this.conditions=conditions;
	}

	boolean hasConditions() {
		return conditions!=null && conditions.size()!=0;
	}

	@Override
	public int hashCode() {
		final int prime=31;
		int result=1;
		// Folds the 64-bit id into an int by XOR-ing its high and low halves.
		result=prime*result+(int)(id^(id>>>32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj) {
			return true;
		}
		if(obj==null) {
			return false;
		}
		// Compares runtime classes, so two different rule subclasses with the same id are never
		// equal.
		if(getClass()!=obj.getClass()) {
			return false;
		}
		EventRule other=(EventRule)obj;
		if(id!=other.id) {
			return false;
		}
		return true;
	}

	boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active=active;
	}

	// Checks the class name against the include ("D") and exclude ("E") lists
	boolean matches(ClassInfo cr) {
		// matched stays true in these cases: both sets are null; both sets are empty; an include
		// entry hits and there is no exclude list; there is only an exclude list and no entry
		// hits; or an include entry hits and no exclude entry hits. For example, with include
		// {"Main"} and exclude {"MainSettings"}, "app.MainActivity" gives true and
		// "app.MainSettingsActivity" gives false. An include set that is null combined with an
		// empty exclude set gives false.
		boolean matched=true;
		try {
			if((this.includeValues!=null || this.excludeValues!=null)
			&& (!(this.includeValues!=null && this.includeValues.isEmpty() && this.excludeValues!=null && this.excludeValues.isEmpty()))
			&& !(this.includeValues!=null && !this.includeValues.isEmpty() && containsAny(this.includeValues, cr.getClassName()) && (this.excludeValues==null || this.excludeValues.isEmpty()))
			&& !(((this.includeValues==null || this.includeValues.isEmpty()) && this.excludeValues!=null && !this.excludeValues.isEmpty() && !containsAny(this.excludeValues,cr.getClassName())))
			&& !(this.includeValues!=null && !this.includeValues.isEmpty() && containsAny(this.includeValues, cr.getClassName()) && this.excludeValues!=null && !this.excludeValues.isEmpty() && !containsAny(this.excludeValues, cr.getClassName()))) {
				matched=false;
			}
		} catch(Throwable e) {
			ErrorLogger.logException(e);
			matched=false;
		}
		if(ErrorLogger.isDebugEnabled()) {
			ErrorLogger.debug(cr.getClassName()+'-'+"[a]"+'-'+matched);
		}
		return matched;
	}

	/**
	 * Substring test rather than equality. It returns true on the first element that text
	 * contains, and false for an empty set.
	 */
	private boolean containsAny(Set<String> values,String text) {
		boolean found=false;
		for(String s : values) {
			found=text.contains(s);
			if(found) {
				break;
			}
		}
		return found;
	}

	void setCriteria(List<RuleCondition> criteria) {
		this.criteria=criteria;
	}

	boolean evaluate(List<RuleCondition> actionComplete,List<RuleCondition> actionFailed) {
		// A rule with no criteria always passes.
		if(this.criteria==null || this.criteria.isEmpty()) {
			return true;
		}
		boolean passed=true;
		// For each criterion, a match in actionComplete passes and a match in actionFailed fails.
		// Otherwise condition.matches(null) decides, and the criterion is appended to the list for
		// its outcome.
		for(RuleCondition condition : criteria) {
			boolean found=false;
			if(actionComplete!=null) {
				for(RuleCondition t : actionComplete) {
					if(t.matchesRule(condition)) {
						found=true;
						break;
					}
				}
			}
			if(found) {
				// passed can only turn false, and once false the loop breaks.
				passed&=true;
			} else {
				found=false;
				if(actionFailed!=null) {
					for(RuleCondition t : actionFailed) {
						if(t.matchesRule(condition)) {
							found=true;
							break;
						}
					}
				}
				if(found) {
					passed&=false;
				} else {
					passed&=condition.matches((EventItem) null);
					if(passed) {
						actionComplete.add(condition);
					} else {
						actionFailed.add(condition);
					}
				}
			}
			if(ErrorLogger.isDebugEnabled()) {
				if(passed) {
					ErrorLogger.debug(type+" [r] "+this.id+" [s] "+condition.getTimestamp()+" [t] "+(int)condition.getStepType()+" [PASS]");
				} else {
					ErrorLogger.debug(type+" [r] "+this.id+" [s] "+condition.getTimestamp()+" [t] "+(int)condition.getStepType()+" [NOT PASS]");
				}
			}
			// On the first failing criterion, an EventReport with code 3 and that criterion's
			// timestamp is executed, and the remaining criteria are not checked.
			if(!passed) {
				new EventReport(ImageLoaderHolder.getInstance().getContext(), this.id, (byte) 3, condition.getTimestamp()).execute();
				break;
			}
		}
		return passed;
	}
}
