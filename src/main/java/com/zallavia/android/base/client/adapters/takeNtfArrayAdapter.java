/*
 * Builds the rows of a list of scheduled doses: each row shows a pill image made from the
 * medicine's shape and color, a header tinted with the medicine's header color, a name and a dose
 * line. getView inflates take_dialog_ntf only when no recycled row is given and keeps the child
 * views in a ViewHolder stored as the row's tag. It then fills those views through
 * createMedicineName and createMedicineDosage. The holder field is reassigned on every getView
 * call, so it refers to the row being bound at that moment.
 */
package com.zallavia.android.base.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class takeNtfArrayAdapter extends ArrayAdapter<ScheduleItem> {
	private static final String TAG = takeNtfArrayAdapter.class.getSimpleName();
	private final Context context;
	private final LayoutInflater inflater;
	private ViewHolder holder;
	private GestureDetector gesture;
	


	/**
	 * The context must be an Activity, because the inflater is taken by casting it; any other
	 * Context throws ClassCastException here.
	 */
	public takeNtfArrayAdapter(Context context) {
		super(context, R.layout.take_dialog_ntf);
		this.context = context;
		inflater = ((Activity)context).getLayoutInflater();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A null convertView means there is no row to reuse; only then are views inflated and
		// looked up, and the holder is set as the tag so that reuses skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.take_dialog_ntf, parent, false);
			holder = new ViewHolder();
			holder.mainLayout =  (RelativeLayout) convertView.findViewById(R.id.new_take_dialog_layout);
			holder.titleLayout =  (RelativeLayout) convertView.findViewById(R.id.take_dialog_title_wrap);
			holder.pill = convertView.findViewById(R.id.take_dialog_pill);
			holder.medName = (TextView) convertView.findViewById(R.id.take_dialog_pillname);
			holder.medDose = (TextView) convertView.findViewById(R.id.take_dialog_pill_dosage);
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		
		ScheduleItem item = getItem(position);
		Bitmap bitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(),item.getGroup().getMedicine().getColor(),getContext());
        BitmapDrawable pill = new BitmapDrawable(bitmap);
        
        int sideLength = UIHelper.getDP(getContext(), 24);
        pill.setBounds(new Rect(0, 0, sideLength,sideLength));
        holder.pill.setBackgroundDrawable(pill);
		
        int titleColor = item.getGroup().getMedicine().getColorValueForHeader(getContext());
        holder.titleLayout.setBackgroundColor(titleColor);
        
        String medName = createMedicineName(item, getContext());
        holder.medName.setText(medName);     
        
        // The TextView is passed in because createMedicineDosage also sets its visibility, so a
        // reused row that showed a dose is hidden again when this item has none.
        String doseStr = createMedicineDosage(item, getContext(), holder.medDose);
        holder.medDose.setText(doseStr);
	       
		return convertView;
	}
	
	/**
	 * A ring item whose type is neither 2 nor 3 keeps the plain medicine name, as does every item
	 * that is not a ring item.
	 */
	private String createMedicineName(ScheduleItem item, Context context) {
		String medName = item.getGroup().getMedicine().getName();
		if(item.isNuvaRingItem()) {
			// item type 2 = ring insertion, 3 = ring removal
			switch(item.getItemType()) {
			case 2:
				medName = context.getString(R.string.title_nuvaring_insert, item.getGroup().getMedicine().getName()); 
				break;
			case 3:
				medName = context.getString(R.string.title_nuvaring_remove, item.getGroup().getMedicine().getName()); 
				break;
			}
		}
		return medName;
	}
	
	/**
	 * Prefers the item's own dose and dose type, and falls back to the group's dose and type only
	 * when the item dose is not above zero. For example, item dose 0 with group dose 2 gives the
	 * rounded group value, a space and the group's unit label. When neither dose is above zero,
	 * the view is set to GONE and an empty string is returned.
	 */
	private String createMedicineDosage(ScheduleItem item, Context context, TextView medDose) {
		String formattedDoasge = "";
		if(item.getDoseValue() > 0) {
        	formattedDoasge = StringHelper.roundFloatIfNeeded(item.getDoseValue()) + " " + StringHelper.getDoseString(item.getDoseType(), context);
        	medDose.setVisibility(View.VISIBLE);
		} else if(item.getGroup().getDose() > 0) {	    		
			float dose = item.getGroup().getDose();
			formattedDoasge = StringHelper.roundFloatIfNeeded(dose) + " " + StringHelper.getDoseString(item.getGroup().getType(), context);
			medDose.setVisibility(View.VISIBLE);
		} else {
			medDose.setVisibility(View.GONE);
		}
		return formattedDoasge;
	}
	
	public static class ViewHolder {
		public TextView medDose;
		public TextView medName;
		public View pill;
		public int pos;
		public RelativeLayout titleLayout;
		public RelativeLayout mainLayout;
	}

}
