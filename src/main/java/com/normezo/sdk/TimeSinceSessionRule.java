/*
 * Measures the time between now and the report target's session start, and matches when the time
 * param accepts it.
 */
package com.normezo.sdk;

import java.util.Map;

/**
 * Rule step on the time elapsed since the report target's session started.
 */
final class TimeSinceSessionRule extends RuleStep {

    private RuleParam<Long> timeParam;

    TimeSinceSessionRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            timeParam = resolveTimeParam(id, params);
            // Negative values, including -1, leave the step invalid.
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
            ReportTarget reportTarget = SdkCore.getInstance().getReportTarget();
            // With no report target, the step does not match.
            if ((null != reportTarget)) {
                // For example, now 12000 and a session start of 9000 give 3000; unlike the
                // session-tracker rules, a start of 0 is not rejected.
                if (timeParam.matches(Long.valueOf(ConfigValueParser.currentTime() - reportTarget.getSessionStart()))) {
                    result = true;
                }
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
        }
        return result;
    }

}
