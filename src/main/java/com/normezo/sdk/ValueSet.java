package com.normezo.sdk;

import java.util.HashSet;

/**
 * This class defines how to compare two value sets
 */
/*Partial order Comparable*/
@SuppressWarnings("rawtypes")
class ValueSet<K> extends HashSet<K>implements Comparable {
    private static final long serialVersionUID = 2417133633963660542L;

    /*
    * Comparable allows us to compare different sets and find if one set is a
    * superset of the other
    */
    @Override
    public int compareTo(Object another) {
        // Never returns 0: equal sets give 1 both ways, and disjoint sets give -1 both ways.
        return isSupersetOf((ValueSet)another);
    }

    ValueSet() {
        super();
    }

    /**
     * Single-element set, sized for that one element.
     */
    ValueSet(K value) {
        super(1);
        add(value);
    }

    /**
     * Check if @param another is a subset of this set
     * @param another the set to compare
     * @return 1 if another is a subset of this, -1 otherwise
     */
    public int isSupersetOf(ValueSet<K> another) {
        return this.containsAll(another) ? 1 : -1;
    }
}
