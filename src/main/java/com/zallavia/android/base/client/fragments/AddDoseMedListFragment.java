/*
 * Lists a user's schedule groups, loaded by UserGroupsLoader, with an empty-list message that the
 * caller can set. Tapping a group opens AddDoseActivity with that group. A host activity that
 * implements AddDoseMedListFragmentListener is told the row count after each load and which item
 * was tapped; other hosts get no callbacks. userId comes from the arguments in onCreate and can be
 * replaced through chaneUser, which restarts the loader so onCreateLoader picks up the new id.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.activities.AddDoseActivity;
import com.zallavia.android.base.client.adapters.UserGroupsLoader;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.List;

public class AddDoseMedListFragment
	extends ListFragment 
	implements LoaderManager.LoaderCallbacks<List<ScheduleGroup>> {
	private MedListAdapter mAdapter;
    private static final String ARG_USER_ID = "user_id";
	private static final String EMPTY_LIST_TEXT_ID = "emptyListTextId";

	/**
	 * Callbacks for a host activity that wants the load size or the tapped group.
	 */
	public interface AddDoseMedListFragmentListener {
		void onMedsLoadFinished(int size);
		void onMedsListItemClicked(ScheduleGroup item);
	}

	/**
	 * Stays null when the host does not implement the interface, so every call site checks it
	 * first.
	 */
	private AddDoseMedListFragmentListener listener;
	/**
	 * Read by onCreateLoader each time the loader is created or restarted.
	 */
	private int userId;
	private boolean showAddDose;


	public static class MedListAdapter extends ArrayAdapter<ScheduleGroup> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.add_dose_med_list_line, null);
			}

			ImageView pillIcon = (ImageView)view.findViewById(R.id.add_dose_med_list_line_pillicon);
			TextView name = (TextView)view.findViewById(R.id.add_dose_med_list_line_pillname);
			ScheduleGroup item = getItem(position);
			name.setText(item.getMedicine().getName());

			pillIcon.setImageBitmap(UIHelper.createPillBitmap(
					item.getMedicine().getShape(), item.getMedicine().getColor(), false, getContext()));

			return view;
		}

		public MedListAdapter(Context context) {
			super(context, R.layout.add_dose_med_list_line);
		}
		
		public void setData(List<ScheduleGroup> data) {
			clear();
			if (data != null) {
				for (ScheduleGroup appEntry : data) {
					add(appEntry);
				}
			}
		}
	}

    /**
     * emptyTextId must be a string resource id. The arguments are needed, because
     * onActivityCreated reads them without a null check.
     */
    public static AddDoseMedListFragment newInstance(int userId, int emptyTextId, boolean showAddDose) {
        AddDoseMedListFragment fragment = new AddDoseMedListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
		args.putInt(EMPTY_LIST_TEXT_ID, emptyTextId);
		args.putBoolean("showAddDose", showAddDose);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without arguments, userId stays 0.
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_USER_ID);
        }
	}
	
	/**
	 * The new id is stored before the restart because onCreateLoader reads the field. Hiding the
	 * list shows the progress view until onLoadFinished shows it again.
	 */
	public void chaneUser(int userId) {
    	this.userId = userId;
	    setListShown(false);
	    getLoaderManager().restartLoader(0, null, this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the key is missing, the default empty-list message is used.
		int emptyTextResourceId = getArguments().getInt(EMPTY_LIST_TEXT_ID, R.string.doctor_medication_list_empty_msg);
		String emptyText = getActivity().getString(emptyTextResourceId);
		setEmptyText(emptyText);
		showAddDose = getArguments().getBoolean("showAddDose");
		((TextView)getListView().getEmptyView()).setTextColor(getResources().getColor(R.color.sgColorSecondaryText));
		mAdapter = new MedListAdapter(getActivity());
		setListAdapter(mAdapter);

		getListView().setDivider(null);
		// The list stays hidden until the first load finishes in onLoadFinished.
		setListShown(false);
		getLoaderManager().initLoader(0, null, this);
	}
	
	public void reloadData() {
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ScheduleGroup item = mAdapter.getItem(position);
		Intent i = new Intent(getActivity(), AddDoseActivity.class);
		i.putExtra("group", item);
		// The activity is started before the listener is told, so the host hears about the tap
		// after the launch.
		getActivity().startActivity(i);			
		if (listener != null) {
			listener.onMedsListItemClicked(item);
		}
	}

	@Override
	public Loader<List<ScheduleGroup>> onCreateLoader(int arg0, Bundle arg1) {
		return new UserGroupsLoader(getActivity(), userId);
	}

	@Override
	public void onLoadFinished(Loader<List<ScheduleGroup>> arg0,
			List<ScheduleGroup> data) {
		mAdapter.setData(data);
        // Animate only when the fragment is on screen. A load that finishes before resume shows
        // the list at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        if (listener != null) {
        	// The count is taken after setData, so it is the new list's size. For example, a host
        	// gets 0 when the user has no groups.
        	listener.onMedsLoadFinished(mAdapter.getCount());
        }
	}

	@Override
	public void onLoaderReset(Loader<List<ScheduleGroup>> arg0) {
		mAdapter.setData(null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface throws ClassCastException here, which is swallowed and
			// leaves listener null.
			listener = (AddDoseMedListFragmentListener)activity;
		} catch (ClassCastException e) {
			// not interested if user doesn't care
		}
	}
}
