package com.normezo.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Groups the NormeZo related annotations, which add more specific behavior
 * from the SDK for specific listeners.
 */
public interface NormeZoAnnotations {

	/**
	 * This annotation marks a listener class for which analytics should not be collected.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	@Inherited
	public @interface NormeZoDontCollectAnalyticsOnListener {}

	/**
	 * This annotation marks a listener class to which triggered SDK events should not be invoked.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	@Inherited
	public @interface NormeZoDontInvokeEventsForListener {}
}
