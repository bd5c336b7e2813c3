/*
 * Renders each HAline as a row with a pill icon built from its shape and color, its name, its
 * creation date and a checkbox. The checkbox writes straight into the row's isChecked flag, so the
 * list from getHaLineList carries the user's ticks back to the activity.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.HAline;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;

public class ImportMedsAdapter extends ArrayAdapter<HAline> {

    private Context context;
    private ArrayList<HAline> hAlineList;

    /**
     * Returns the list field passed to the constructor rather than a new list, so callers see the
     * current isChecked flags.
     */
    public ArrayList<HAline> getHaLineList() {
        return this.hAlineList;
    }

    public ImportMedsAdapter(Context context, ArrayList<HAline> haLineList) {
        super(context, R.layout.import_meds_line, haLineList);
        this.context = context;
        this.hAlineList = haLineList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.import_meds_line, parent, false);
            viewHolder.medIcon = (ImageView) convertView.findViewById(R.id.import_meds_medicine_icon);
            viewHolder.medName = (TextView) convertView.findViewById(R.id.import_meds_medicine_name);
            viewHolder.createdAt = (TextView) convertView.findViewById(R.id.import_meds_medicine_created_at);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final HAline item = getItem(position);

        Bitmap bitmap = UIHelper.createPillBitmap(item.shape, item.color, context);
        viewHolder.medIcon.setImageBitmap(bitmap);
        viewHolder.medName.setText(item.name);
        viewHolder.createdAt.setText(context.getString(R.string.import_meds_created_at, item.createdAt));
        viewHolder.checkBox.setChecked(item.isChecked);
        // The listener is replaced on every bind because rows are recycled; a listener left from
        // an earlier bind would toggle a different item.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.isChecked = !item.isChecked;
            }
        });

        return convertView;
    }


}
