/*
 * Offers static logging calls shaped like Android's Log methods, each taking a tag, a message and
 * optionally a Throwable. Every body ignores its arguments and returns 0, so calls made through
 * it, as in the other helpers, write nothing.
 */
package com.zallavia.android.base.helpers;

public class Mlog
{
    public static int d(String tag, String msg)
    {
        return 0;
    }

    public static int e(String tag, String msg, Throwable throwable)
    {
        return 0;
    }

    public static int e(String tag, String msg)
    {
        return 0;
    }

    public static int w(String tag, String msg)
    {
        return 0;
    }

    public static int w(String tag, String msg, Throwable throwable)
    {
        return 0;
    }

    public static int w(String tag, Throwable throwable)
    {
        return 0;
    }

    public static int v(String tag, String msg)
    {
        return 0;
    }

    public static int i(String tag, String msg)
    {
        return 0;
    }
}
