package com.normezo.sdk;

/**
 * Namespace holder for the custom event enums.
 */
public class NormeZoCustomEvent {
}
