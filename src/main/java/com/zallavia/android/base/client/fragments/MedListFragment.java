/*
 * Shows one user's medication schedule groups in a list, loads them in the background and opens a
 * detail or add-dose screen when a row is tapped. newInstance packs the user, the empty-text
 * resource and the add-dose flag into the arguments. onCreate reads back the user, and
 * onActivityCreated reads the rest, builds the adapter and starts loader 0. The loader builds a
 * UserGroupsLoader for the user's id, and onLoadFinished pushes the groups into MedListAdapter and
 * reveals the list. If the hosting activity implements MedListFragmentListener, it is told about
 * taps, long presses and the loaded count.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.activities.AddDoseActivity;
import com.zallavia.android.base.activities.DefaultActivitySideDrawer;
import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.client.adapters.UserGroupsLoader;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.List;

public class MedListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ScheduleGroup>>, AdapterView.OnItemLongClickListener {
    private static final String ARG_USER_ID = "user_id";
    private static final String EMPTY_LIST_TEXT_ID = "emptyListTextId";

    private MedListAdapter mAdapter;
    private User user;
    /**
     * Read from the arguments in onActivityCreated; true sends a tap to AddDoseActivity and false
     * sends it to MedDetailsActivity.
     */
    private boolean showAddDose;

    /**
     * Stays null when the activity does not implement MedListFragmentListener, which is why every
     * call through it is null-checked.
     */
    private MedListFragmentListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MedListFragment.
     */
    public static MedListFragment newInstance(User user, int emptyListTextId, boolean showAddDose) {
        MedListFragment fragment = new MedListFragment();
        Bundle args = new Bundle();
        args.putInt(EMPTY_LIST_TEXT_ID, emptyListTextId);
        args.putBoolean("showAddDose", showAddDose);
        // The user travels as a Serializable argument so it is restored with the fragment;
        // onCreate reads it back under the same "user" key.
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public MedListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.user = (User) getArguments().getSerializable("user");
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Falls back to the default doctor message when the argument is absent, for example in an
        // instance built without newInstance.
        int emptyListTextId = getArguments().getInt(EMPTY_LIST_TEXT_ID,
                R.string.doctor_medication_list_empty_msg);
        setEmptyText(getActivity().getString(emptyListTextId));
        showAddDose = getArguments().getBoolean("showAddDose");
        ((TextView) getListView().getEmptyView()).setTextColor(getResources().getColor(R.color.sgColorSecondaryText));
        mAdapter = new MedListAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setDivider(null);
        getListView().setOnItemLongClickListener(this);
        // Shows the progress indicator until onLoadFinished reveals the list.
        setListShown(false);
        // Loader id 0 is the only one used; reloadData restarts this same id to drop the cached
        // result and query again.
        getLoaderManager().initLoader(0, null, this);
    }

    public void reloadData() {
        getLoaderManager().restartLoader(0, null, this);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        ScheduleGroup group = mAdapter.getItem(position);
        if (!showAddDose) {
            Intent intent = new Intent(getActivity(), MedDetailsActivity.class);
            intent.putExtra("group", group);
            // Started through the activity, so the result tagged REQUEST_MED_INFO arrives in the
            // activity's onActivityResult, not in this fragment.
            getActivity().startActivityForResult(intent, DefaultActivitySideDrawer.REQUEST_MED_INFO);
        } else {
            Intent i = new Intent(getActivity(), AddDoseActivity.class);
            i.putExtra("group", group);
            getActivity().startActivity(i);
        }
        // The listener is notified after the new screen is started, whichever branch ran.
        if (listener != null) {
            listener.onMedsListItemClicked(group);
        }
        AnalyticsHelper.sendGA("App usage", "Pill action origin", "Med Cabinet");
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        AnalyticsHelper.sendGA("App usage", "Add Dose", "meds list (clicked)");
        ScheduleGroup g = mAdapter.getItem(position);
        // Only groups the default user may edit open AddDoseActivity, but the analytics event
        // above is sent for every long press.
        if (g.isEditableByDefaultUser()) {
            if (listener != null) {
                listener.onMedsListLongItemClicked(g);
            }
            Intent i = new Intent(getActivity(), AddDoseActivity.class);
            i.putExtra("group", g);
            i.putExtra("user", user);
            getActivity().startActivityForResult(i, 0);
        }
        // Returning true consumes the long press in every case, so onListItemClick does not also
        // fire for the same touch.
        return true;
    }

    @Override
    public Loader<List<ScheduleGroup>> onCreateLoader(int id, Bundle args) {
        return new UserGroupsLoader(getActivity(), user.getId());
    }

    @Override
    public void onLoadFinished(Loader<List<ScheduleGroup>> loader, List<ScheduleGroup> data) {
        // set the adapter data
        mAdapter.setData(data);

        // The reveal is animated only when the fragment is on screen; a load that finishes before
        // resume shows the list without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        if (listener != null) {
            // The count is read after setData, so it equals the size of the delivered list, or 0
            // for a null list.
            listener.onMedsLoadFinished(mAdapter.getCount());
        }
    }

    /**
     * Empties the adapter when the loader's data becomes unavailable, so no rows point at it.
     */
    @Override
    public void onLoaderReset(Loader<List<ScheduleGroup>> loader) {
        // remove the data from the adapter
        mAdapter.setData(null);
    }

    public boolean hasItems() {
        boolean hasItems = false;
        // Any exception, such as a call before onActivityCreated has created the adapter, is
        // printed and the result stays false.
        try {
            if (mAdapter.getCount() > 0) {
                hasItems = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasItems;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A ClassCastException is swallowed, which leaves listener null so the fragment runs
        // without callbacks.
        try {
            listener = (MedListFragmentListener) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Row adapter for schedule groups. Each row shows the medicine name, a pill icon drawn from
     * shape and color, an optional dosage line and an optional status line.
     */
    public static class MedListAdapter extends ArrayAdapter<ScheduleGroup> {

        /**
         * Create a new MedListAdapter.
         * @param context used to inflate the layout
         */
        public MedListAdapter(Context context) {
            super(context, R.layout.med_list_line);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates only when there is no recycled row; every field below is set again on each
            // bind so values from a previous group do not remain.
            if (v == null)
                v = LayoutInflater.from(getContext()).inflate(R.layout.med_list_line, null);

            ImageView pillIcon = (ImageView) v.findViewById(R.id.med_list_line_pillicon);
            TextView pillName = (TextView) v.findViewById(R.id.med_list_line_pillname);
            TextView pillDosage = (TextView) v.findViewById(R.id.med_list_line_pilldosage);
            TextView pillStatus = (TextView) v.findViewById(R.id.med_list_line_pillstatus);

            ScheduleGroup group = getItem(position);
            pillName.setText(group.getMedicine().getName());
            pillIcon.setImageBitmap(UIHelper.createPillBitmap(group.getMedicine().getShape(),
                    group.getMedicine().getColor(), false, getContext()));

            String dosage = group.getDosageText(getContext());
            // An empty dosage hides the view with GONE so it takes no space in the row.
            if (!TextUtils.isEmpty(dosage)){
                pillDosage.setVisibility(View.VISIBLE);
                pillDosage.setText(dosage);
            }
            else{
                pillDosage.setVisibility(View.GONE);
            }

            // The row height is raised for a status line and set back to the inflated height
            // otherwise, so a recycled row does not keep the two-line height.
            View lineDummyView = v.findViewById(R.id.med_list_line_height_dummy);
            ViewGroup.LayoutParams layoutparams = lineDummyView.getLayoutParams();
            // The tag is written once per row view, while it still holds the inflated height, so
            // later binds restore that original value and never a raised one.
            if (lineDummyView.getTag() == null) {
                lineDummyView.setTag(layoutparams.height);
            }
            if(setPillStatusText(pillStatus, group)){
                // a status line is shown, so give the row the two-line height
                float lineHeight = getContext().getResources().getDimension(R.dimen.sg_list_line_height_twolines);
                // Truncates the dimension's pixel value, e.g. 72.75 becomes 72.
                int lineHeightInt = (int)lineHeight;
                layoutparams.height = lineHeightInt;
            } else {
                layoutparams.height = (Integer) lineDummyView.getTag();
            }

            return v;
        }

        /**
         * Returns true when a status line is shown. A suspension text replaces any refill warning,
         * and both are lowercased; for example, a suspended group with a refill warning shows only
         * the lowercased suspended string.
         */
        private boolean setPillStatusText(TextView pillStatus, ScheduleGroup group){

            String displayText = "";

            String refillWarnigText = group.getRefillWarningText(getContext());
            if (!TextUtils.isEmpty(refillWarnigText)){
                displayText = refillWarnigText.toLowerCase();
            }

            if (group.isSuspended())
            {
                displayText = getContext().getResources().getString(R.string.suspended).toLowerCase();
            }

            boolean returnStatus = false;
            if (!TextUtils.isEmpty(displayText)){
                pillStatus.setVisibility(View.VISIBLE);
                pillStatus.setText(displayText);
                returnStatus = true;
            }
            else{
                pillStatus.setVisibility(View.GONE);
            }

            return returnStatus;
        }

        /**
         * Replaces all rows by clearing and then adding each group in order; null leaves the
         * adapter empty.
         */
        public void setData(List<ScheduleGroup> data) {
            clear();
            if (data != null) {
                for (ScheduleGroup group : data) {
                    add(group);
                }
            }
        }
    }

    /**
     * Callbacks for the hosting activity; onAttach picks the activity up as this listener only if
     * it implements the interface.
     */
    public interface MedListFragmentListener {
        public void onMedsListItemClicked(ScheduleGroup group);
        public void onMedsListLongItemClicked(ScheduleGroup group);

        public void onMedsLoadFinished(int count);

    }
}
