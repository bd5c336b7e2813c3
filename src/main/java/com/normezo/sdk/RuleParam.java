/*
 * Holds one rule parameter read from JSON: its type, raw text, a comparison code, and a typed
 * value that callers fill in later with setValue. The JSON constructor checks the comparison
 * against the type's allowed set. matches turns the sign of a compareTo result into a yes or no
 * for that comparison code. Equality and hashing use only type, text and comparison, so the typed
 * value and the validity flag never affect them.
 */
package com.normezo.sdk;

import org.json.JSONObject;

class RuleParam<T extends Comparable> {
	private RuleParamType type;
	private String textValue;
	private T value;
	private short comparison;
	private boolean valid;

	@SuppressWarnings("unused")
	public RuleParam()
	{
		
	}

	/**
	 * An unknown paramType code makes the param invalid, and so does a nonzero "A" code outside
	 * the type's allowed set. A missing or zero "A" takes the type's default comparison; for
	 * example, page name (code 1) gets 3.
	 */
	RuleParam(JSONObject param) {
		valid = true;
		type = RuleParamType.fromCode(param.optInt("paramType"));
		if (type == null) {
			valid = false;
		} else {
			textValue = param.optString("value");
			comparison = (short) param.optInt("A", 0);
			if (comparison == 0) {
				comparison = type.getValueType();
			} else {
				if( !type.getAllowedTypes().contains(comparison)){
					valid = false;
				}
			}
		}
	}

	boolean isValid( ){
		return valid;
	}

	RuleParamType getType() {
			return type;
	}

	String getTextValue() {
			return textValue;
	}

	short getComparison() {
			return comparison;
	}

	@SuppressWarnings("unused")
	void setValue(T value) {
			this.value = value;
	}

	T getValue() {
			return value;
	}

	/**
	 * A TextMatcher argument is compared against the stored value with the argument first; any
	 * other value is compared with the stored value first. Example: the argument "HomeActivity"
	 * against the stored "home" scores 1, which passes codes 2, 3, 5 and 6. Equal texts score 0,
	 * which passes 1, 3, 6 and 8.
	 */
	@SuppressWarnings("unchecked")
	boolean matches(T another) {
			boolean retVal = false;
			final int matcher;

			if (another instanceof TextMatcher) {
				if (another == null) {
					matcher = -1;
				} else {
					matcher = ((TextMatcher) another).compareTo(getValue());
				}
			} else {
				matcher = getValue().compareTo(another);
			}

			if (matcher > 0) {
				if (comparison == 5 || comparison == 6 || comparison == 2 || comparison == 3) {
					retVal = true;
				}
			} else if (matcher < 0) {
				if (comparison == 7 || comparison == 8 || comparison == 2 || comparison == 4) {
					retVal = true;
				}
			} else if (comparison == 1 || comparison == 3 || comparison == 6 || comparison == 8) {
				retVal = true;
			}

			return retVal;
	}

	@SuppressWarnings("unused")
	void setType(RuleParamType type) {
			this.type = type;
	}

	@SuppressWarnings("unused")
	void setTextValue(String textValue) {
			this.textValue = textValue;
	}

	@SuppressWarnings("unused")
	void setComparison(short comparison) {
			this.comparison = comparison;
	}

	@SuppressWarnings("unused")
	void setValid(boolean valid) {
			this.valid = valid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + comparison;
		result = prime * result + ((textValue == null) ? 0 : textValue.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof RuleParam)) {
			return false;
		}
		RuleParam other = (RuleParam) obj;
		if (comparison != other.comparison) {
			return false;
		}
		if (textValue == null) {
			if (other.textValue != null) {
				return false;
			}
		} else if (!textValue.equals(other.textValue)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}
	
	
}
