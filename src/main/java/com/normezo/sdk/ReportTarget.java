package com.normezo.sdk;

import java.util.UUID;

/**
 * The current session: its id and start time, and when the app last went to the background. A
 * session ends when the app has been in the background for more than 10 minutes; a new process
 * always starts a new one.
 */
final class ReportTarget {

	static final long SESSION_TIMEOUT_MS = 600000L;

	private volatile String sessionId;
	private volatile long sessionStart;
	private volatile long stopTime;
	private volatile boolean tracking;
	private volatile boolean sessionActive;

	boolean isNewSession() {
		return sessionId == null || (!tracking && stopTime > 0 && ConfigValueParser.currentTime() - stopTime > SESSION_TIMEOUT_MS);
	}

	/** Back in the foreground; opens a new session when the last one has ended. */
	synchronized void startTracking() {
		if (isNewSession()) {
			sessionId = UUID.randomUUID().toString();
			sessionStart = ConfigValueParser.currentTime();
		}
		tracking = true;
		stopTime = 0;
	}

	/** The last screen has left. */
	synchronized void stopTracking() {
		tracking = false;
		stopTime = ConfigValueParser.currentTime();
	}

	/** Stores the time the session went to the background as its end. */
	void finishTracking() {
		final String id = sessionId;
		if (id != null && !tracking) {
			SessionHelper.endSession(id, stopTime);
		}
	}

	/** Whether the session has rules (downloaded or cached) behind it. */
	void setSessionActive(boolean active) {
		sessionActive = active;
	}

	boolean isSessionActive() {
		return sessionActive;
	}

	String getSessionId() {
		return sessionId;
	}

	long getSessionStart() {
		return sessionStart;
	}

	/** The session whose screens are measured: the current one. */
	String getTargetId() {
		return sessionId;
	}

	long getTargetTime() {
		return sessionStart;
	}
}
