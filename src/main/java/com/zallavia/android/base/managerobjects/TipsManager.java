/*
 * Sets up a swipeable pager of tip layouts in an AdapterViewFlipper and routes touch gestures on
 * it. initViews stores the flipper and listener in static fields, inflates each layout id into a
 * view and wraps the views in an adapter. The gesture listener later reads those static fields, so
 * initViews must run before any touch reaches the flipper, and a later call replaces the state for
 * every user of the class. Flings move between tips, and single taps report the shown tip's index
 * to the listener.
 */
package com.zallavia.android.base.managerobjects;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;

import com.zallavia.android.base.helpers.Mlog;

import java.util.ArrayList;

public class TipsManager {

    private final static String TAG = TipsManager.class.getSimpleName();

    static GestureDetector mDetector;
    /**
     * Distance in pixels a horizontal fling must exceed to change tips, taken from the platform
     * touch slop for the context.
     */
    static int mSlop; // form swipe threshold
    static AdapterViewFlipper mAdptViewFlip;
    private static final int maxYMove = 100;
    static TipsManagerListener mListener;


    public static void initViews(Context context, AdapterViewFlipper viewFlip, TipsManagerListener listener, int[] layouts) {

        mAdptViewFlip = viewFlip;

        mDetector = new GestureDetector(context, new MySimpleGestureListener());
        // Returning true consumes every event on the flipper, so the gesture detector sees the
        // whole sequence.
        mAdptViewFlip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                mDetector.onTouchEvent(e);
                return true;
            }
        });

        mListener = listener;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<View> tips = new ArrayList<View>();
        for (int i = 0; i < layouts.length; i++) {
            // Inflated against the flipper for layout params but not attached (false); the adapter
            // hands back these same views.
            tips.add(inflater.inflate(layouts[i], mAdptViewFlip, false));
        }
        MyCustomAdapter<View> adp = new MyCustomAdapter<View>(tips);
        mAdptViewFlip.setAdapter(adp);

    }

    static class MyCustomAdapter<T> extends BaseAdapter {
        private ArrayList<T> mObjects;

        /**
         * Throws when the list is empty or its first element is not a View; only the first element
         * is checked.
         */
        MyCustomAdapter(ArrayList<T> objects) {

            if (objects.size() <= 0 || !View.class.isAssignableFrom(objects.get(0).getClass()))
                throw new RuntimeException("size: " + objects.size() + " class: " + objects.get(0).getClass());

            mObjects = objects;

        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public T getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is returned as is; otherwise the method returns the pre-inflated
            // view for this position.
            if (convertView != null)
                return convertView;

            return (View) getItem(position);
        }
    }

    public static class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onDown(MotionEvent event) {
            Mlog.d(DEBUG_TAG, "onDown: " + event.toString());

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Mlog.d(DEBUG_TAG, "onSingleTapUp: " + event.toString());
            // Reports the index of the tip currently shown in the flipper.
            TipsManager.mListener.onTipsClicked(TipsManager.mAdptViewFlip.getDisplayedChild());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Mlog.d(DEBUG_TAG, "onFling: " + event1.toString()+event2.toString());

            // Only horizontal distance counts. With a slop of 16 px, a fling 40 px to the right
            // shows the next tip, 40 px to the left shows the previous one, and 10 px either way
            // does nothing.
            if (event2.getX() - event1.getX() > TipsManager.mSlop){
                Mlog.d(DEBUG_TAG, "onFling RTL");
                TipsManager.mAdptViewFlip.showNext();
            } else if (event2.getX() - event1.getX() < -TipsManager.mSlop){
                Mlog.d(DEBUG_TAG, "onFling LTR");
                TipsManager.mAdptViewFlip.showPrevious();
            }

            return true;
        }

    }

    public interface TipsManagerListener {
        public void onTipsClicked(int index);
    }

}
