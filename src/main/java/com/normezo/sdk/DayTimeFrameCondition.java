package com.normezo.sdk;

import java.util.Calendar;
import java.util.Map;

/**
 * Condition on the current time: step type 15 on the day of the week (1 Sunday to 7 Saturday),
 * 16 on the hour of the day (0 to 23). The value lists days or hours, with ranges, e.g. "2-6" or
 * "9-12,14-17"; comparison 3 passes inside the list, 4 outside it.
 */
final class DayTimeFrameCondition extends RuleCondition {

    private RuleParam<ValueSet<Integer>> frameParam;

    DayTimeFrameCondition(long id, short stepType, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, stepType, policyId);
        try {
            frameParam = (params == null) ? null : (RuleParam<ValueSet<Integer>>) params.get(RuleParamType.RULE_STEP_PARAM_DAY_TIME_FRAME);
            if (frameParam == null || frameParam.getTextValue() == null || frameParam.getTextValue().trim().length() == 0) {
                setValid(false);
                return;
            }
            final ValueSet<Integer> values = new ValueSet<Integer>();
            for (String part : frameParam.getTextValue().split(",")) {
                final String[] range = part.trim().split("-");
                final int from = Integer.parseInt(range[0].trim());
                final int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
                for (int v = from; v <= to; v++) {
                    values.add(Integer.valueOf(v));
                }
            }
            frameParam.setValue(values);
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        try {
            final Calendar now = Calendar.getInstance();
            final int current = (stepType == 15) ? now.get(Calendar.DAY_OF_WEEK) : now.get(Calendar.HOUR_OF_DAY);
            return frameParam.matches(new ValueSet<Integer>(Integer.valueOf(current)));
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
            return false;
        }
    }

    @Override
    boolean matchesRule(RuleStep step) {
        return step instanceof DayTimeFrameCondition && step.getStepType() == stepType
                && frameParam.equals(((DayTimeFrameCondition) step).frameParam);
    }
}
