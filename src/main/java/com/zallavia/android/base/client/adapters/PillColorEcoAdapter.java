/*
 * Supplies an EcoGallery with one round color swatch per entry of the addmed_color_values resource
 * array, using EcoGallery layout params for each cell. The constructor reads the array and the
 * swatch size once. getCount, getItemId and getView all index that same array, so position, count
 * and id stay aligned.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zallavia.android.base.client.views.OvalStrokeShape;
import com.zallavia.android.base.client.views.gallery.EcoGallery;
import com.zallavia.android.pain.R;

/**
 * 
 * the same as PillColorAdapter but with different implementation
 * for the Gallery
 *
 */

public class PillColorEcoAdapter extends BaseAdapter {

    private Context context;
    private TypedArray colors;
    private int itemWidth;
    private int itemHeight;

    public PillColorEcoAdapter(Context c) {

        super();
        context = c;
        // The array is held for as long as the adapter exists, because each getView, getCount and
        // getItemId call reads from it.
        colors = c.getResources().obtainTypedArray(R.array.addmed_color_values);
        itemWidth = (int)c.getResources().getDimension(R.dimen.addmed_pill_color_size);
        // Height is copied from width, so each cell is square and the oval drawn in it is a
        // circle.
        itemHeight = itemWidth;


    }

    public View getView(int position, View convertView, ViewGroup parent) {


        View myView = convertView;
        // Layout params are set only when a new view is made; the background below is reapplied on
        // reuse because the color changes with the position.
        if (myView == null) {
            myView = new View(context);
            myView.setLayoutParams(new EcoGallery.LayoutParams(itemWidth, itemHeight));
        }
        // Entries are color resource ids, so the id is looked up first and then turned into a
        // color value; -1 is the default when an entry has no id.
        int colorResource = colors.getResourceId(position,-1);
        int color = context.getResources().getColor(colorResource);

        // A fresh drawable replaces the background on every call, so a reused view never keeps an
        // earlier position's color.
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

        // The resource id at the position doubles as the item id, so the selected color can be
        // stored by id.
        return colors.getResourceId(position,-1);
    }


}
