/*
 * Decides whether a tracked event qualifies by checking its payload against a page-style class
 * param and the time since its timestamp against a numeric param. When the live event does not
 * qualify, it falls back to stored records. The constructor resolves both params and marks the
 * step invalid when either is missing or negative. matches then reads them through the getters,
 * which EventRecord.matchesRecords can also use because it receives this rule.
 */
package com.normezo.sdk;

import java.util.Map;

final class EventCountRule extends RuleStep {

    private RuleParam<Long> countParam;
    private RuleParam<ClassInfo> eventParam;

    EventCountRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            if ((null == params) || (params.isEmpty())) {
                setValid(false);
                return;
            }

            // Resolve time param
            countParam = resolveTimeParam(id, params);
            // A negative resolved value, including -1, leaves the step invalid and eventParam
            // unset.
            if ((null == countParam) || (countParam.getValue() == -1) || (countParam.getValue() < 0)) {
                setValid(false);
                return;
            }
            eventParam = resolvePageParam(params);
            if (eventParam == null) {
                setValid(false);
                return;
            }
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    RuleParam<Long> getCountParam() {
        return countParam;
    }

    RuleParam<ClassInfo> getEventParam() {
        return eventParam;
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        boolean result = false;
        // A failed cast or any other error is caught below and yields false, which skips the
        // database fallback.
        try {
            // If event is not null and the event type is either 1 or 2
            if ((null != currentEventItem)
                    && ((currentEventItem.getEventType() == 1)
                            || (currentEventItem.getEventType() == 2))) {
                // Cast into cached value source
                CachedValueSource source = (CachedValueSource) currentEventItem;
                if (getEventParam().matches(source.getPayload())) {
                    long now = ConfigValueParser.currentTime();
                    // Elapsed is measured from the event's own timestamp: now 1000 and timestamp
                    // 400 give 600 for the count param to test.
                    long elapsed = now - currentEventItem.getTimestamp();
                    if (getCountParam().matches(Long.valueOf(elapsed))) {
                        result = true;
                    }
                }
            }

            // If the result is still equal to false, check in the database
            if (!result) {
                result = EventRecord.matchesRecords(LocalDatabase.getInstance().getDatabase(), this);
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
            result = false;
        }
        return result;
    }

}
