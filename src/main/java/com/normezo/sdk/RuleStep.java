package com.normezo.sdk;

import java.util.Map;

/**
 * A new step starts valid. Type, priority and timestamp are fixed at construction.
 */
abstract class RuleStep {

	protected short stepType;
	private int priority;
	private boolean valid;
	private long timestamp;

	protected RuleStep(long timestamp, short stepType, int priority) {
		this.stepType = stepType;
		this.priority = priority;
		this.timestamp = timestamp;
		this.valid = true;
	}

	abstract  boolean matches(EventItem<?> event);

	boolean isValid() {
		return valid;
	}

	protected void setValid(boolean valid) {
		setValid(valid, null);
	}

	/**
	 * Marking a step invalid always logs, using a fresh Throwable when no cause is given. Marking
	 * it valid logs nothing.
	 */
	protected void setValid(boolean valid, Throwable error) {
		if (!valid ) {
			if( error == null){
				ErrorLogger.logError(new Throwable());
			}else{
				ErrorLogger.logError(error);
			}
		}
		this.valid = valid;
	}

	short getStepType() {
		return stepType;
	}

	int getPriority() {
		return priority;
	}

	/**
	 * Minutes take precedence over seconds. The text value is parsed, converted through
	 * NormeZoUtils, stored as the value of the same param object from the map, and that object
	 * is returned. Null is returned when neither key is present or the map is null or empty. A
	 * non-numeric text throws NumberFormatException to the caller.
	 */
	protected RuleParam<Long> resolveTimeParam(final long defaultVal, final Map<RuleParamType, RuleParam<?>> params) {
		RuleParam<Long> finalValue = null;

		if (params != null && !params.isEmpty()) {
			final long multiplier;

			final RuleParam<Long> minutes = (RuleParam<Long>) params.get(RuleParamType.RULE_STEP_PARAM_TYPE_MINUTES_PASSED);

			if (minutes != null) {
				finalValue = minutes;
				multiplier = NormeZoUtils.fromMinutes(Long.valueOf(finalValue.getTextValue()).longValue());
			} else {
				final RuleParam<Long> seconds = (RuleParam<Long>) params.get(RuleParamType.RULE_STEP_PARAM_TYPE_SECCONDS_PASSED);

				if (seconds != null) {
					finalValue = seconds;
					multiplier = NormeZoUtils.fromSeconds(Long.valueOf(finalValue.getTextValue()).longValue());
				} else {
					multiplier = -1;
				}
			}

			if (finalValue != null) {
				finalValue.setValue(Long.valueOf(multiplier));
			}
		}

		return finalValue;
	}

	/**
	 * Strips SdkCore.PAGE_NAME_PREFIX once, changing the shared param in place. A name that is
	 * empty after stripping gives null. Exceptions are logged, and the param is then returned as
	 * far as it got, possibly without a ClassInfo value.
	 */
	protected RuleParam<ClassInfo> resolvePageParam(final Map<RuleParamType, RuleParam<?>> params) {
		RuleParam<ClassInfo> pageParam = null;

		try {
			if (params != null && params.containsKey(RuleParamType.RULE_STEP_PARAM_TYPE_PAGE_NAME)) {
				pageParam = (RuleParam<ClassInfo>) params.get(RuleParamType.RULE_STEP_PARAM_TYPE_PAGE_NAME);

				if (pageParam.getTextValue().startsWith(SdkCore.PAGE_NAME_PREFIX)) {
					pageParam.setTextValue(pageParam.getTextValue().substring(SdkCore.PAGE_NAME_PREFIX.length()));
				}

				if (pageParam.getTextValue().length() == 0) {
					pageParam = null;
				} else {
					pageParam.setValue(new ClassInfo(pageParam.getTextValue()));
				}
			}
		}catch( Throwable error){
			ErrorLogger.logError(error);
		}

		return pageParam;
	}

	long getTimestamp() {
		return timestamp;
	}
}
