/*
 * Plain Serializable holder of three public string fields, with no behavior.
 */
package com.zallavia.android.base.dataobjects;

import java.io.Serializable;

public class FAQObject implements Serializable {
    public String title;
    public String text;
    public String AnalyticsLink;
}
