/*
 * Holds a closed range of longs together with a set of payload values, and is the unit that
 * IntervalTree and Node store and return. overlaps tests a query range with inclusive ends and
 * hands back a copy, so mergeWith, which widens bounds and unions data in place, can be applied to
 * query results without altering stored intervals. compareTo orders by end alone.
 */
package com.normezo.sdk;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

final class Interval<O> implements Comparable<Interval<O>>
{
    long start = Long.MIN_VALUE;
    long end = Long.MAX_VALUE;
    /**
     * A TreeSet when built by the single-value constructor or by copy, so payload values need a
     * natural ordering.
     */
    private Set<O> data;

    Interval(long start, long end, O data)
    {
        this.data = new TreeSet<O>();
        this.start = start;
        this.end = end;
        this.data.add(data);
    }

    Interval(long start, long end, Set<O> data)
    {
        Iterator<O> itr;
        O first;
        O secnd;

        this.data = new TreeSet<O>();
        this.start = start;
        this.end = end;
        // The given set itself becomes the data, not a copy, so later mergeWith calls add to the
        // caller's set.
        this.data = data;

        itr = data.iterator();

        while(itr.hasNext())
        {
            first = itr.next();
            secnd = null;
            if(itr.hasNext())
            {
                secnd = itr.next();
            }
            if(first.equals(secnd))
            {
                //Interval contains duplicate data!!
                throw new InvalidParameterException("Each interval data in the list must be unique.");
            }

        }
    }

    Collection<O> getData()
    {
        return Collections.unmodifiableCollection(data);
    }


    /**
     * Mutates and returns this; other is unchanged. Example: [5,10]{a} merged with [8,15]{b}
     * becomes [5,15]{a,b}.
     */
    Interval<O> mergeWith(Interval<O> other)
    {
        if(other.start < this.start)
        {
            this.start = other.start;
        }
        if(other.end > this.end)
        {
            this.end = other.end;
        }
        this.data.addAll(other.data);
        return this;
    }

    Interval<O> copy()
    {
        Set<O> newdata = new TreeSet<O>();
        newdata.addAll(this.data);

        return new Interval<O>(this.start, this.end, newdata);
    }

    /**
     * Ends are inclusive: [10,20] overlaps 20..30 through the shared endpoint, but 21..30 returns
     * null because 21 > 20.
     */
    Interval<O> overlaps(long start, long end)
    {
        if(end < this.start || start > this.end)
        {
            return null;
        }

        return copy();
    }

    /**
     * Uses only values that equals also checks (the bounds and the set size), so equal intervals
     * always hash alike.
     */
    @Override
    public int hashCode()
    {
        //Overflow wraps around, we don't care.
        return ((int)(start + end)) * 31 + data.size();
    }

    @Override
    public boolean equals(Object o)
    {
        Interval<O> interval;

        if(!(o instanceof Interval)) return false;

        interval = (Interval<O>)o;

        if(this.start != interval.start || this.end != interval.end) return false;
        if(this.data.size() != interval.data.size()) return false;

        for(O dat : this.data)
        {
            if(!interval.data.contains(dat)) return false;
        }

        //Passed all tests.
        return true;

    }


    public int compareByEnd(Interval<O> interval)
    {
        if(end < interval.end)
        {
            return -1;
        }
        else if(interval.end < end)
        {
            return 1;
        }

        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(start).append("->").append(end);
        sb.append(" set=").append(data);

        return sb.toString();
    }

    @Override
    public int compareTo(Interval<O> interval)
    {
        // Only end is compared, so [1,5] and [3,5] compare as 0 even though equals says they
        // differ.
        return compareByEnd(interval);
    }
}
