/*
 * Shows a dialog that lists the medication schedule groups of the User passed in the arguments.
 * The groups are loaded in the background by UserGroupsLoader, and each row shows the medicine
 * name and a pill bitmap. Tapping a row opens AddDoseActivity with that group and closes the
 * dialog. If the load returns an empty list, an AddDoseEvent carrying the "no medications" text is
 * posted on the bus and the dialog dismisses itself.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.activities.AddDoseActivity;
import com.zallavia.android.base.client.adapters.UserGroupsLoader;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.AddDoseEvent;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.List;

public class AddDoseDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<ScheduleGroup>> {
	/**
	 * Created before the loader starts so that onLoadFinished always has an adapter to fill.
	 */
	MedListAdapter mAdapter;
    private static final String ARG_USER_ID = "user_id";
    /**
     * onCreateLoader reads this user's id, so it must be set before initLoader runs. The order in
     * onCreateDialog keeps that true.
     */
    User user;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The dialog needs arguments built by newInstance. Without them, getArguments returns null
		// and this line throws.
		user = (User) getArguments().getSerializable("user");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_dose_dialog, null);
		builder.setView(view);
		builder.setTitle(R.string.select_medication);
		mAdapter = new MedListAdapter(getActivity());
		// Loader id 0 is reused: initLoader hands back an existing loader and its last result,
		// while reloadData's restartLoader discards it and loads again.
		getLoaderManager().initLoader(0, null, this);

		ListView medList = (ListView) view.findViewById(R.id.add_dose_medication_list);
		medList.setAdapter(mAdapter);

		medList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScheduleGroup group = mAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), AddDoseActivity.class);
				intent.putExtra("group", group);
				getActivity().startActivity(intent);
				AddDoseDialog.this.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Turns each ScheduleGroup into a row with its medicine name and a pill image. Each group must
	 * have a non-null medicine.
	 */
	public static class MedListAdapter extends ArrayAdapter<ScheduleGroup> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				// Passing the parent with attachToRoot false keeps the row's layout params without
				// adding it to the list twice.
				view = inflater.inflate(R.layout.add_dose_med_list_line, parent, false);
			}

			ImageView pillIcon = (ImageView)view.findViewById(R.id.add_dose_med_list_line_pillicon);
			TextView name = (TextView)view.findViewById(R.id.add_dose_med_list_line_pillname);
			ScheduleGroup item = getItem(position);
			name.setText(item.getMedicine().getName());

			// The pill image is built from the medicine's shape and color, not its name.
			pillIcon.setImageBitmap(
					UIHelper.createPillBitmap(item.getMedicine().getShape(), item.getMedicine().getColor(), false, getContext()));

			return view;
		}

		public MedListAdapter(Context context) {
			super(context, R.layout.add_dose_med_list_line);
		}
		
		/**
		 * Replaces the whole content. A null list just empties the adapter, which is how
		 * onLoaderReset drops the loader's data.
		 */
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
     * The whole user goes into the arguments so onCreateDialog can read it back, including after
     * the fragment is re-created.
     */
    public static AddDoseDialog newInstance(User user) {
    	AddDoseDialog fragment = new AddDoseDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, user.getId());
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

	public void reloadData() {
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<List<ScheduleGroup>> onCreateLoader(int arg0, Bundle arg1) {
		return new UserGroupsLoader(getActivity(), user.getId());
	}

	@Override
	public void onLoadFinished(Loader<List<ScheduleGroup>> arg0, List<ScheduleGroup> data) {
		if (data.isEmpty()) {
			// Nothing to choose from: report it and close the dialog on the next loop pass
			Handler h = new Handler();
			// Posting with a 0 delay moves the dismiss out of the onLoadFinished callback, where
			// the loader framework does not allow fragment transactions.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					BusProvider.getInstance().post(new AddDoseEvent(getString(R.string.label_no_medications)));
					AddDoseDialog.this.dismiss();
				}
			}, 0);
		}
		// The empty list is still handed to the adapter, so the list is cleared before the posted
		// dismiss runs.
		mAdapter.setData(data);
	}

	@Override
	public void onLoaderReset(Loader<List<ScheduleGroup>> arg0) {
		mAdapter.setData(null);
	}
}
