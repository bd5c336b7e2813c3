/*
 * Shows a dialog that lists the measurement types built by Config.createVitalTypes, one row per
 * type, by display name. Tapping a type sends an analytics event and starts EditVitalActivity for
 * a result through the host activity, with the chosen VitalsTypeHandler passed under
 * VITAL_ITEM_TYPE. The dialog then dismisses itself.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.activities.EditVitalActivity;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.pain.R;

import java.util.List;

public class AddMeasurementsDialog extends DialogFragment {
	MeasurementsListAdapter adapter;
	/**
	 * Intent extra key for the chosen type. The receiving activity has to read the same key.
	 */
	public static final String VITAL_ITEM_TYPE = "vital item type"; 

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_vitals_dialog, null);
		builder.setView(view);
		builder.setTitle(R.string.add_measurement_dialog_title);

		ListView measurementList = (ListView) view.findViewById(R.id.add_measuremenrs_list);
		// The list is built again each time the dialog is created, so it always reflects the
		// current config.
		List<VitalsTypeHandler> vitalTypes = Config.createVitalTypes(getActivity());
		
		adapter = new MeasurementsListAdapter(getActivity(), vitalTypes);
		measurementList.setAdapter(adapter);

		measurementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VitalsTypeHandler vitalItem = adapter.getItem(position);
				// The launch happens before dismiss, while getActivity is still attached.
				onMeasurementClicked(vitalItem);
				AddMeasurementsDialog.this.dismiss();
			}
		});

		return builder.create();
	}

	final void onMeasurementClicked(VitalsTypeHandler vitalItem) {
		AnalyticsHelper.sendGA("App usage", "Measurements", "Add");
		Intent i = new Intent(getActivity(), EditVitalActivity.class);
		i.putExtra(VITAL_ITEM_TYPE, vitalItem);
		// The result goes to the activity's onActivityResult with REQUEST_ADD_MEASUREMENT, not to
		// this fragment, which is dismissed right after.
		getActivity().startActivityForResult(i, MainActivity.REQUEST_ADD_MEASUREMENT);
	}

	/**
	 * Shows each VitalsTypeHandler as one text row using its display name.
	 */
	public static class MeasurementsListAdapter extends ArrayAdapter<VitalsTypeHandler> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are reused when the list passes one in, and inflated only when it does not.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.add_measurement_dialog_line, null);
			}

			VitalsTypeHandler item = getItem(position);

			TextView itemText = (TextView)view.findViewById(R.id.measurement_name);
			itemText.setText(item.getDisplayName());
			return view;
		}

		public MeasurementsListAdapter(Context context, List<VitalsTypeHandler> list) {
			// The given list becomes the adapter's data, so getItem in the click listener returns
			// entries from it by position.
			super(context, R.layout.add_measurement_dialog_line, list);
		}
	}
}
