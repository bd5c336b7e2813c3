package com.normezo.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * The user id generator below API 9: a UUID from the current time and the package name.
 */
final class LegacyUserIdGenerator extends UserIdGenerator {

	LegacyUserIdGenerator(Context context) {
		super(context);
	}

	@Override
	String generate() {
		return UUID.nameUUIDFromBytes((context.getPackageName() + System.nanoTime()).getBytes()).toString();
	}
}
