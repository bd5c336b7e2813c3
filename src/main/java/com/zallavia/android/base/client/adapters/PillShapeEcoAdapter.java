/*
 * Supplies an EcoGallery with one square image cell per icon in the med_shape_icons resource
 * array. getItemId returns the drawable resource id at a position and getView displays that same
 * id, so the image in a cell and its item id always agree. Cell size comes from one dimension used
 * for both width and height.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zallavia.android.base.client.views.gallery.EcoGallery;
import com.zallavia.android.pain.R;

/**
 * 
 * <p/>
 * In this Adapter implemented same as PillShapeAdapter, but with different view
 * for the EcoGallery
 *
 */


public class PillShapeEcoAdapter extends BaseAdapter {


    private Context context;
    private TypedArray imagesList;

    private int itemWidth;
    private int itemHeight;

    public PillShapeEcoAdapter(Context c) {
        super();
        context = c;

        // The icon array stays open while the adapter exists, as getCount and getItemId read it on
        // each call.
        imagesList = c.getResources().obtainTypedArray(R.array.med_shape_icons);
        itemWidth = (int)c.getResources().getDimension(R.dimen.addmed_pill_shape_size);
        itemHeight = itemWidth;

        
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View newImageView;
        // Reused views already have EcoGallery layout params and the item background, so those are
        // set only on a new ImageView; the shape image is then set for every position, which keeps
        // a reused cell from showing its old icon.
        if (convertView != null) {
            newImageView = convertView;
        } else {
            ImageView myImageView = new ImageView(context);
            myImageView.setLayoutParams(new EcoGallery.LayoutParams(itemWidth, itemHeight));
            myImageView.setBackgroundResource(R.drawable.bg_shape_gallery_item);
            newImageView = myImageView;
        }
        ((ImageView) newImageView).setImageResource((int) getItemId(position));
        return newImageView;

    }

    public int getCount() {

        return imagesList.length();
    }

    public String getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        // The icon's drawable resource id serves as the item id, and getView passes it to
        // setImageResource; -1 comes back for an entry with no resource id.
        return imagesList.getResourceId(position,-1);
    }


}
