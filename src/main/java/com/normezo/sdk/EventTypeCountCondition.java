/*
 * Tests how many times the rule's event type has been shown against a count param. The constructor
 * reads the threshold from the param's text, and a failure there leaves the step invalid. matches
 * compares the stored count with the param, and matchesRule compares steps by event type and
 * param.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.Map;

/**
 * Condition on how many times pages of the rule's event type have been shown.
 */
final class EventTypeCountCondition extends RuleCondition {

    private RuleParam<Long> countParam;
    private NormeZoEventTypes eventType;

    EventTypeCountCondition(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params, NormeZoEventTypes eventType) {
        super(id, packageId, policyId);
        this.eventType = eventType;
        try {
            // A null map or no count entry leaves countParam null, which marks the step invalid.
            countParam = (params == null) ? null : (RuleParam<Long>) params.get(RuleParamType.RULE_STEP_PARAM_COUNT);
            if (countParam == null) {
                setValid(false);
                return;
            }
            // The text is parsed into a Long; text that is not a number throws and is caught
            // below, marking the step invalid.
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
            return countParam.matches(Long.valueOf(StoredEvent.countByType(eventType)));
        } catch (Throwable tr) {
            // A failing count blocks the rule rather than letting it pass.
            ErrorLogger.logError(tr);
            return false;
        }
    }

    @Override
    boolean matchesRule(RuleStep step) {
        // True only for another EventTypeCountCondition with the same event type and an equal
        // count param.
        return step instanceof EventTypeCountCondition && eventType == ((EventTypeCountCondition) step).eventType
                && countParam.equals(((EventTypeCountCondition) step).countParam);
    }
}
