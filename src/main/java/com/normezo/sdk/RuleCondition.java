/*
 * Abstract rule step that subclasses extend to test another RuleStep through matchesRule.
 */
package com.normezo.sdk;

abstract class RuleCondition extends RuleStep {

    RuleCondition(long timestamp, short stepType, int priority) {
        super(timestamp,stepType,priority);
    }

    abstract  boolean matchesRule(RuleStep step);
}
