/*
 * Shows the condition names as a single-choice list and reports the checked row's position to the
 * wizard activity through onConditionSelected. On inflate it pre-checks the row whose id matches
 * the id given to the constructor. That row is found by its position in getConditionIds.
 */
package com.zallavia.android.base.client.views.humira;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallavia.android.base.activities.HumiraWizard;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.pain.R;

import java.util.List;

public class ConditionsView extends HumiraWizardView{
	ListView listView;
	private ArrayAdapter<String> adapter;
	private final String selectedConditionId;
	
	@Override
	public View inflateLayout(ViewGroup container) {
		final Context context = container.getContext();
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View viewSlot = inflater.inflate(getLayoutResId(), null);
		container.addView(viewSlot);
		
		listView = (ListView) viewSlot.findViewById(R.id.humira_conditions_list);
		// Row positions are also used as indexes into getConditionIds, so the names list and the
		// ids list must keep the same order.
		List<String> names = HumiraData.getConditionNames(context);
		adapter = new ArrayAdapter<String>(context, R.layout.humira_wiz_condition_line , names);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
		        // The listener reads the list's checked state instead of the tapped position. Only
		        // entries whose value is true are reported, so an unchecked entry never reaches
		        // onConditionSelected.
		        SparseBooleanArray checked = listView.getCheckedItemPositions();
		        for (int i = 0; i < checked.size(); i++) {
		           int key = checked.keyAt(i);
		           if (checked.valueAt(i)) {
		               activity.onConditionSelected(key);
		           }
		        }
			} 
		});
		
		setListSelection();
		
		return viewSlot;
	}
	
	private void setListSelection() {
		if (selectedConditionId != null){
			// indexOf returns -1 when the id is absent, and then no row is checked. For example,
			// an id at index 2 of getConditionIds checks the third row. setItemChecked does not
			// fire the click listener, so the activity is not told about this preset.
			int pos = HumiraData.getConditionIds(activity).indexOf(selectedConditionId);
			if (pos >= 0){
				listView.setItemChecked(pos, true);
			}
		}
		
	}

	@Override
	public String getPageName() {
		return activity.getString(R.string.humira_page_title_condition);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.humira_wizard_conditions;
	}

	public ConditionsView(HumiraData data, String selectedConditionId, HumiraWizard activity){
		super(data, activity);
		this.selectedConditionId = selectedConditionId;
	}
}
