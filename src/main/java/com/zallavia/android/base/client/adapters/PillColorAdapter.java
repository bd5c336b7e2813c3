/*
 * Supplies a gallery with one round color swatch per entry of the addmed_color_values resource
 * array. The constructor reads that array and the swatch size once. getCount, getItemId and
 * getView all read the same array, so a position, the item count and the item id always refer to
 * the same entry.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.zallavia.android.base.client.views.OvalStrokeShape;
import com.zallavia.android.pain.R;

/**
 * Adapter for colors.One element in the adapter is a View with background and size.
 * 
 *
 */
public class PillColorAdapter extends BaseAdapter {

    private Context context;
    private TypedArray colors;
    private int itemWidth;
    private int itemHeight;

    public PillColorAdapter(Context c) {

        super();
        context = c;
        // The TypedArray is kept for the adapter's whole lifetime because every later getView,
        // getCount and getItemId call reads from it.
        colors = c.getResources().obtainTypedArray(R.array.addmed_color_values);
        itemWidth = (int)c.getResources().getDimension(R.dimen.addmed_pill_color_size);
        // Height is set equal to width, so each cell is square and the oval drawn in it is a
        // circle.
        itemHeight = itemWidth;


    }

    public View getView(int position, View convertView, ViewGroup parent) {


        View myView = convertView;
        // Only a newly created view needs layout params; a recycled one already has them. The
        // background is set below in both cases because the color depends on the position.
        if (myView == null) {
            myView = new View(context);
            myView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
        }
        // The array holds color resource ids rather than colors, so the id is resolved through
        // Resources; -1 is the value returned when the entry has no resource id.
        int colorResource = colors.getResourceId(position,-1);
        int color = context.getResources().getColor(colorResource);

        // A new drawable is built on every call and replaces the background, so a recycled view
        // shows this position's color and not the one it had before.
        ShapeDrawable circleDrawable = new ShapeDrawable(new OvalStrokeShape(0x33000000));
        circleDrawable.getPaint().setColor(color);
        circleDrawable.getPaint().setAntiAlias(true);
        circleDrawable.getPaint().setStrokeWidth(0);

        myView.setBackgroundDrawable(circleDrawable);
        return myView;

    }

    public int getCount() {
        return colors.length();
    }

    public String getItem(int position) {
        return null;
    }

    public long getItemId(int position) {

        // The item id is the color resource id at that position, so a caller can keep the chosen
        // color by id instead of by index.
        return colors.getResourceId(position,-1);
    }


}
