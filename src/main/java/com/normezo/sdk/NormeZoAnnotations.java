package com.normezo.sdk;

/**
 * Groups the NormeZo related annotations, which add more specific behavior
 * from the SDK for specific listeners.
 */
public interface NormeZoAnnotations {
}
