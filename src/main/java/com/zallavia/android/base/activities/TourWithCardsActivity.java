/*
 * Shows a two-page card tour after a medication is saved. The first card names the medicine and,
 * when it is scheduled, the time of the next pending reminder. onCreate reads the ScheduleGroup
 * from the "group" intent extra, formats that time and passes it with the medicine name to
 * ViewAdapter. The activity listens to page changes to recolor the status bar and move the
 * highlighted dot. Both the Done button and back simply finish.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TourWithCardsActivity extends DefaultFragmentActivityActionBar implements ViewPager.OnPageChangeListener{
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private String nextReminderHour;
	private View dot1;
	private View dot2;

	/**
	 * Inflates one layout per position from pages; only the first page gets text filled in.
	 */
	public static class ViewAdapter extends PagerAdapter {
		String nextReminderHour;
		String medName;
		
	    private static   int[] pages = {R.layout.tour_card_1,R.layout.tour_card_2};

	    public ViewAdapter(String nextReminderHour, String medName) {
	        this.nextReminderHour = nextReminderHour;
	        this.medName = medName;
	    }
	    /*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup,
		 * int)
		 */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Positions run from 0 to pages.length - 1, as getCount reports pages.length.
	        int resId = pages[position];
	        int size = pages.length;
	        ViewGroup layout = (ViewGroup) LayoutInflater
	                .from(container.getContext()).inflate(resId, null);

	        // The layout is inflated without a parent, so full-size layout params are set
	        // explicitly.
	        layout.setLayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.FILL_PARENT));
	        // The second line is appended only when a reminder time exists. An unscheduled
	        // medicine shows just the "saved" sentence followed by a newline.
	        if (position == 0){
	           StringBuilder sb = new StringBuilder();
			   sb.append(container.getContext().getString(R.string.tour_medication_saved, medName));
	           sb.append("\n");	
	           if(nextReminderHour != null)
	        	   sb.append(container.getContext().getString(R.string.tour_next_reminder, nextReminderHour));
	           ((TextView) layout.findViewById(R.id.tour_card_1_text)).setText(sb.toString());
	        } 
	        ((ViewPager)container).addView(layout, 0);
	        // The returned view is the page key, which isViewFromObject compares by identity and
	        // destroyItem removes.
	        return layout;
	    }
	    /*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int,
		 * java.lang.Object)
		 */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        ((ViewPager)container).removeView((View) object);
	    }

	    /*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
	    @Override
	    public int getCount() {
	        return pages.length;
	    }

	    /*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
		 * java.lang.Object)
		 */
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cards_tour);
	  	ScheduleGroup group = (ScheduleGroup) getIntent().getSerializableExtra("group"); 
	    // Stays null unless a pending reminder is found below, which makes the first card omit the
	    // reminder line.
	    nextReminderHour = null;
	  	if (group.isScheduled()){
	   		DateFormat df;
   			String dateFormat;
			// The format follows the AM/PM preference. For example, 14:05 shows as "14:05" in
			// 24-hour mode and "02:05 PM" with the preference on.
			if (!Config.loadAMPMPref(this)){
				dateFormat = "HH:mm";
	
			}else{
				dateFormat = "hh:mm a";
			}
   			df = new SimpleDateFormat(dateFormat);

  		 	// Takes the first not-handled item from now on and formats its actual date-time.
  		 	List<ScheduleItem> itemList = ScheduleHelper.getNextNotHandledItemsList(new Date(),true, this);
  		 	if (itemList != null && itemList.size() > 0){
  		    	nextReminderHour = df.format(itemList.get(0).getActualDateTime());
  		 	}
	  	}
	  	
		mPager = (ViewPager) findViewById(R.id.pager);
	    mPagerAdapter = new ViewAdapter(nextReminderHour, group.getMedicine().getName());
	    mPager.setAdapter(mPagerAdapter);
	    mPager.setOnPageChangeListener(this);
		dot1 = findViewById(R.id.cards_tour_dots_1);
		dot2 = findViewById(R.id.cards_tour_dots_2);
		// The dots start hidden and handleDotsVisibility reveals them; with the two pages here
		// they always become visible.
		dot1.setVisibility(View.GONE);
		dot2.setVisibility(View.GONE);
        // The light blue matches the color onPageSelected uses for page 0.
        setStatusBarColorCompat(getResources().getColor(R.color.sgColorLightBlue500));
		handleDotsVisibility();
	}

	/**
	 * The page dots are shown only when there is more than one page
	 */
	private void handleDotsVisibility(){
		if (mPagerAdapter.getCount() > 1){
			dot1.setVisibility(View.VISIBLE);
			dot2.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
    	View dotSelect = null;
		View dotUnselect = null;
    	// Only positions 0 and 1 are handled, matching the two pages. Page 0 highlights dot1 with
    	// a light blue status bar, and page 1 highlights dot2 with green.
    	int color = getResources().getColor(R.color.sgColorGreen600); 
		switch (position){
		case 0:
			dotSelect = dot1;
			dotUnselect = dot2;
			color = getResources().getColor(R.color.sgColorLightBlue500);
			break;
		case 1:
			dotSelect = dot2;
			dotUnselect = dot1;
			color = getResources().getColor(R.color.sgColorGreen600); 
			break;
		
		}
        setStatusBarColorCompat(color);
		dotSelect.setBackgroundResource(R.drawable.blue_dot);
		dotUnselect.setBackgroundResource(R.drawable.grey_dot);		

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Done and back both end in openMain, which only finishes this activity.
	 */
	public void onDoneClicked(View view){
		openMain();

	}

	private void openMain() {
		finish();

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// openMain runs after the default back handling, which already finishes the activity.
		openMain();
	
	};

}
