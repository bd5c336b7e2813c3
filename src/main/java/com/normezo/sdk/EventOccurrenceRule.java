/*
 * Matches an event of type 1 or 2 whose payload fits the configured page param, and otherwise asks
 * EventRecord.matchesRecords whether stored records satisfy this rule. There is no time check, and
 * a missing page param is the only construction failure.
 */
package com.normezo.sdk;

import java.util.Map;

final class EventOccurrenceRule extends RuleStep {

    private RuleParam<ClassInfo> eventParam;

    EventOccurrenceRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            // A null or empty params map is not rejected up front here; it is handed straight to
            // resolvePageParam.
            eventParam = resolvePageParam(params);
            if (eventParam == null) {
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
            // If event is not null and the event type is either 1 or 2
            if ((null != currentEventItem)
                    && ((currentEventItem.getEventType() == 1)
                            || (currentEventItem.getEventType() == 2))) {
                // Cast into cached value source
                CachedValueSource source = (CachedValueSource) currentEventItem;
                if (getEventParam().matches(source.getPayload())) {
                    result = true;
                }
            }

            // If the result is still equal to false, check in the database
            if (!result) {
                // Errors thrown here or earlier are caught, so a database failure reports no match
                // rather than propagating.
                result = EventRecord.matchesRecords(LocalDatabase.getInstance().getDatabase(), this);
            }
        } catch (Throwable tr) {
            result = false;
            ErrorLogger.logError(tr);
        }
        return result;
    }

    RuleParam<ClassInfo> getEventParam() {
        return eventParam;
    }
}
