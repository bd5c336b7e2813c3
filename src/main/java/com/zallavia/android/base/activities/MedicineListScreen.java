/*
 * Shows a read-only list of schedule items passed in the launching intent, under a two-line date
 * and time header and a title, and returns the tapped item to the caller. The intent carries
 * either a serializable "list" or an "isMedListEmpty" flag; with the flag only a no-medications
 * text is shown and no adapter is created. MedsAdapter draws each item as a row with a pill image,
 * an optional status icon, name with dosage, combined notes and the time.
 */
package com.zallavia.android.base.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MedicineListScreen extends DefaultFragmentActivityActionBar  implements OnItemClickListener
{	
	private MedsAdapter medsAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medlist_new);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		getSupportActionBar().setTitle("");

		// The presence of the flag, not its value, decides; when it is present medsAdapter stays
		// null and no list is set up.
		if(!getIntent().hasExtra("isMedListEmpty")){
			final ListView listView = (ListView)findViewById(R.id.medlistnew_list);
			// Unchecked cast: the caller must put a serializable List of ScheduleItem under
			// "list".
			List<ScheduleItem> list = (List<ScheduleItem>)getIntent().getExtras().getSerializable("list");
			
			listView.setOnItemClickListener(this);
			
			medsAdapter = new MedsAdapter(MedicineListScreen.this, 
									   list);
			
			listView.setAdapter(medsAdapter);
		}else{
			findViewById(R.id.no_medications_text).setVisibility(View.VISIBLE);
		}
		
		TextView txtDate = (TextView)findViewById(R.id.medlistnew_txt_date);
		txtDate.setText(
			getIntent().getExtras().getString("dateString") + "\n" + 
			getIntent().getExtras().getString("timeString"));
		
		TextView titleTxt = (TextView)findViewById(R.id.medlistnew_txt_title);
		titleTxt.setText(getIntent().getStringExtra("title"));		
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped item is sent back as the "item" extra with RESULT_OK, and the screen closes.
		ScheduleItem item = medsAdapter.getItem(position);
		
		Intent intent = new Intent();
		intent.putExtra("item", item);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private static class MedsAdapter extends ArrayAdapter<ScheduleItem> 
	{
		private static final int layoutResId = R.layout.medlist_pill_line;
		/**
		 * Built once per adapter, not once per row, and reused for every row's time.
		 */
		private final SimpleDateFormat timeFormat;

		public MedsAdapter(Context ctx, List<ScheduleItem> items) 
		{
			super(ctx, layoutResId, items);
			this.timeFormat = UIHelper.createTimeFormat(getContext(), null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			
			// Rows are reused when possible; every view below is set on each call so a recycled
			// row shows no stale data.
			if(convertView == null)
			{
				LayoutInflater myInflater = LayoutInflater.from(getContext());
				convertView = myInflater.inflate(layoutResId, parent, false);				
			}

			ScheduleItem item = getItem(position);			
												
			ImageView pillIcon = (ImageView)convertView.findViewById(R.id.medlist_pill_line_pillimage);
			pillIcon.setImageBitmap(UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(), 
															  item.getGroup().getMedicine().getColor(),
															  getContext()));	

			ImageView statusIcon = (ImageView)convertView.findViewById(R.id.medlist_pill_line_statusimage);
			statusIcon.setVisibility(View.GONE);

			Integer imageResId = null;
			// The status is uppercased with the English locale so the lookup key does not change
			// with the device language; a null or unmapped status leaves the icon hidden.
			if (item.getStatus() != null) {
				imageResId = UIHelper.getResourceMap().get(item.getStatus().toUpperCase(Locale.ENGLISH));
			}
			if(imageResId != null)
			{				
				statusIcon.setImageResource(imageResId);
				statusIcon.setVisibility(View.VISIBLE);
			}else { // hide the icon in case the row view was recycled
				statusIcon.setVisibility(View.GONE);
			}			
			
			TextView tvPillName = (TextView)convertView.findViewById(R.id.medlist_pill_line_pillname);
			tvPillName.setText(StringHelper.getPillNameWithDosage(item.getGroup().getMedicine(), item.getGroup(), getContext()));

			TextView tvPillNotes = (TextView)convertView.findViewById(R.id.medlist_pill_line_pill_notes);
			StringBuilder strBuilder = new StringBuilder();
			String pillBasicDetails = StringHelper.getPillBasicDetails(item, item.getGroup(), getContext());
			if (!TextUtils.isEmpty(pillBasicDetails)) {
				// replace removes every ", " in the text, not only the leading one; for example ",
				// 2 pills" becomes "2 pills".
				strBuilder.append(pillBasicDetails.startsWith(", ") ? pillBasicDetails.replace(", ", "") : pillBasicDetails);
			}

			String instructions = item.getGroup().getFreeInstructions();
			// Instructions and note are each added on their own line only when not empty.
			if (!TextUtils.isEmpty(instructions)) {
				strBuilder.append('\n').append(instructions);
			}
			String note = item.getNotes();
			if (!TextUtils.isEmpty(note)) {
				String noteText = getContext().getString(R.string.takedialog_note, note);
				// The underline tags from the note string resource are removed because the text is
				// set as plain text.
				noteText = noteText.replaceAll("<u>", "");
				noteText = noteText.replaceAll("</u>", "");
				strBuilder.append('\n').append(noteText);
			}
			tvPillNotes.setText(strBuilder.toString());

			
			TextView tvPillTime = (TextView)convertView.findViewById(R.id.medlist_pill_line_time);			
			// The time shown comes from the item's actual date and time, formatted with the shared
			// timeFormat.
			tvPillTime.setText(timeFormat.format(item.getActualDateTime()));			
			
			return convertView;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {
			// The toolbar home button acts as back; every menu item reports as handled.
			case android.R.id.home: {
				super.onBackPressed();
				break;
			}

		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop calls are paired with onStart and onStop.
		AnalyticsHelper.getInstance().startActivity(MedicineListScreen.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.getInstance().stopActivity(MedicineListScreen.this);
	}
}
