/*
 * Holds a page param, an object name matcher and a positive count, all validated at construction.
 * matches works only by handing this rule to TapEvent.matchesObjects, which can read them through
 * the getters; the current event item is not consulted.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.util.Map;

final class ObjectCountRule extends RuleStep {

    private RuleParam<Long> countParam;
    private RuleParam<TextMatcher> objectNameParam;
    private RuleParam<ClassInfo> eventParam;

    ObjectCountRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            if ((null == params) || (params.isEmpty())) {
                setValid(false);
                return;
            }

            // Extract the page param
            eventParam = resolvePageParam(params);
            if (eventParam == null) {
                setValid(false);
                return;
            }

            // Get the object name
            objectNameParam = (RuleParam<TextMatcher>) params.get(RuleParamType.RULE_STEP_PARAM_OBJECT_NAME);
            if ((null == objectNameParam) || (TextUtils.isEmpty(objectNameParam.getTextValue()))) {
                setValid(false);
                return;
            }
            // The name's text becomes the param's TextMatcher value.
            objectNameParam.setValue(new TextMatcher(objectNameParam.getTextValue()));

            // Get the count
            if (!params.containsKey(RuleParamType.RULE_STEP_PARAM_COUNT)) {
                setValid(false);
                return;
            }
            countParam = (RuleParam<Long>) params.get(RuleParamType.RULE_STEP_PARAM_COUNT);
            // Long.valueOf throws on missing or non-numeric text and the catch marks the step
            // invalid; a value of 0 or below is also rejected.
            countParam.setValue(Long.valueOf(countParam.getTextValue()));
            if ((countParam.getValue() == null) || (countParam.getValue().longValue() <= 0)) {
                setValid(false);
                return;
            }
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    RuleParam<ClassInfo> getEventParam() {
        return eventParam;
    }

    RuleParam<TextMatcher> getObjectNameParam() {
        return objectNameParam;
    }

    RuleParam<Long> getCountParam() {
        return countParam;
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        boolean result = false;
        try {
            // Any error from the database lookup is caught and reported as no match.
            result = TapEvent.matchesObjects(LocalDatabase.getInstance().getDatabase(), this);
        } catch (Throwable tr) {
            result = false;
            ErrorLogger.logError(tr);
        }
        return result;
    }

}
