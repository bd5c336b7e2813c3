/*
 * List adapter for VitalsItem rows whose layout, view creation and row filling all come from the
 * current VitalsTypeHandler. getView asks the handler to create or reuse a row view, then to
 * populate it with the item. setVitalType swaps the handler for later getView calls, which
 * reloadData does before it re-adds the items.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.helpers.VitalsTypeHandler;

import java.util.List;

public class VitalsListAdapter extends ArrayAdapter<VitalsItem> {
	private VitalsTypeHandler vitalType;
	
	public VitalsListAdapter ( Context context, List<VitalsItem> objects, VitalsTypeHandler vitalType ) {
		// Dereferences vitalType at once, so the handler must be non-null.
		super ( context, vitalType.getLayoutResId(), objects);
		this.vitalType = vitalType;
	}

	@Override
	public View getView ( int position, View convertView, ViewGroup parent ) {
		final VitalsItem vitalsItem = getItem ( position );

        View lineItemView = vitalType.createLine(getContext(), convertView, parent);

        vitalType.poopulateListLine(lineItemView, vitalsItem, getContext(), vitalType);

        return lineItemView;
    }

    public void setVitalType(VitalsTypeHandler vitalType) {
        this.vitalType = vitalType;
    }
}
