/*
 * Runs a swipeable introduction carousel and then hands off to QuickStart. The page order comes
 * from an Apptimize string list, which the nested adapter turns into layout ids in a static array.
 * The activity reads that array's length through getCount to decide how many indicator dots to
 * show, which dot is blue on each page, and whether the menu shows skip or done. Every exit path
 * goes through startRegister, which logs how far the user got before opening QuickStart with
 * CLEAR_TOP and finishing.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeVar;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroductionActivity extends DefaultFragmentActivityActionBar implements ViewPager.OnPageChangeListener {
    /**
     * Card names spelled the same as the keys of pagesMap and the entries of the default Apptimize
     * order list.
     */
    private static final String WELCOME = "WELCOME";
    private static final String MED_FRIEND = "MED FRIEND";
    private static final String MARK_TRACK = "MARK & TRACK";
    private static final String MEASUREMENTS = "MEASUREMENTS";
    private static final String DOCTOR = "DOCTOR";
    /**
     * Apptimize switch for the whole carousel; it defaults to false, so when no experiment value
     * arrives the user is sent straight to QuickStart.
     */
    public static ApptimizeVar<Boolean> showIntroduction = ApptimizeVar.createBoolean("Show Intoduction", false);

    /**
     * Kept from onCreateOptionsMenu so onPageSelected can swap the skip and done items; it stays
     * null until the menu is inflated.
     */
    private Menu mOptionsMenu;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private View dot1, dot2, dot3,dot4,dot5;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (!showIntroduction.value()) {
            Intent intent = new Intent(IntroductionActivity.this, QuickStart.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.whatsnew);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");

		mPager = (ViewPager)findViewById(R.id.pager);
		mPagerAdapter = new ViewAdapter(this);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(this);

		dot1 = findViewById(R.id.watchintro_dots_1);
		dot2 = findViewById(R.id.watchintro_dots_2);
		dot3 = findViewById(R.id.watchintro_dots_3);
		dot4 = findViewById(R.id.watchintro_dots_4);
		dot5 = findViewById(R.id.watchintro_dots_5);

		// Every dot starts hidden so that handleDotsVisibility only has to reveal as many as there
		// are cards.
		dot1.setVisibility(View.GONE);
		dot2.setVisibility(View.GONE);
		dot3.setVisibility(View.GONE);
		dot4.setVisibility(View.GONE);
		dot5.setVisibility(View.GONE);

		handleDotsVisibility();
	}

    /**
     * Reveals the first N dots for N cards. A single card shows no dots at all, and for example 3
     * cards reveal dots 1 to 3. More than 5 cards still shows only 5.
     */
    private void handleDotsVisibility() {

        final int size = mPagerAdapter.getCount();
        if (size > 1) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.VISIBLE);
        }

        if (size > 2) {
            dot3.setVisibility(View.VISIBLE);
        }
        if (size > 3) {
            dot4.setVisibility(View.VISIBLE);
        }
        if (size > 4) {
            dot5.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.introduction_menu, menu);
		mOptionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, whether skip or done, leaves the intro the same way.
		startRegister();
		return true;
	}

	final void startRegister() {

        // Runs before finish() because it reads the pager's current position and the card count.
        sendAnalyticsEvents();

		Intent intent=new Intent(this, QuickStart.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

    private void sendAnalyticsEvents() {
        // GA custom event
        int currentPage = mPager.getCurrentItem() + 1;
        int totalPages = mPagerAdapter.getCount();

        AnalyticsHelper.sendGA("Development", "Skip intro", currentPage + "/" + totalPages);

        // Apptimize custom metric
        if (currentPage == totalPages) {
            Apptimize.metricAchieved("Skip intro - last card");
        } else {
            switch (currentPage) {
                case 1:
                    Apptimize.metricAchieved("Skip intro - card 1");
                    break;
                case 2:
                    Apptimize.metricAchieved("Skip intro - card 2");
                    break;
                case 3:
                    Apptimize.metricAchieved("Skip intro - card 3");
                    break;
                case 4:
                    Apptimize.metricAchieved("Skip intro - card 4");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		// the menu may not be inflated yet
		if (mOptionsMenu != null) {
			// On the last card the skip item is replaced by done. Both lead to startRegister.
			if (position == mPagerAdapter.getCount() - 1) {
				mOptionsMenu.findItem(R.id.skip).setVisible(false);
				mOptionsMenu.findItem(R.id.done).setVisible(true);
			} else {
				mOptionsMenu.findItem(R.id.skip).setVisible(true);
				mOptionsMenu.findItem(R.id.done).setVisible(false);
			}
		}

		View selectedDot = null;
		View unselectedDot1 = null;
		View unselectedDot2 = null;
		View unselectedDot3 = null;
		View unselectedDot4 = null;
		// Puts the dot field for the selected position into selectedDot and the other four
		// fields into unselectedDot1 to unselectedDot4, so the five calls below can always paint
		// selectedDot blue. For example, position 2 makes this.dot3 blue and dots 1, 2, 4 and 5 grey.
		switch (position) {
		case 0:
			selectedDot = this.dot1;
			unselectedDot1 = this.dot2;
			unselectedDot2 = this.dot3;
			unselectedDot3 = this.dot4;
			unselectedDot4 = this.dot5;
			break;
		case 1:
			selectedDot = this.dot2;
			unselectedDot1 = this.dot1;
			unselectedDot2 = this.dot3;
			unselectedDot3 = this.dot4;
			unselectedDot4 = this.dot5;
			break;
		case 2:
			selectedDot = this.dot3;
			unselectedDot1 = this.dot1;
			unselectedDot2 = this.dot2;
			unselectedDot3 = this.dot4;
			unselectedDot4 = this.dot5;
			break;
		case 3:
			selectedDot = this.dot4;
			unselectedDot1 = this.dot1;
			unselectedDot2 = this.dot2;
			unselectedDot3 = this.dot3;
			unselectedDot4 = this.dot5;
			break;
		case 4:
			selectedDot = this.dot5;
			unselectedDot1 = this.dot1;
			unselectedDot2 = this.dot2;
			unselectedDot3 = this.dot3;
			unselectedDot4 = this.dot4;
			break;
		default:
			break;
		}
		selectedDot.setBackgroundResource(R.drawable.blue_dot);
		unselectedDot1.setBackgroundResource(R.drawable.grey_dot);
		unselectedDot2.setBackgroundResource(R.drawable.grey_dot);
		unselectedDot3.setBackgroundResource(R.drawable.grey_dot);
		unselectedDot4.setBackgroundResource(R.drawable.grey_dot);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public static class ViewAdapter extends PagerAdapter {

		/**
		 * Default card order used when no experiment value arrives. The list length becomes the
		 * card count.
		 */
		public static ApptimizeVar<List<String>> apptimizePageList = ApptimizeVar.createListOfStrings("Intro cards order",
	            new ArrayList<String>(Arrays.asList("WELCOME", "MED FRIEND", "MARK & TRACK", "MEASUREMENTS", "DOCTOR")));

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The position indexes the static pages array, so it must be below getCount().
			int resId = pages[position];
			final int numOfCards = pages.length;
	        LayoutInflater inflater = LayoutInflater.from(container.getContext());
			ViewGroup viewItem = (ViewGroup) inflater.inflate(resId,
					null);
			viewItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			TextView doneButton = (TextView) viewItem.findViewById(R.id.intro_btn_done);

			// Only the last card shows and wires its done button. Other cards hide it but keep its
			// space.
			if (position == numOfCards - 1) { //the last card
				//attach a listener to the button
				if (doneButton != null) {
					doneButton.setVisibility(View.VISIBLE);
					doneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The inflater came from the pager's context, so the button's context
							// is this activity and the cast reaches startRegister.
							IntroductionActivity activity = (IntroductionActivity) v.getContext();
							activity.startRegister();
						}
					});
				}
			}
			else {
				if (doneButton != null) {
					doneButton.setVisibility(View.INVISIBLE);
				}
			}
			((ViewPager) container).addView(viewItem, 0);
			return viewItem;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}

	    /**
	     * Static, so all adapter instances share it and each new adapter overwrites it.
	     */
	    private static int[] pages;

	    private static final Map<String, Integer> pagesMap = new HashMap<String, Integer>();
	    static {
	        pagesMap.put("WELCOME", R.layout.introduction1_welcome);
	        pagesMap.put("MED FRIEND", R.layout.introduction2_med_friend);
	        pagesMap.put("MARK & TRACK", R.layout.introduction3_track);
	        pagesMap.put("MEASUREMENTS", R.layout.introduction4_measurements);
	        pagesMap.put("DOCTOR", R.layout.introduction5_doctor);
	    }

	    public ViewAdapter(Context ctx) {
	        try {
	            loadApptimizePages();
	        } catch (Exception e) {
	            // Fallback order, used when loading from Apptimize throws.
	            pages = new int[]{
	                    R.layout.introduction1_welcome
	                    , R.layout.introduction2_med_friend
	                    , R.layout.introduction3_track
	                    , R.layout.introduction4_measurements
	                    , R.layout.introduction5_doctor
	            };
	        }
	    }

	    private void loadApptimizePages() {
	        int size = apptimizePageList.value().size();
	        pages = new int[size];
	        String pageName;
	        for (int i = 0; i < size; i++) {
	            pageName = apptimizePageList.value().get(i);
	            // A name missing from pagesMap makes get return null, and unboxing that into int
	            // throws NullPointerException. The constructor catches it and falls back to the
	            // default order.
	            pages[i] = pagesMap.get(pageName);
	        }
	    }
	}
}
