package com.normezo.sdk;

import java.util.Comparator;

/**
 * Orders intervals by start, ascending. Equal starts compare as 0.
 */
class StartComparator implements Comparator<Interval<?>>
{
    @Override
    public int compare(Interval<?> b1, Interval<?> b2)
    {
        if (b1.start < b2.start)
            return -1;
        else if (b2.start < b1.start)
            return 1;
        return 0;
    }
}
