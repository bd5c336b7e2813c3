/*
 * Matches when the time since the tracked session's recorded start satisfies the time param. With
 * no tracker, an inactive one, or a start of 0, it never matches.
 */
package com.normezo.sdk;

import java.util.Map;

final class LastSessionRule extends RuleStep {

    private RuleParam<Long> timeParam;

    LastSessionRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            timeParam = resolveTimeParam(id, params);
            // A negative value, including -1, leaves the step invalid.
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
            if ((null != tracker) && (tracker.isActive())) {
                // Without a recorded session start, this check fails
                if (tracker.getLastSessionStart() == 0) {
                    return result;
                }

                long now = ConfigValueParser.currentTime();
                // For example, now 9000 and a last session start of 6000 give 3000 to test.
                long lastStart = now - tracker.getLastSessionStart();
                if (timeParam.matches(Long.valueOf(lastStart))) {
                    result = true;
                }
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
        }
        return result;
    }

}
