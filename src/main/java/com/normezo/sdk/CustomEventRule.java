package com.normezo.sdk;

import android.database.Cursor;

import java.util.Map;

/**
 * Rule step on a custom event the app reported: comparison 1 passes once an event of that name
 * was reported, 2 while none was.
 */
final class CustomEventRule extends RuleStep {

    private RuleParam<TextMatcher> nameParam;

    CustomEventRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            nameParam = (params == null) ? null : (RuleParam<TextMatcher>) params.get(RuleParamType.RULE_STEP_PARAM_CUSTOM_EVENT_TYPE);
            if (nameParam == null || nameParam.getTextValue() == null || nameParam.getTextValue().length() == 0) {
                setValid(false);
            }
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        Cursor cursor = null;
        try {
            cursor = LocalDatabase.getInstance().getDatabase().rawQuery(SqlQueries.COUNT_CUSTOM_EVENTS_BY_NAME, new String[]{nameParam.getTextValue()});
            final boolean found = cursor.moveToFirst() && LocalDatabase.getLongColumn(cursor, 0) > 0;
            return nameParam.getComparison() == 2 ? !found : found;
        } catch (Throwable tr) {
            ErrorLogger.logError(tr);
            return false;
        } finally {
            LocalDatabase.closeCursor(cursor);
        }
    }
}
