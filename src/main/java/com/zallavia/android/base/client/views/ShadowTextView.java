/*
 * A TextView whose text paint carries an emboss mask filter. Every constructor applies it through
 * init, so views inflated from layouts and views built in code look alike.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.graphics.EmbossMaskFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShadowTextView extends TextView {

    //  Constructor
    public ShadowTextView (Context context)
    {
        super(context);
        init();
    }

    //  Constructor
    public ShadowTextView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    //  Constructor
    public ShadowTextView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // The light direction (x, y, z) for the filter, followed by ambient 0.8, specular 15 and a
        // blur radius of 1.
        float dir[] = { 0.0f, -1.0f, 0.5f };
        EmbossMaskFilter filter = new EmbossMaskFilter(dir, 0.8f, 15.0f, 1.0f);
        getPaint().setMaskFilter(filter);
    }
}
