/*
 * Lists the medication schedule groups linked to the doctor supplied by the host's DoctorCallback.
 * onCreateView and onResume fetch the doctor and call updateViews. updateViews loads that doctor's
 * groups from DatabaseManager, drops deleted ones, installs a fresh MedListAdapter and toggles the
 * empty-list message. Tapping a row opens MedDetailsActivity with the group, and MedListAdapter
 * draws each row's name, dose and pill icon.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.Iterator;
import java.util.List;

public class DoctorMedlistFragment extends ListFragment
{
    private static final int PADDING_TOP_FRAGMENT_DP = 8;

    /**
     * Uses the callback interface declared in DoctorInfoFragment and is set in onAttach, so the
     * same host activity serves both fragments.
     */
    private DoctorInfoFragment.DoctorCallback listener;
    private View root;
    /**
     * Replaced on every updateViews; onListItemClick resolves positions against the current one.
     */
    private MedListAdapter adapter;
    private Doctor doctor;

    public static DoctorMedlistFragment newInstance()
    {
        DoctorMedlistFragment fragment = new DoctorMedlistFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = getActivity().getLayoutInflater().inflate(R.layout.doctor_medlist_view, container, false);
        // Needs the listener set in onAttach, which runs first.
        doctor = listener.getDoctor();
        updateViews();

        return root;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The position indexes the filtered list, so deleted groups never reach here.
        ScheduleGroup group = adapter.getItem(position);
        if (group != null)
        {
            // Open med info.
            openMedInfo(group);
        }
    }


    private void openMedInfo(ScheduleGroup group)
    {
        Intent intent = new Intent(getActivity(), MedDetailsActivity.class);
        intent.putExtra("group", group);
        startActivity(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on resume so groups added or removed on other screens appear.
        doctor = listener.getDoctor();
        updateViews();
    }

    private void updateViews()
    {
        // The returned list is filtered in place, so it must support Iterator.remove; removing
        // through the iterator avoids a ConcurrentModificationException.
        List<ScheduleGroup> array = DatabaseManager.getInstance().getAllDoctorGroups(doctor);

        // Skip groups that are marked as deleted.
        Iterator<ScheduleGroup> iter = array.iterator();

        while (iter.hasNext())
        {
            ScheduleGroup temp = iter.next();
            if (temp.isDeleted())
            {
                iter.remove();
            }
        }

        // A new adapter is built on each refresh rather than updating the old one.
        adapter = new MedListAdapter(getActivity(), array);
        setListAdapter(adapter);

        if (adapter.isEmpty())
        {
            root.findViewById(R.id.doctor_medication_list_empty_msg).setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the message's space in the layout, whereas GONE would free it.
            root.findViewById(R.id.doctor_medication_list_empty_msg).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same contract as DoctorInfoFragment: the host must implement DoctorCallback, or this
     * rethrows the ClassCastException with a message.
     */
    @Override
    public void onAttach(Activity activity)
    {
        try
        {
            listener = (DoctorInfoFragment.DoctorCallback)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity mush implement DoctorCallback");
        }

        super.onAttach(activity);
    }

    public static class MedListAdapter extends ArrayAdapter<ScheduleGroup>
    {
        /**
         * Reuses convertView when given and inflates a row only otherwise; each bind sets every
         * field, so recycled rows show no stale values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (rowView == null)
            {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.doctor_medlist_line, null);
            }

            ScheduleGroup item = getItem(position);

            ImageView pillIcon = (ImageView)rowView.findViewById(R.id.doctor_med_list_line_pill_icon);
            TextView pillName = (TextView)rowView.findViewById(R.id.doctor_med_list_line_pill_name);
            TextView pillDose = (TextView)rowView.findViewById(R.id.doctor_med_list_line_pill_dosage);

            pillName.setText(item.getMedicine().getName());

            float pillDoseRaw = item.getDose();
            // A dose of zero or below hides the dose text entirely instead of showing 0.
            if (pillDoseRaw > 0)
            {
                String pillDoseTxt = StringHelper.roundFloatIfNeeded(pillDoseRaw) + " " + StringHelper.getDoseString(item.getType(), getContext());
                pillDose.setText(pillDoseTxt);

                pillDose.setVisibility(View.VISIBLE);
            }
            else
            {
                pillDose.setVisibility(View.GONE);
            }

            // The icon bitmap is created anew on every bind from the medicine's shape and colour.
            pillIcon.setImageBitmap(UIHelper.createPillBitmap(item.getMedicine().getShape(), item.getMedicine().getColor(), getContext()));
            return rowView;
        }

        /**
         * The layout id satisfies the base constructor, but getView inflates its own rows.
         */
        public MedListAdapter(Context context, List<ScheduleGroup> objects)
        {
            super(context, R.layout.doctor_medlist_line, objects);
        }
    }
}
