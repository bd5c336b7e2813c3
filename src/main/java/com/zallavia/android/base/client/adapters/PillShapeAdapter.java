/*
 * Supplies a gallery with one square image cell per icon in the med_shape_icons resource array.
 * getItemId returns the icon's drawable resource id, and getView shows that same id, so a cell's
 * image and its item id always match.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zallavia.android.pain.R;

/**
 * Adapter for pill shapes;
 * One element in the adapter is an ImageView since all the elements are images.
 *
 */
public class PillShapeAdapter extends BaseAdapter {

	private Context context;
	private TypedArray imagesList;

	private int itemWidth;
	private int itemHeight;

	public PillShapeAdapter(Context c) {
		super();
		context = c;

		// Kept open for the adapter's lifetime because getCount and getItemId read it on every
		// call.
		imagesList = c.getResources().obtainTypedArray(R.array.med_shape_icons);
		itemWidth = (int)c.getResources().getDimension(R.dimen.addmed_pill_shape_size);
		itemHeight = itemWidth;


	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View newImageView;
		// A recycled view already has its size and background, so only a new ImageView gets them;
		// the image itself is set for every position after this branch.
		if (convertView != null) {
			newImageView = convertView;
		} else {
			ImageView myImageView = new ImageView(context);
			myImageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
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
		// The drawable resource id of the shape icon is the item id, so a caller can store the
		// chosen shape by id; -1 is returned for an entry with no resource id.
		return imagesList.getResourceId(position,-1);
	}

}
