/*
 * One node of the interval tree: a center point, the intervals that contain it, and left and right
 * subtrees that IntervalTree.buildTree fills in. queryOverlapping gathers overlaps at this node,
 * then in whichever subtrees could hold more, and merges everything into a single copied Interval,
 * so the stored intervals are never changed.
 */
package com.normezo.sdk;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

// Class for representing a node in the interval tree
final class Node<O>
{
    private List<Interval<O>> intervals;
    long center = Long.MIN_VALUE;
    Node<O> left = null;
    Node<O> right = null;

    Node()
    {
        intervals = null;
    }

    final void addInterval(Interval<O> interval)
    {
        if(intervals == null) intervals = new LinkedList<Interval<O>>();
        intervals.add(interval);
        // Re-sorting after each insertion keeps the start order that the early break in
        // queryOverlapping relies on.
        Collections.sort(intervals, IntervalTree.startComparator);
    }

    Interval<O> queryOverlapping(long start, long end)
    {
        Interval<O> queryResult = null;
        Interval<O> queryResultTemp;

        if (intervals != null && !intervals.isEmpty())
        {
            for (final Interval<O> x : intervals)
            {
                // The list is sorted by start, so every interval after this one also starts past
                // the query end.
                if (x.start > end)
                {
                    // We did not find any intervals overlapping
                    break;
                }

                // Find overlapping intervals
                queryResultTemp = x.overlaps(start, end);
                // The first overlap's copy becomes the accumulator and later ones are merged into
                // it. Example: [0,10]{a} and [5,20]{b} queried with 8..9 yield [0,20]{a,b}.
                if(queryResult == null && queryResultTemp != null)
                {
                    queryResult = queryResultTemp;
                }
                else if(queryResult != null && queryResultTemp != null)
                {
                    queryResult.mergeWith(queryResultTemp);
                }
            }
        }

        // Left intervals all end before center, so none can overlap a query that starts at or
        // after center.
        if (left != null && start < center)
        {
            queryResultTemp = left.queryOverlapping(start, end);
            if(queryResultTemp != null && queryResult == null)
            {
                queryResult = queryResultTemp;
            }
            else if(queryResult != null && queryResultTemp != null)
            {
                queryResult.mergeWith(queryResultTemp);
            }
        }
        // Right intervals all start after center, so they are searched only when the query reaches
        // center.
        if (right != null && end >= center)
        {
            queryResultTemp = right.queryOverlapping(start, end);
            if(queryResultTemp != null && queryResult == null)
            {
                queryResult = queryResultTemp;
            }
            else if(queryResult != null && queryResultTemp != null)
            {
                queryResult.mergeWith(queryResultTemp);
            }
        }

        return queryResult;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Center=").append(center);
        sb.append(" Set=").append(intervals);

        return sb.toString();
    }
}
