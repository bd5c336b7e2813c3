/*
 * Feeds a grid or list of avatar images from an array of avatar identifiers. Each item is the
 * identifier string itself, and its id is its position. getView reuses or creates a bare ImageView
 * and sets on it the drawable that UIHelper builds for that string.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zallavia.android.base.helpers.UIHelper;

public class UserAdapter extends BaseAdapter {
	
	public static final int SPACING = 15;
	
	private String[] avatarArray;
	private Context context;
	
	public UserAdapter (Context context, String[] avatarArray) {
		this.context = context;
		this.avatarArray = avatarArray;
	}

    @Override
	public int getCount() {
		return avatarArray.length;
	}

    @Override
	public String getItem(int position) {
		return avatarArray[position];
	}

    @Override
	public long getItemId(int position) {
		return position;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		if (res == null) {
			res = new ImageView (context);
		}
		ImageView iv = (ImageView) res;
		// adjustViewBounds lets the ImageView resize to keep the avatar drawable's aspect ratio.
		iv.setAdjustViewBounds(true); 
		iv.setImageDrawable(UIHelper.getAvatarDrawable(getItem(position), context));
		
		return res;
	}
	
	

}
