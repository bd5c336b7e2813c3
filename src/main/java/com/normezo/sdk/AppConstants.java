package com.normezo.sdk;

import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The share apps that take an image with the text: the default packages of every share app type
 * (all but e-mail).
 */
final class AppConstants {

	static final Set<String> knownAppPackages;

	static {
		final Set<String> set = new HashSet<String>();
		for (NormeZoAppType type : NormeZoAppType.values()) {
			if (type != NormeZoAppType.EMAIL) {
				set.add(type.getDefaultPackage());
			}
		}
		knownAppPackages = Collections.unmodifiableSet(set);
	}

	private AppConstants() {
	}
}
