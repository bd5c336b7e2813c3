/*
 * Shows appointment lines as a list in which each line is either a header or a data row, chosen by
 * the line's listItemType. getView asks getItemViewType for the kind, builds headers itself, and
 * passes data rows to the AppointmentsSetDataView given to the constructor: appointmentsDataView
 * or appointmentsDoctorDataView. Every view it returns carries its line as the view tag. The
 * header path and both data views read that tag back to decide whether a recycled convertView can
 * be reused. setData replaces the whole content.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.managerobjects.AppointmentsManager;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppointmentsListAdapter extends ArrayAdapter<AppointmentsManager.AppointmentListAdapterLine>
{
    /**
     * Avatar name for rows without a doctor; it is static, so it holds the value from the most
     * recently constructed adapter.
     */
    static String noDoctorImage;
    /**
     * TYPE_DATA and TYPE_HEADER must stay 0 and 1, because Android requires each item view type to
     * lie in the range 0 to getViewTypeCount() minus 1, and that count is 2.
     */
    public static final int TYPE_DATA = 0;
    public static final int TYPE_HEADER = 1;
    /**
     * Static fields are overwritten by each new adapter, so every instance shares the most
     * recently built formats.
     */
    static SimpleDateFormat timeFormat = null;
    private static SimpleDateFormat dateFormat = null;
    private static SimpleDateFormat sameWeekDateFormat = null;
    private static SimpleDateFormat sameYearDateFormat = null;
    
    /**
     * Built from the constructor's context; used for header rows and handed to the data view for
     * data rows.
     */
    private final LayoutInflater inflator;
    
    AppointmentsSetDataView dataView;
    
    public AppointmentsListAdapter(Context context, String image, AppointmentsSetDataView dataView)
    {
        // Starts from an empty ArrayList, which can grow, so the clear and add calls in setData
        // work; all content arrives through setData.
        super(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<AppointmentsManager.AppointmentListAdapterLine>());
        inflator = LayoutInflater.from(context);
        timeFormat = UIHelper.createTimeFormat(getContext(), null);
        dateFormat = new SimpleDateFormat("d LLL, yyyy ");
        sameWeekDateFormat = new SimpleDateFormat("EEE ");
        sameYearDateFormat = new SimpleDateFormat("d LLL ");
        noDoctorImage = image;
        // Only appointmentsDataView has a noDoctorImage field, so the image reaches data rows only
        // through that implementation.
        if (dataView instanceof appointmentsDataView)
        {
            ((appointmentsDataView) dataView).noDoctorImage = image;
        }
        this.dataView = dataView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // When a line's type is neither TYPE_DATA nor TYPE_HEADER, neither branch runs and
        // convertView is returned unchanged, which may be null.
        AppointmentsManager.AppointmentListAdapterLine value = getItem(position);
        int itemType = getItemViewType(position);
        View view = convertView;
        if (itemType == TYPE_DATA)
        {
            view = createDataView(convertView, value);
        }
        else if (TYPE_HEADER == itemType)
        {
            view = createHeaderView(convertView, value);
        }
        return view;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        AppointmentsManager.AppointmentListAdapterLine line = getItem(position);
        
        // listItemType must be TYPE_DATA or TYPE_HEADER to stay inside the two view types declared
        // below.
        return line.listItemType;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    private View createDataView(View convertView, AppointmentsManager.AppointmentListAdapterLine value)
    {
        
        return dataView.setDataView(convertView, value, this.inflator, this.getContext());
    }
    
    private View createHeaderView(View convertView, AppointmentsManager.AppointmentListAdapterLine value)
    {
        
        View headerView = null;
        if (convertView != null)
        {
            // The cast assumes every recycled view came from this adapter and so carries a line as
            // its tag.
            AppointmentsManager.AppointmentListAdapterLine tag = (AppointmentsManager.AppointmentListAdapterLine) convertView.getTag();
            // The decision rests on the header text stored in the old view's tag. A recycled
            // header is reused only when it was not the past-appointments header.
            if (tag.listItemType == TYPE_HEADER
                    && !getContext().getResources().getString(R.string.past_appointments_title).equals(tag.header))
            {
                headerView = convertView;
            }
        }
        
        if (headerView == null)
        {
            headerView = inflator.inflate(R.layout.appointment_header_line, null);
        }
        
        // save value in tag
        headerView.setTag(value);
        
        // set header
        
        TextView headerText = (TextView) headerView.findViewById(R.id.appointment_header);
        // Only the past-appointments header gets an extra 8dp top margin. Example: density 2.0
        // gives 16px. A header view carrying that margin is not reused; a fresh one is inflated.
        if (value.header.equals(getContext().getResources().getString(R.string.past_appointments_title)))
        {
            // The cast requires the header text's parent in appointment_header_line to be a
            // LinearLayout; any other parent type would throw ClassCastException here.
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) headerText.getLayoutParams();
            float dpi = getContext().getResources().getDisplayMetrics().density;
            layout.topMargin = Math.round(8 * dpi);
            headerText.setLayoutParams(layout);
        }
        headerText.setText(value.header);
        
        return headerView;
    }
    
    /**
     * Clears first, then adds each line in order. A null list leaves the adapter empty.
     */
    public void setData(List<AppointmentsManager.AppointmentListAdapterLine> list)
    {
        clear();
        if (list != null)
        {
            for (AppointmentsManager.AppointmentListAdapterLine item : list)
            {
                add(item);
            }
        }
    }
    
    /**
     * An implementation must set the given line as the returned view's tag. Recycling checks in
     * createHeaderView and in both shown implementations read that tag back.
     */
    public interface AppointmentsSetDataView
    {
        View setDataView(View view, AppointmentsManager.AppointmentListAdapterLine value, LayoutInflater inflator, Context context);
    }
    
    /**
     * Data row with title, optional notes, date and doctor; without a doctor the adapter's
     * noDoctorImage is shown.
     */
    public static class appointmentsDataView implements AppointmentsSetDataView
    {
        /**
         * Set by the AppointmentsListAdapter constructor; it stays null until then.
         */
        String noDoctorImage;
        
        @Override
        public View setDataView(View view, AppointmentsManager.AppointmentListAdapterLine value, LayoutInflater inflator, Context context)
        {
            View dataView = null;
            // Only a recycled data row is reused. A recycled header has the header layout and
            // lacks these fields, so a new row is inflated instead.
            if (view != null)
            {
                AppointmentsManager.AppointmentListAdapterLine tag = (AppointmentsManager.AppointmentListAdapterLine) view.getTag();
                if (tag.listItemType == AppointmentsListAdapter.TYPE_DATA)
                {
                    dataView = view;
                }
            }
            
            if (dataView == null)
            {
                dataView = inflator.inflate(R.layout.appointment_details_line, null);
            }
            
            dataView.setTag(value);
            
            // set title
            TextView textView = (TextView) dataView.findViewById(R.id.appointment_details_title);
            textView.setText(value.appointment.getTitle());
            
            textView = (TextView) dataView.findViewById(R.id.appointment_details_notes);
            String notes = value.appointment.getNotes();
            // Notes are hidden when null or empty and are otherwise set visible again, because a
            // recycled row may still be hidden from an earlier line.
            if (null == notes || notes.isEmpty())
            {
                textView.setVisibility(View.GONE);
            }
            else
            {
                textView.setText(notes);
                textView.setVisibility(View.VISIBLE);
            }
            
            // set date
            String timeString = value.appointment.getDateFormat(context);
            
            textView = (TextView) dataView.findViewById(R.id.appointment_details_date);
            textView.setText(timeString);
            
            // doctor
            TextView dashTextView = (TextView) dataView.findViewById(R.id.appointment_details_doctor_dash);
            ImageView image = (ImageView) dataView.findViewById(R.id.appointment_details_doctor_avatar);
            TextView doctorNameTextView = (TextView) dataView.findViewById(R.id.appointment_details_doctor_name);
            // Visibility is set in both branches so that a recycled row shown for a line without a
            // doctor gets its name and dash back.
            if (value.appointment.getDoctor() != null)
            {
                Doctor doctor = value.appointment.getDoctor();
                doctorNameTextView.setText(doctor.getName());
                Drawable doctorImage = UIHelper.getAvatarDrawable(doctor.getImageName(), context);
                image.setImageDrawable(doctorImage);
                doctorNameTextView.setVisibility(View.VISIBLE);
                dashTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                doctorNameTextView.setVisibility(View.GONE);
                dashTextView.setVisibility(View.GONE);
                // Without a doctor, the avatar comes from noDoctorImage, the name supplied to the
                // adapter constructor.
                Drawable noDoctor = UIHelper.getAvatarDrawable(noDoctorImage, context);
                image.setImageDrawable(noDoctor);
            }
            
            // done
            return dataView;
        }
    }
    
    /**
     * Data row for doctor_appointment_line with title, notes and date, plus an icon that tells
     * upcoming from past appointments; it shows no doctor avatar.
     */
    public static class appointmentsDoctorDataView implements AppointmentsSetDataView
    {
        @Override
        public View setDataView(View convertView, AppointmentsManager.AppointmentListAdapterLine value,
                LayoutInflater inflator, Context context)
        {
            View dataView = null;
            if (convertView != null)
            {
                AppointmentsManager.AppointmentListAdapterLine tag = (AppointmentsManager.AppointmentListAdapterLine) convertView
                        .getTag();
                if (tag.listItemType == AppointmentsListAdapter.TYPE_DATA)
                {
                    dataView = convertView;
                }
            }
            
            if (dataView == null)
            {
                dataView = inflator.inflate(R.layout.doctor_appointment_line, null);
            }
            
            dataView.setTag(value);
            
            // set title
            TextView textView = (TextView) dataView.findViewById(R.id.appointment_details_title);
            textView.setText(value.appointment.getTitle());
            
            textView = (TextView) dataView.findViewById(R.id.appointment_details_notes);
            String notes = value.appointment.getNotes();
            if (null == notes || notes.isEmpty())
            {
                textView.setVisibility(View.GONE);
            }
            else
            {
                textView.setText(notes);
                textView.setVisibility(View.VISIBLE);
            }
            
            // set date
            AppointmentsListAdapter.timeFormat.format(value.appointment.getDate().getTime());
            
            Calendar date = value.appointment.getDate();
            Calendar today = Calendar.getInstance();
            // The shown text comes from the appointment's own getDateFormat, not from the
            // adapter's static formats.
            String dateFormat = value.appointment.getDateFormat(context);
            textView = (TextView) dataView.findViewById(R.id.appointment_details_date);
            textView.setText(dateFormat);
            ImageView icon = (ImageView) dataView.findViewById(R.id.doctor_appointment_icon);
            // The check compares against the current moment, time of day included. Example: a
            // 10:00 appointment viewed at 11:00 the same day gets the past icon.
            if (date.after(today))
            {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_appointments));
            }
            else
            {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_appointment_past));
            }
            return dataView;
        }
    }
}
