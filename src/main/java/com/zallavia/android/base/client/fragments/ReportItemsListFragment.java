/*
 * Shows a report's schedule items as a list grouped by day and broadcasts an adherence figure for
 * them. onActivityCreated installs the adapter and starts loader 0, and reloadData later replaces
 * that loader with one built from a user, period and medicine. Each finished load is turned into
 * header and item lines for ItemsListAdapter, then passed to calculateAdherence, whose result is
 * posted on the event bus. The adapter's line list is the shared state that getLoadedReportItems
 * reads back, so it holds only the latest completed load, or nothing after a reset.
 */
package com.zallavia.android.base.client.fragments;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.activities.ReportScreen.ReportAdherenceChangeEvent;
import com.zallavia.android.base.client.adapters.ReportItemsLoader;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.AdheranceHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportItemsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ScheduleItem>> {

	/**
	 * Created in onActivityCreated, so onLoadFinished, onLoaderReset and getLoadedReportItems rely
	 * on that having run first.
	 */
	private ItemsListAdapter mAdapter;
	
	public ReportItemsListFragment() { }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    	    
	    setEmptyText(getActivity().getString(R.string.label_no_medications));
	    
	    // Create an empty adapter we will use to display the loaded data.
	    mAdapter = new ItemsListAdapter(getActivity());
	    setListAdapter(mAdapter);
	    // Setting the divider to null together with a height of 0 leaves no separator and no gap
	    // between rows.
	    getListView().setDivider(null);
	    getListView().setDividerHeight(0);

	    // Start out with a progress indicator.
	    setListShown(false);
	    setEmptyText(getString(R.string.label_no_medications));
	    
	    // Prepare the loader.  Either re-connect with an existing one,
	    // or start a new one.
	    getLoaderManager().initLoader(0, new Bundle(), this);
	}
	
	/**
	 * Builds the adapter lines by putting a date header before each item whose day differs from
	 * the last header's day. For items at Mon 09:00, Mon 14:00 and Tue 08:00 the lines are: Mon
	 * header, item, item, Tue header, item. An empty result gives no lines, so the empty text
	 * shows.
	 */
	@Override
	public void onLoadFinished(Loader<List<ScheduleItem>> loader, List<ScheduleItem> result) {

		setEmptyText(getString(R.string.label_no_medications));

		List<ItemsListAdapterLine> lines = new ArrayList<ReportItemsListFragment.ItemsListAdapterLine>();

		if (!result.isEmpty()) {
			
			Date currentHeadDate = result.get(0).getActualDateTime();
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentHeadDate);
			// Stepping back one calendar day makes isSameDay fail for the first item, which is how
			// its header is forced.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			
			// alway show date header in the first
			Date lastHeaderDate = cal.getTime();

			
			for (ScheduleItem item : result) {
				
				if (!GeneralHelper.isSameDay(lastHeaderDate, item.getActualDateTime())) {
					
					ItemsListAdapterLine sepLine = new ItemsListAdapterLine();
					// The header goes in before the item line, and lastHeaderDate moves to this
					// item's date so later items on the same day get no further header.
					lines.add(sepLine);
					
					sepLine.isDateSeparator = true;
					sepLine.date = item.getActualDateTime();
					lastHeaderDate = item.getActualDateTime(); 
				}
				
				ItemsListAdapterLine line = new ItemsListAdapterLine();
				line.item = item;
				lines.add(line);
			}
		}
		
		mAdapter.setData(lines);
		
		// The animated reveal is used only while the fragment is resumed; either branch replaces
		// the progress indicator shown since onActivityCreated.
		if (isResumed()) {
		    setListShown(true);
		} else {
		    setListShownNoAnimation(true);
		}
        
		// Adherence is computed from the raw loaded items, not from the lines that include
		// headers.
		calculateAdherence(result);
	}

	/**
	 * AdheranceHelper returns a percentage and fills arr as an out-parameter; if arr[1] is still 0
	 * afterwards, the event carries -1 in place of the percentage.
	 */
	private void calculateAdherence(List<ScheduleItem> result) {
		
		ReportAdherenceChangeEvent event = new ReportAdherenceChangeEvent();

		AdheranceHelper helper = new AdheranceHelper();
		int[] arr = {0, 0};
		int adherancePercentage = helper.getCalculatedAdherancePercentage(result, arr);
		
		if (arr[1] > 0) {
			event.percent = adherancePercentage;
		} else {
			event.percent = -1;
		}

		BusProvider.getInstance().post(event);
	}

	/**
	 * setData treats null as no lines, so after a reset getLoadedReportItems returns an empty
	 * list.
	 */
	@Override
	public void onLoaderReset(Loader<List<ScheduleItem>> loader) {
	    // Clear the data in the adapter.
	    mAdapter.setData(null);
	}

	/**
	 * Destroying loader 0 before initLoader is needed because initLoader alone would reconnect to
	 * the existing loader and ignore the new bundle. The loading text is visible only while the
	 * list has no lines.
	 */
	public void reloadData(User user, int timePeriod, Medicine medicine) {

		Bundle b = new Bundle();
		b.putSerializable("user", user);
		b.putInt("timePeriod", timePeriod);
		b.putSerializable("medicine", medicine);
	    
		setEmptyText(getString(R.string.label_loading));
		getLoaderManager().destroyLoader(0);
		getLoaderManager().initLoader(0, b, this);
	}

	@Override
	public Loader<List<ScheduleItem>> onCreateLoader(int loaderId, Bundle args) {
		User user = (User) args.getSerializable("user");
		// The first load from onActivityCreated passes an empty bundle, so user and medicine come
		// out null and the period falls back to 7.
		int timePeriod = args.getInt("timePeriod", 7);
		Medicine medicine = (Medicine) args.getSerializable("medicine");
		
		return new ReportItemsLoader(getActivity(), user, timePeriod, medicine);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with unregister in onStop, so bus events reach this fragment only between start
	    // and stop.
	    BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    BusProvider.getInstance().unregister(this);
	}
	
	/**
	 * Rebuilds the item list from the adapter by skipping header lines, so it returns the latest
	 * load's items in display order, or an empty list before any load or after a reset.
	 */
	public List<ScheduleItem> getLoadedReportItems() {
		List<ScheduleItem> items = new ArrayList<ScheduleItem>();
		int count = mAdapter.getCount();
		for(int i = 0; i < count; i++) {
			ReportItemsListFragment.ItemsListAdapterLine line = mAdapter.getItem(i);
			if (!line.isDateSeparator && line.item != null) {
				items.add(line.item);
			}
		}
		return items;
	}
	
	/* ++++++++++++++++++++++++ inner classes +++++++++++++++++++++++ */
	/**
	 * Adapter for the report items
	 *
	 */
	public static class ItemsListAdapter extends ArrayAdapter<ItemsListAdapterLine> { 
	
	  /**
	   * These ids must stay in the range 0 to getViewTypeCount() minus 1, which is 0 to 1 here, so
	   * ListView can recycle rows by type.
	   */
	  public static final int TYPE_DATA = 0;
	  public static final int TYPE_HEADER = 1;
	  
	  /**
	   * Pill bitmaps shared by all rows of this adapter, keyed by shape and colour and capped at
	   * 30 entries in getImage.
	   */
	  private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	  
	  private final LayoutInflater inflator;  
	  private final SimpleDateFormat timeFormat;
	  private final SimpleDateFormat dateFormat;
	  
	  public ItemsListAdapter(Context context) { 
			  
	    super(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<ItemsListAdapterLine>());
	    
	    this.inflator = LayoutInflater.from(context);
	    
	    this.timeFormat = UIHelper.createTimeFormat(getContext(), null);
	    this.dateFormat = new SimpleDateFormat("EEEE, LLL d, yyyy");
	  } 
	  
	  
	  /**
	   * Reuses convertView when one is given; because getItemViewType keeps the two kinds apart,
	   * ListView hands back only header views here. The header text is StringHelper's date-only
	   * form of the line's date.
	   */
	  private View createDateSeparatorView(View convertView, ItemsListAdapterLine dataLine) {
		  View v = convertView;
		  ItemsListAdapterLine holder;
		  
		  if(v == null) {  
			  v = inflator.inflate(R.layout.report_dateheader_line, null); 
			  holder = (ItemsListAdapterLine)v.getTag();
		  } 
		  
		  v.setTag(dataLine); 
		  
		  TextView dateText = (TextView) v.findViewById(R.id.report_dateheader_time);
		  
		  Calendar cal = Calendar.getInstance();
		  cal.setTimeInMillis(dataLine.date.getTime());
		  
		  String dateFormatNoTime = StringHelper.getDateFormatNoTime(getContext(), cal);
		  dateText.setText(dateFormatNoTime);
		  
		  return v;
	  }//createDateSeparatorView
	  
	  /**
	   * A recycled view whose tag is a header line is dropped and a new pill row is inflated, so a
	   * header layout is never filled with pill fields.
	   */
	  private View createDataView(View convertView, ItemsListAdapterLine dataLine, ViewGroup  parent) {
		  View v = convertView;
		  
		  if(v != null) {
			  ItemsListAdapterLine cTag = (ItemsListAdapterLine)v.getTag();
			  if (cTag.isDateSeparator) {
				  v = null;
			  }
		  }
		  
		  if(v == null) {
			  v = inflator.inflate(R.layout.report_pill_line, parent, false);  
		  } 
		  
		  v.setTag(dataLine); 
		  
		  TextView pillNameText = (TextView) v.findViewById(R.id.report_pill_line_pillname);
		  pillNameText.setText(dataLine.item.getGroup().getMedicine().getName());
		  
		  TextView pillDosage = (TextView) v.findViewById(R.id.report_pill_dosage);
		  String dosgateText = StringHelper.getPillDosageText(dataLine.item, getContext());
		  pillDosage.setText(dosgateText);

		  TextView pillNotes = (TextView) v.findViewById(R.id.report_pill_line_pill_notes);
		  String notes = dataLine.item.getNotes();
		  // Line breaks become spaces so the note reads as one line; empty or null notes set the
		  // view to GONE so it takes no space.
		  if (!TextUtils.isEmpty(notes)) {
				notes = notes.replaceAll("\\n", " ");
				pillNotes.setText(notes);
				pillNotes.setVisibility(View.VISIBLE);
		  } else {
			  pillNotes.setVisibility(View.GONE);
		  }

		 
		  
		  ImageView pillImage = (ImageView) v.findViewById(R.id.report_pill_line_image);
		  pillImage.setImageBitmap(getImage(dataLine));

		  ImageView statusImage = (ImageView) v.findViewById(R.id.report_pill_line_statusimage);
		  // Only the status "taken", in any letter case, shows the taken badge; any other status,
		  // null included, shows the missed badge.
		  if ("taken".equalsIgnoreCase(dataLine.item.getStatus())) {
			  statusImage.setImageResource(R.drawable.ic_badge_taken);
		  } else {
			  statusImage.setImageResource(R.drawable.ic_badge_missed);
		  }
		  
		  TextView timeText = (TextView) v.findViewById(R.id.report_pill_line_time);
		  timeText.setText(timeFormat.format(dataLine.item.getActualDateTime()));
		  
		  return v;
	  }//createDataView
	  
	  
	  /**
	   * For shape S and colour C the key is "S_C", and a miss builds the bitmap through UIHelper.
	   * Once 30 keys are stored, each further new combination is rebuilt on every call and never
	   * cached.
	   */
	  private Bitmap getImage(ItemsListAdapterLine dataLine) {
		  
		  String cacheKey = dataLine.item.getGroup().getMedicine().getShape() + "_" + dataLine.item.getGroup().getMedicine().getColor();
		  Bitmap image = bitmapCache.get(cacheKey);
		  
		  if (image == null) {
			  image = UIHelper.createPillBitmap(
					  	dataLine.item.getGroup().getMedicine().getShape(),
					  	dataLine.item.getGroup().getMedicine().getColor(), getContext());
			  if (bitmapCache.size() < 30) {
				  bitmapCache.put(cacheKey, image);
			  }
		  }
		  
		  return image;
	  }
	  
	  /**
	   * Picks the row builder by view type; a type matching neither constant would return
	   * convertView unchanged.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {  
		  View v = convertView;
		  ItemsListAdapterLine data = getItem(position);
		  
		  int type = getItemViewType(position);
		  if(type == TYPE_DATA) {  
	    	v = createDataView(convertView, data, parent);
		  } else if (TYPE_HEADER == type) {
			  v = createDateSeparatorView(convertView, data);
		  }
		  
		  return v;
      }//getView  
	  
	  
	  @Override
	  public int getItemViewType(int position) {
	     ItemsListAdapterLine data = getItem(position);  
	     return data.isDateSeparator ? TYPE_HEADER : TYPE_DATA;
	  }  
	  
	  @Override  
	  public int getViewTypeCount() { return 2;  }  
	  
	  /**
	   * Clears the list, then adds each line; ArrayAdapter notifies the list of these changes by
	   * default. Null leaves the adapter empty.
	   */
	  public void setData(List<ItemsListAdapterLine> data) {  
		  clear();
		  if(data != null) { 
			  for(ItemsListAdapterLine line : data) { 
				  add(line); 
			  }
		  }
	  }
	} 
	
	/**
	 * A header line sets isDateSeparator and date; a data line sets only item.
	 */
	public static class ItemsListAdapterLine {
		public boolean isDateSeparator = false;
		public Date date;
		public ScheduleItem item;
	}
	
}
