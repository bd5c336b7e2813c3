package com.normezo.sdk;

import java.lang.ref.WeakReference;

/**
 * Holds a weak reference to a NormeZo SDK related object, such as a listener
 * or a simple callback, together with a flag, a timeout and a key.<br>
 * Holders are equal when their keys are equal.
 */
/* package */ final class WeakKeyHolder<T> {
	private WeakReference<T> ref;
	private boolean flag;
	private long timeoutMs;
	private String key;
	private ClassInfo classInfo;
	private String tag;
	/**
	 * @param referent <b>Must not be null.</b>
	 * @param key If key-set is used, the keys are responsibility of the user,
	 * so it <b>must</b> be unique for uniqueness in key-set.
	 */
	WeakKeyHolder(T referent, boolean flag, long timeoutMs, String key) {
		// A null referent fails in the main constructor at referent.getClass().
		this(referent,flag,timeoutMs,key,null);
	}
	WeakKeyHolder(T referent, boolean flag, long timeoutMs, String key, String tag) {
		ref = new WeakReference<T>(referent);
		this.flag = flag;
		this.timeoutMs = timeoutMs;
		this.key = key;
		this.tag = tag;
		// Class info is captured now so it stays available after the referent is collected.
		classInfo = new ClassInfo(referent.getClass());
	}
	T getReferent() {
		// Null once the referent has been garbage collected.
		return ref == null ? null : ref.get();
	}
	boolean getFlag() {
		return flag;
	}
	long getTimeoutMs() {
		return timeoutMs;
	}
	public String getKey() {
		return key;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WeakKeyHolder<?> other = (WeakKeyHolder<?>) obj;
		// Two holders with null keys are equal.
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
	/**
	 * Returns the key of this holder.
	 */
	@Override
	public String toString() {
		// May return null when the key is null.
		return getKey();
	}
	public ClassInfo getClassInfo() {
		return classInfo;
	}
}
