/*
 * Gates on the last stored result for one event type. When no meaningful result is stored, the
 * step passes. When one of five listed results is stored with a positive delay, the gap between
 * now and that delay value is tested against the time param.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.Map;

final class EventResultRule extends RuleStep {

    private RuleParam<Long> timeParam;
    private NormeZoEventTypes eventType;

    EventResultRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params, NormeZoEventTypes eventType) {
        super(id, packageId, policyId);
        try {
            timeParam = resolveTimeParam(id, params);
            // An invalid time param does not stop construction, so eventType is still stored
            // below.
            if ((null == timeParam) || (timeParam.getValue() == -1) || (timeParam.getValue() < 0)) {
                setValid(false);
            }
            this.eventType = eventType;
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        boolean result = false;
        try {
            // Check if we have impression in the db
            StoredEvent storedEvent = StoredEvent.findByType(eventType);
            // A missing record, a row id of 0, or a result of NONE, CANCELED_BY_DEVELOPER or
            // INTERNAL_MANUAL_HANDLING all count as no prior result and fall to the else branch,
            // which matches.
            if ((null != storedEvent)
                    && (!NormeZoEventResult.NONE.equals(storedEvent.getEventResult()))
                    && (!NormeZoEventResult.CANCELED_BY_DEVELOPER.equals(storedEvent.getEventResult()))
                    && (!NormeZoEventResult.INTERNAL_MANUAL_HANDLING.equals(storedEvent.getEventResult()))
                    && storedEvent.getRowId() != 0) {
                // Compare the elapsed time only for these results
                if ((storedEvent.getDelay() > 0)
                        && ((NormeZoEventResult.DISMISSED_BY_BACK_BUTTON.equals(storedEvent.getEventResult())
                        || (NormeZoEventResult.DISPLAYED.equals(storedEvent.getEventResult()))
                        || (NormeZoEventResult.FEEDBACK.equals(storedEvent.getEventResult()))
                        || (NormeZoEventResult.POSITIVE.equals(storedEvent.getEventResult()))
                        || (NormeZoEventResult.POSTPONED.equals(storedEvent.getEventResult())))))
                {
                    // Any other stored result, or a delay of 0 or less, leaves result false. For
                    // example, now 5000 and delay 3000 give 2000 for the time param.
                    long now = ConfigValueParser.currentTime();
                    long lastEventResultvoked = now - storedEvent.getDelay();
                    if (timeParam.matches(Long.valueOf(lastEventResultvoked))) {
                        result = true;
                    }
                }
            } else {
                result = true;
            }
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
        }
        return result;
    }

}
