/*
 * Shows a short swipeable introduction of new features, one inflated layout per page, with a row
 * of page dots and a toolbar whose colors change with the page. The page adapter supplies the
 * layouts and the count; the count decides which dots are shown and when the "got it" button
 * appears. Page changes drive recoloring of the dots, toolbar and status bar, while the color
 * field carries the chosen status-bar color. Opening the screen clears the preference that asks
 * for it to be shown.
 */
package com.zallavia.android.base.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

public class WhatsNewActivity extends DefaultFragmentActivityActionBar implements ViewPager.OnPageChangeListener {


    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TextView gotItTv;
    private View dot1;
    private View dot2;
    private View dot3;
    private View dot4;
    private View dot5;
    private Toolbar toolbar;
    /**
     * Holds the status-bar color for the current page; onPageSelected updates it before applying
     * it.
     */
    private int color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsnew);

        color = getResources().getColor(R.color.sgColorTeal600);

        toolbar = (Toolbar) findViewById(R.id.whatsnew_toolbar);
        toolbar.setBackgroundColor(color);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_cancel_white);
        getSupportActionBar().setTitle(R.string.title_activity_whats_new);

        setStatusBarColorCompat(getResources().getColor(R.color.sgColorTeal800));

        gotItTv = (TextView) toolbar.findViewById(R.id.whatsnew_button_got_it);
        gotItTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                WhatsNewActivity.this.finish();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ViewAdapter();
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);

        dot1 = findViewById(R.id.watchintro_dots_1);
        dot2 = findViewById(R.id.watchintro_dots_2);
        dot3 = findViewById(R.id.watchintro_dots_3);
        dot4 = findViewById(R.id.watchintro_dots_4);
        dot5 = findViewById(R.id.watchintro_dots_5);

        // All dots start hidden so that only as many as there are pages become visible in
        // handleDotsVisibility.
        dot1.setVisibility(View.GONE);
        dot2.setVisibility(View.GONE);
        dot3.setVisibility(View.GONE);
        dot4.setVisibility(View.GONE);
        dot5.setVisibility(View.GONE);

        handleDotsVisibility();

        //handle view where there is only one page
        if(mPagerAdapter.getCount() == 1) {
            gotItTv.setVisibility(View.VISIBLE);
        }

        // Saved as soon as the screen is created, whether or not the user reaches the last page.
        Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", false, this);
    }


    /**
     * Shows one dot per page, up to five; for example the three-page adapter makes dots 1 to 3
     * visible and leaves 4 and 5 hidden.
     */
    private void handleDotsVisibility() {
        int pageCount = mPagerAdapter.getCount();
        if (pageCount > 1) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.VISIBLE);
        }
        if (pageCount > 2) {
            dot3.setVisibility(View.VISIBLE);
        }
        if (pageCount > 3) {
            dot4.setVisibility(View.VISIBLE);
        }
        if (pageCount > 4) {
            dot5.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Each item's key object is the inflated page view itself, which is why isViewFromObject
     * compares by identity.
     */
    public static class ViewAdapter extends PagerAdapter {
        private static int[] pages;

        public ViewAdapter() {
            pages = new int[] {
                    R.layout.whatsnew_page_1,
                    R.layout.whatsnew_page_2,
                    R.layout.whatsnew_page_3,
            };
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The position indexes straight into the layout array, so it must stay below getCount.
            int layout = pages[position];

            LayoutInflater inflater = LayoutInflater.from(collection.getContext());
            ViewGroup container = (ViewGroup) inflater.inflate(layout, null);
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            ((ViewPager) collection).addView(container, 0);

            return container;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onPageSelected(int position) {
        // The button is hidden on every page change and shown again only if the new page is the
        // last one.
        gotItTv.setVisibility(View.GONE);
        View currentDot = null;
        View dotUnsels1 = null;
        View dotUnsels2 = null;
        View dotUnsels3 = null;
        // Each known position marks its own dot as current and greys three others, and picks the
        // status-bar and toolbar colors; for example position 1 makes dot 2 blue, sets the status
        // bar to material blue 900 and the toolbar to blue 800.
        switch (position) {
            case 0:
                currentDot = dot1;
                dotUnsels1 = dot2;
                dotUnsels2 = dot3;
                dotUnsels3 = dot4;
                color = getResources().getColor(R.color.sgColorTeal800);
                toolbar.setBackgroundColor(getResources().getColor(R.color.sgColorTeal600));
                break;
            case 1:
                currentDot = dot2;
                dotUnsels1 = dot1;
                dotUnsels2 = dot3;
                dotUnsels3 = dot4;
                color = getResources().getColor(R.color.material_blue_900);
                toolbar.setBackgroundColor(getResources().getColor(R.color.material_blue_800));
                break;
            case 2:
                currentDot = dot3;
                dotUnsels1 = dot1;
                dotUnsels2 = dot2;
                dotUnsels3 = dot4;
                color = getResources().getColor(R.color.sgColorLightBlue500);
                toolbar.setBackgroundColor(getResources().getColor(R.color.sgColorLightBlue300));
                break;
            case 3:
                currentDot = dot4;
                dotUnsels1 = dot1;
                dotUnsels2 = dot2;
                dotUnsels3 = dot3;
                color = getResources().getColor(R.color.sgColorLightBlue500);
                break;
        }

        // With three pages, selecting position 2 makes the button visible.
        if(position == mPagerAdapter.getCount() - 1){
            gotItTv.setVisibility(View.VISIBLE);
        }

        setStatusBarColorCompat(color);
        // The fifth dot is never recolored here.
        currentDot.setBackgroundResource(R.drawable.blue_dot);
        dotUnsels1.setBackgroundResource(R.drawable.grey_dot);
        dotUnsels2.setBackgroundResource(R.drawable.grey_dot);
        dotUnsels3.setBackgroundResource(R.drawable.grey_dot);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation icon set in onCreate is the cancel icon, so pressing it closes the
        // screen; the call still falls through to the parent handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
