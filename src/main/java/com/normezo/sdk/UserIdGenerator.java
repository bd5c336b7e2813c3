package com.normezo.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * Makes the SDK's user id once per install: a random UUID.
 */
class UserIdGenerator {

	protected final Context context;

	UserIdGenerator(Context context) {
		this.context = context;
	}

	String generate() {
		return UUID.randomUUID().toString();
	}
}
