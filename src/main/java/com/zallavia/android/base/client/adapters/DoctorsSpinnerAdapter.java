/*
 * Lists doctors in a spinner; the closed view and the drop-down rows are built the same way from
 * layoutId. Each row shows the doctor's name and avatar. The row whose doctor id matches
 * selectedDoctor's id, ignoring case, also shows a selection mark and a highlighted background.
 * Each inflated view keeps its original background in its tag, so a recycled row can be put back
 * after it was highlighted. setSelectedDoctor changes which doctor matches.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.List;

public class DoctorsSpinnerAdapter extends ArrayAdapter<Doctor>
{
    /**
     * Null means no row gets the mark or the highlight.
     */
    private Doctor selectedDoctor;
    private int layoutId;
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        
        if (view == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            view = mInflater.inflate(this.layoutId, null);
            // Saved at inflation, before any highlight can replace it, so the else branch below
            // can always restore the layout's own background.
            view.setTag(view.getBackground());
        }
        
        Doctor doctor = getItem(position);
        
        TextView text = (TextView) view.findViewById(R.id.addmed_doctor_line_text);
        text.setText(doctor.getName());
        
        // image
        ImageView image = (ImageView) view.findViewById(R.id.addmed_doctor_line_avatar);
        Drawable doctorImage = UIHelper.getAvatarDrawable(doctor.getImageName(), getContext());
        image.setImageDrawable(doctorImage);
        
        // selected image
        View imageSelected = view.findViewById(R.id.addmed_doctor_line_selected);
        // Hidden first so that a recycled row that was marked earlier loses the mark unless it
        // matches again.
        imageSelected.setVisibility(View.GONE);
        
        // The selected background is set here and the inflated background restored otherwise.
        if (this.selectedDoctor != null && this.selectedDoctor.getId().equalsIgnoreCase(doctor.getId()))
        {
            imageSelected.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.spinner_background_selector);
        }
        else
        {
            view.setBackgroundDrawable((Drawable) view.getTag());
        }
        
        return view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        
        if (view == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            view = mInflater.inflate(this.layoutId, null);
            view.setTag(view.getBackground());
        }
        
        Doctor doctor = getItem(position);
        
        TextView text = (TextView) view.findViewById(R.id.addmed_doctor_line_text);
        text.setText(doctor.getName());
        
        // image
        ImageView image = (ImageView) view.findViewById(R.id.addmed_doctor_line_avatar);
        Drawable doctorImage = UIHelper.getAvatarDrawable(doctor.getImageName(), getContext());
        image.setImageDrawable(doctorImage);
        
        // selected image
        View imageSelected = view.findViewById(R.id.addmed_doctor_line_selected);
        imageSelected.setVisibility(View.GONE);
        
        // Ids are compared ignoring case. Example: "AB12" and "ab12" match. The selected doctor's
        // id must not be null when a selected doctor is set.
        if (this.selectedDoctor != null && this.selectedDoctor.getId().equalsIgnoreCase(doctor.getId()))
        {
            imageSelected.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.spinner_background_selector);
        }
        else
        {
            view.setBackgroundDrawable((Drawable) view.getTag());
        }
        
        return view;
    }
    
    /**
     * layout_id is used both by ArrayAdapter and for this class's own inflation, so the layout
     * must contain the text, avatar and selected-mark ids used above.
     */
    public DoctorsSpinnerAdapter(Context context, List<Doctor> objects, int layout_id, Doctor selectedDoctor)
    {
        super(context, layout_id, objects);
        this.selectedDoctor = selectedDoctor;
        this.layoutId = layout_id;
    }
    
    /**
     * Calls no notifyDataSetChanged, so rows already drawn keep their old mark until they are
     * rebuilt.
     */
    public void setSelectedDoctor(Doctor doctor)
    {
        this.selectedDoctor = doctor;
    }
}
