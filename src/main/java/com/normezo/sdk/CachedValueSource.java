/*
 * Adapts a WeakKeyHolder into an EventItem. The payload is the holder's class info, the timestamp
 * is the holder's timeout, and the event type is fixed when the object is constructed.
 */
package com.normezo.sdk;

class CachedValueSource implements EventItem<ClassInfo> {

	private WeakKeyHolder<?> source;

	private byte type;

	private long delay;

	CachedValueSource(WeakKeyHolder<?> source,byte type) {
		this(source,type,0);
	}

	CachedValueSource(WeakKeyHolder<?> source, byte type, long delay) {
		super();
		this.source=source;
		this.type=type;
		this.delay=delay;
	}

	@Override
	public byte getEventType() {
		return this.type;
	}

	public ClassInfo getPayload() {
		return source.getClassInfo();
	}

	@Override
	public long getTimestamp() {
		return source.getTimeoutMs();
	}
}
