/*
 * Condition that measures the time since the tracked last session ended and tests it against the
 * time param. Two such conditions count as the same rule when their time params are equal.
 */
package com.normezo.sdk;

import java.util.Map;

final class LastSessionTimeRule extends RuleCondition {

    private RuleParam<Long> timeParam;

    LastSessionTimeRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            timeParam = resolveTimeParam(id, params);
            // A negative value, including -1, leaves the condition invalid.
            if ((null == timeParam) || (timeParam.getValue() == -1) || (timeParam.getValue() < 0)) {
                setValid(false);
                return;
            }
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        boolean result = false;
        try {
            SessionTracker tracker = SessionTracker.getCurrent();
            // A missing or inactive tracker, or an end of 0, yields false.
            if ((null != tracker) && (tracker.isActive())) {
                long lastSessionEnd = tracker.getLastSessionEnd();
                if (lastSessionEnd == 0) { // No recorded session end
                    return result;
                }
                long now = ConfigValueParser.currentTime();
                // For example, now 7200 and a last end of 3600 give 3600 to test.
                long lastEnd = now - lastSessionEnd;
                if (timeParam.matches(Long.valueOf(lastEnd))) {
                    result = true;
                }
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
        }
        return result;
    }

    @Override
    boolean matchesRule(RuleStep step) {
        boolean result = false;
        if ((step != null) && (step instanceof LastSessionTimeRule)) {
            LastSessionTimeRule rule = (LastSessionTimeRule) step;
            // Equality is delegated to RuleParam.equals; a null step or one of another type is
            // never the same rule.
            if (timeParam.equals(rule.timeParam)) {
                result = true;
            }
        }
        return result;
    }
}
