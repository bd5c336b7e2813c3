/*
 * Builds a centered interval tree from a list of intervals once, in the constructor, and answers
 * range queries against it. Each Node keeps the intervals that contain its center, sorted by
 * start; intervals lying wholly below the center go to the left subtree and those wholly above it
 * to the right. query returns one Interval merging every stored interval that overlaps the range,
 * or null when none does or the tree is empty.
 */
package com.normezo.sdk;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class IntervalTree<O>
{
    private Node<O> root = null;
    static final Comparator<Interval<?>> startComparator = new StartComparator();
    private static final Comparator<Interval<?>> endComparator = new EndComparator();

    /**
     * buildTree needs at least one interval, since with none it would call get(0) on an empty
     * list, so an empty list leaves root null.
     */
    IntervalTree(List<Interval<O>> intervals)
    {
        if(intervals.size() > 0)
        {
            root = buildTree(intervals);
        }
    }

    protected static final <O> Node<O> buildTree(List<Interval<O>> intervals)
    {
        Node<O> node = new Node<O>();

        if (intervals.size() == 1)
        {
            Interval<O> temp = intervals.get(0);
            node.center = (temp.start + temp.end) / 2;
            node.addInterval(temp);
        }
        else
        {
            // Find the middle segment and get center
            Interval<O> axis = intervals.get(intervals.size() / 2);
            // The center is the midpoint of the interval at the middle position of the list as
            // given. Example: [0,10],[20,30],[40,50] picks [20,30], center 25; [0,10] goes left,
            // [40,50] goes right and [20,30] stays here.
            node.center = (axis.start + axis.end) / 2;

            // Divide intervals into 3 sets
            List<Interval<O>> intervalsLeft = null;
            List<Interval<O>> intervalsRight = null;
            // When start ≤ end, the axis interval contains its own midpoint and stays at this
            // node, so each recursive list is strictly shorter and the recursion ends.
            for(Interval<O> x : intervals)
            {
                if (x.end < node.center)
                {
                    if(intervalsLeft == null) intervalsLeft = new LinkedList<Interval<O>>();
                    intervalsLeft.add(x);
                }
                else if (x.start > node.center)
                {
                    if(intervalsRight == null) intervalsRight = new LinkedList<Interval<O>>();
                    intervalsRight.add(x);
                }
                else
                {
                    node.addInterval(x);
                }
            }

            // Call recursively on left and right centers
            if ((intervalsLeft != null) && (!intervalsLeft.isEmpty()))
                node.left = buildTree(intervalsLeft);
            if ((intervalsRight != null) && (!intervalsRight.isEmpty()))
                node.right = buildTree(intervalsRight);
        }
        return node;
    }

    Interval<O> query(long rangeStart, long rangeEnd)
    {
        if (root == null) return null;
        return root.queryOverlapping(rangeStart, rangeEnd);
    }
}
