/*
 * Draws the report screen's doctor spinner rows and recognises its two padded entries by position.
 * Position 0 is the placeholder and the last position, taken from the activity's allDoctors size,
 * is the add entry. Both are drawn with a fixed title and the default avatar, while positions
 * between show the doctor's name and image. The drop-down view differs only in the add entry's
 * title and icon.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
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

class DoctorsSpinnerAdapter extends ArrayAdapter<Doctor> {

	/**
	 * Kept so the adapter can read allDoctors' size and resources; the list passed in must be that
	 * same list for the last-position checks to line up.
	 */
	final SendReportActivity activity;
	private int layoutId = R.layout.send_report_line;

	public DoctorsSpinnerAdapter(SendReportActivity activity, Context context, List<Doctor> doctorList) {
		super(context, R.layout.send_report_line, doctorList);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; otherwise it inflates a new row without
		// attaching it to the parent.
		if (convertView==null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(layoutId, null);
		}

		TextView title = (TextView)convertView.findViewById(R.id.simple_person_spinner_text);
		ImageView avatar = (ImageView)convertView.findViewById(R.id.simple_person_spinner_avatar);

		if (position == 0) {
			title.setText(R.string.appointment_select_recipient);
			avatar.setImageDrawable(UIHelper.getAvatarDrawable(activity.getResources().getResourceName(R.drawable.default_avatar), getContext()));
		}
		else if (position == activity.allDoctors.size()-1) {
			title.setText(R.string.appointment_select_recipient);
			avatar.setImageDrawable(UIHelper.getAvatarDrawable(activity.getResources().getResourceName(R.drawable.default_avatar), getContext()));
		}
		else {
			Doctor doctor = getItem(position);
			title.setText(doctor.getName());
			avatar.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), getContext()));
		}


		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(layoutId, null);
		}

		TextView title = (TextView)convertView.findViewById(R.id.simple_person_spinner_text);
		ImageView avatar = (ImageView)convertView.findViewById(R.id.simple_person_spinner_avatar);

		// In the open list, position 0 uses the same recipient prompt as in the closed view.
		if (position == 0) {
			title.setText(R.string.appointment_select_recipient);
			avatar.setImageDrawable(UIHelper.getAvatarDrawable(activity.getResources().getResourceName(R.drawable.default_avatar), getContext()));
		}
		else if (position == activity.allDoctors.size() - 1) {
			title.setText(R.string.add_doctor_title);
			avatar.setImageDrawable(UIHelper.getAvatarDrawable(activity.getResources().getResourceName(R.drawable.ic_add_doctor), getContext()));
		}
		else {
			Doctor doctor = getItem(position);
			title.setText(doctor.getName());
			avatar.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), getContext()));
		}


		return convertView;
	}

}
