package com.normezo.sdk;

/**
 * The fully qualified name of a screen class. Compared against another as a page pattern: 0 when
 * the names are equal (ignoring case), 1 when the other name contains this one, else -1.
 */
final class ClassInfo implements Comparable<ClassInfo> {

	private final String name;

	ClassInfo(Class<?> cls) {
		this(cls.getName());
	}

	ClassInfo(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	String getClassName() {
		return name;
	}

	/** The name as a stored key. */
	String getKey() {
		return name;
	}

	/** The name as a stored value. */
	String getValue() {
		return name;
	}

	@Override
	public int compareTo(ClassInfo another) {
		int score = -1;
		if (another != null && another.name != null && name != null) {
			if (name.equalsIgnoreCase(another.name)) {
				score = 0;
			} else if (another.name.toLowerCase().contains(name.toLowerCase())) {
				score = 1;
			}
		}
		return score;
	}

	@Override
	public String toString() {
		return name;
	}
}
