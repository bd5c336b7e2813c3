/*
 * Condition on whether any package from a configured JSON list is installed on the device. The
 * constructor parses the list into a ValueSet stored as the param's value. matches reports
 * installation directly when the comparison is 3 and inverts it for any other comparison.
 * matchesRule treats two such conditions as equal when their package params are equal.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;

class PackageListRule extends RuleCondition {

    private RuleParam<ValueSet<String>> packageNames;

    PackageListRule(long id, short packageId, int policyId, Map<RuleParamType, RuleParam<?>> params) {
        super(id, packageId, policyId);
        try {
            if ((null == params) || (params.isEmpty())) {
                setValid(false);
                return;
            }

            // Check if the proper key param exists
            if (!params.containsKey(RuleParamType.RULE_STEP_PARAM_PACKAGE_LIST)) {
                setValid(false);
                return;
            }

            // Extract the value from the param
            packageNames = (RuleParam<ValueSet<String>>) params.get(RuleParamType.RULE_STEP_PARAM_PACKAGE_LIST);
            if (TextUtils.isEmpty(packageNames.getTextValue())) {
                setValid(false);
                return;
            }

            // Parse the json array of package names
            JSONArray jsonArray = new JSONArray(packageNames.getTextValue());
            if ((null == jsonArray) || (jsonArray.length() == 0)) {
                setValid(false);
                return;
            }

            ValueSet<String> interestSet = new ValueSet<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                interestSet.add(jsonArray.getString(i));
            }
            packageNames.setValue(interestSet);

            // This is the only path in this constructor that marks the condition valid.
            setValid(true);
        } catch (Throwable tr) {
            setValid(false, tr);
        }
    }

    @Override
    boolean matches(EventItem<?> currentEventItem) {
        boolean result = false;
        try {
            // The loop stops at the first installed package; an empty set leaves result false.
            for (String packageName : packageNames.getValue()) {
                if (ConfigValueParser.isPackageInstalled(SdkCore.getInstance().getContextRef().get(), packageName)) {
                    result = true;
                    break;
                }
            }

            // If compare type is 3, return result as is
            if (packageNames.getComparison() == 3) {
                // For example, a list of a and b with only b installed returns true for comparison
                // 3 and false for any other comparison.
                return result;
            }

            // Otherwise, invert return value
            return !result;
        } catch (Throwable tr) {
            // An error returns false whatever the comparison, so inverted checks also report
            // false.
            ErrorLogger.logError(tr);
            result = false;
        }
        return result;
    }

    @Override
    boolean matchesRule(RuleStep step) {
        boolean result = false;
        if ((step != null) && (step instanceof PackageListRule)) {
            PackageListRule rule = (PackageListRule) step;
            if (this.packageNames.equals(rule.packageNames)) {
                result = true;
            }
        }
        return result;
    }

}
