/*
 * Orders intervals by end value alone, ascending; equal ends compare as 0 whatever the starts are.
 */
package com.normezo.sdk;

import java.util.Comparator;

class EndComparator implements Comparator<Interval<?>>
{
    @Override
    public int compare(Interval<?> b1, Interval<?> b2)
    {
        if (b1.end < b2.end)
            return -1;
        else if (b2.end < b1.end)
            return 1;
        return 0;
    }
}
