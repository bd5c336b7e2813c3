package com.normezo.sdk;

import java.util.Map;

/**
 * Condition on how many times the rule's own page has been shown. StoredEvent keeps the rule id
 * as the start value of the events it records, so the count is by that value.
 */
final class CountCondition extends RuleCondition {

    private RuleParam<Long> countParam;
    private long ruleId;

    CountCondition(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params, long ruleId) {
        super(id, packageId, policyId);
        this.ruleId = ruleId;
        try {
            countParam = (params == null) ? null : (RuleParam<Long>) params.get(RuleParamType.RULE_STEP_PARAM_COUNT);
            if (countParam == null) {
                setValid(false);
                return;
            }
            countParam.setValue(Long.valueOf(countParam.getTextValue()));
            if (countParam.getValue().longValue() < 0) {
                setValid(false);
            }
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        try {
            return countParam.matches(Long.valueOf(StoredEvent.countByTime(ruleId)));
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
            return false;
        }
    }

    @Override
    boolean matchesRule(RuleStep step) {
        return step instanceof CountCondition && ruleId == ((CountCondition) step).ruleId
                && countParam.equals(((CountCondition) step).countParam);
    }
}
