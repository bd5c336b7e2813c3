package com.normezo.sdk;

/**
 * A rule that asks the user to rate the app; it needs nothing beyond the common rule fields.
 */
final class RateRequestRule extends EventRule {
}
