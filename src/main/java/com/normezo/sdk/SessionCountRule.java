/*
 * Condition that compares the tracked session count with a positive configured count. Two such
 * conditions count as the same rule when their count params are equal.
 */
package com.normezo.sdk;

import java.util.Map;

final class SessionCountRule extends RuleCondition {

    private RuleParam<Long> sessionCountParam;

    SessionCountRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            if (null == params || params.isEmpty()) {
                setValid(false);
                return;
            }

            // Resolve count param
            if (!params.containsKey(RuleParamType.RULE_STEP_PARAM_TYPE_SESSION_COUNT)) {
                setValid(false);
                return;
            }

            sessionCountParam = (RuleParam<Long>) params.get(RuleParamType.RULE_STEP_PARAM_TYPE_SESSION_COUNT);
            // The count text is parsed here; missing or non-numeric text throws and invalidates
            // the condition, and 0 or below is rejected.
            sessionCountParam.setValue(Long.valueOf(sessionCountParam.getTextValue()));
            if ((null == sessionCountParam.getValue()) || (sessionCountParam.getValue().longValue() <= 0)) {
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
            // A missing or inactive tracker leaves result false.
            SessionTracker tracker = SessionTracker.getCurrent();
            if ((null != tracker) && (tracker.isActive())) {
                // A session count of 0 never matches
                if (tracker.getSessionCount() != 0) {
                    // For example, a tracked count of 5 is boxed and tested against the configured
                    // count under the param's comparison.
                    if (sessionCountParam.matches(Long.valueOf(tracker.getSessionCount()))) {
                        result = true;
                    }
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
        if ((step != null) && (step instanceof SessionCountRule)) {
            SessionCountRule rule = (SessionCountRule) step;
            // Equality is left to RuleParam.equals; steps of another type never match.
            if (sessionCountParam.equals(rule.sessionCountParam)) {
                result = true;
            }
        }
        return result;
    }

}
