/*
 * Tests the time elapsed since a stored event type was last shown against a time param; the type
 * and the param are fixed at construction. matches reads that type's stored row, and matchesRule
 * compares two steps.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.Map;

/**
 * Condition on the time since the rule's event type was last shown: since its result when it has
 * one, else since it was recorded. A type never shown passes.
 */
final class EventResultTimeCondition extends RuleCondition {

    private RuleParam<Long> timeParam;
    private NormeZoEventTypes eventType;

    EventResultTimeCondition(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params, NormeZoEventTypes eventType) {
        super(id, packageId, policyId);
        this.eventType = eventType;
        try {
            timeParam = resolveTimeParam(id, params);
            // A missing param or a negative threshold marks the step invalid, and so does any
            // exception while resolving it.
            if ((null == timeParam) || (timeParam.getValue() < 0)) {
                setValid(false);
            }
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        try {
            final StoredEvent storedEvent = StoredEvent.findByType(eventType);
            // No stored row, or a row id of 0, means the type was never shown, so the step passes.
            if (storedEvent == null || storedEvent.getRowId() == 0) {
                return true;
            }
            // SQL_UPDATE_RESULT writes the new row id into delay as well, so a positive delay is
            // the time of the result. Example: now 900000 and delay 300000 give an elapsed time of
            // 600000 for the param.
            final long last = storedEvent.getDelay() > 0 ? storedEvent.getDelay() : storedEvent.getRowId();
            return timeParam.matches(Long.valueOf(ConfigValueParser.currentTime() - last));
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
            return false;
        }
    }

    @Override
    boolean matchesRule(RuleStep step) {
        return step instanceof EventResultTimeCondition && eventType == ((EventResultTimeCondition) step).eventType
                && timeParam.equals(((EventResultTimeCondition) step).timeParam);
    }
}
