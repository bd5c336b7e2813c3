/*
 * Lists the parameter types. Each carries its wire code, a default comparison code and the set of
 * comparison codes it accepts. RuleParam resolves a JSON code through fromCode. It uses the
 * default when no comparison is given, and otherwise checks the given one against the allowed set.
 */
package com.normezo.sdk;

import java.util.HashSet;
import java.util.Set;

enum RuleParamType {
    /**
     * The arguments are the wire code, the default comparison, then the allowed comparisons. For
     * every constant here, the default also appears in its allowed list.
     */
    RULE_STEP_PARAM_TYPE_PAGE_NAME(1, (short) 3, (short) 3, (short) 1, (short) 4),
    RULE_STEP_PARAM_TYPE_MINUTES_PASSED(2, (short) 8, (short) 8, (short) 5),
    RULE_STEP_PARAM_TYPE_SECCONDS_PASSED(3, (short) 8, (short) 8, (short) 5),
    RULE_STEP_PARAM_TYPE_SESSION_COUNT(4, (short) 8, (short) 7, (short) 8, (short) 5, (short) 6, (short) 1, (short) 2),
    RULE_STEP_PARAM_CUSTOM_EVENT_TYPE(5, (short) 1, (short) 1, (short) 2),
    RULE_STEP_PARAM_RULE_TYPE(10, (short) 1, (short) 1),
    RULE_STEP_PARAM_PACKAGE_LIST(11, (short) 3, (short) 3, (short) 4),
    RULE_STEP_PARAM_DAY_TIME_FRAME(12, (short) 3, (short) 3, (short) 4),
    RULE_STEP_PARAM_OBJECT_NAME(13, (short) 3, (short) 3, (short) 1, (short) 4),
    RULE_STEP_PARAM_BOOLEAN_INDICATION(14, (short) 1, (short) 1),
    RULE_STEP_PARAM_COUNT(15, (short) 8, (short) 7, (short) 8, (short) 5, (short) 6, (short) 1, (short) 2),
    RULE_STEP_PARAM_FLOAT(16, (short) 8, (short) 8, (short) 5, (short) 6),
    RULE_STEP_PARAM_STRING_TO_FLOAT_MAPPING(17, (short) 3, (short) 3, (short) 1);

    /**
     * The varargs are copied into a HashSet so membership checks on a boxed Short are hash
     * lookups. Duplicates collapse, and an empty list would leave the set null.
     */
    RuleParamType(int code, short value, short... comparison) {
        this.code = code;
        this.valueType = value;
        if (comparison == null || comparison.length == 0) {
			this.allowedTypes = null;
        }
		else{
			this.allowedTypes = new HashSet<Short>(comparison.length);
			for (short compare : comparison){
				this.allowedTypes.add(compare);
			}
		}
        
    }

    short getValueType() {
        return valueType;
    }

    /**
     * Returns the enum's own set, not a copy, so a change made through it would apply to every
     * later lookup of this type.
     */
    Set<Short> getAllowedTypes() {
        return allowedTypes;
    }

    private int code;

    private short valueType;

    private Set<Short> allowedTypes;

    /**
     * Compares the code against each constant in turn. Codes with no constant, such as 0 or 6
     * through 9, return null, which RuleParam treats as invalid.
     */
    static RuleParamType fromCode(int code) {
        RuleParamType retVal = null;

        if (code == RULE_STEP_PARAM_TYPE_PAGE_NAME.code) {
            retVal = RULE_STEP_PARAM_TYPE_PAGE_NAME;
        } else if (code == RULE_STEP_PARAM_TYPE_MINUTES_PASSED.code) {
            retVal = RULE_STEP_PARAM_TYPE_MINUTES_PASSED;
        } else if (code == RULE_STEP_PARAM_TYPE_SECCONDS_PASSED.code) {
            retVal = RULE_STEP_PARAM_TYPE_SECCONDS_PASSED;
        } else if (code == RULE_STEP_PARAM_TYPE_SESSION_COUNT.code) {
            retVal = RULE_STEP_PARAM_TYPE_SESSION_COUNT;
        } else if (code == RULE_STEP_PARAM_CUSTOM_EVENT_TYPE.code) {
            retVal = RULE_STEP_PARAM_CUSTOM_EVENT_TYPE;
        } else if (code == RULE_STEP_PARAM_RULE_TYPE.code) {
            retVal = RULE_STEP_PARAM_RULE_TYPE;
        } else if (code == RULE_STEP_PARAM_PACKAGE_LIST.code) {
            retVal = RULE_STEP_PARAM_PACKAGE_LIST;
        } else if (code == RULE_STEP_PARAM_DAY_TIME_FRAME.code) {
            retVal = RULE_STEP_PARAM_DAY_TIME_FRAME;
        } else if (code == RULE_STEP_PARAM_OBJECT_NAME.code) {
            retVal = RULE_STEP_PARAM_OBJECT_NAME;
        } else if (code == RULE_STEP_PARAM_BOOLEAN_INDICATION.code) {
            retVal = RULE_STEP_PARAM_BOOLEAN_INDICATION;
        } else if (code == RULE_STEP_PARAM_COUNT.code) {
            retVal = RULE_STEP_PARAM_COUNT;
        } else if (code == RULE_STEP_PARAM_FLOAT.code) {
            retVal = RULE_STEP_PARAM_FLOAT;
        } else if (code == RULE_STEP_PARAM_STRING_TO_FLOAT_MAPPING.code) {
            retVal = RULE_STEP_PARAM_STRING_TO_FLOAT_MAPPING;
        }

        return retVal;
    }
}
