/*
 * Lays out one view per adapter item side by side at each view's measured width, then shifts the
 * whole row so the selected item sits at the horizontal centre, moved by mScrollOffset. Touches go
 * through a GestureDetector. Drags change the offset and lay the children out again at once. A
 * release, fling or tap picks a child, and slideToChild animates the offset back to zero. Adapter
 * changes set mDataChanged, and the next measure or layout rebuilds every child from the adapter,
 * so after each rebuild a child's index equals its adapter position.
 */
package com.zallavia.android.base.client.views.gallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * Horizontal strip of the adapter's views with the selected one in the centre. Dragging moves the
 * strip; on release, a fling or a tap, the item nearest the centre (or the tapped one) becomes the
 * selection and slides to the centre.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    /**
     * Length, in milliseconds, of the slide that brings a chosen item to the centre.
     */
    private static final int SNAP_DURATION_MS = 200;

    private SpinnerAdapter mAdapter;
    /**
     * Set by setAdapter and by the observer, cleared by populate; while it is set, the children no
     * longer match the adapter.
     */
    private boolean mDataChanged;
    /** Offset in pixels of the selected item's centre from the gallery's centre. */
    private float mScrollOffset;
    private ValueAnimator mSnapAnimator;
    private final GestureDetector mGestureDetector;

    /**
     * Clamps the selection to the new item count: selection 5 with 3 items becomes 2, and
     * selection 0 with no items becomes -1; a negative selection becomes 0 once items exist.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            int count = mAdapter.getCount();
            if (mSelectedPosition >= count)
                mSelectedPosition = count - 1;
            else if (mSelectedPosition < 0 && count > 0)
                mSelectedPosition = 0;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled like a change, so the gallery clamps the
            // selection and rebuilds in the same way.
            onChanged();
        }
    };

    public EcoGallery(Context context) {
        this(context, null);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Detaches from the old adapter so its later changes no longer reach this gallery.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        mAdapter = adapter;
        // The selection starts on the first item, or stays invalid when the adapter is null or
        // empty; the offset is reset so that item is centred.
        mSelectedPosition = INVALID_POSITION;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
            if (mAdapter.getCount() > 0)
                mSelectedPosition = 0;
        }
        mScrollOffset = 0;
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // Indexes children by adapter position, which works because populate adds one child per
        // item, in order.
        if (mSelectedPosition < 0 || mSelectedPosition >= getChildCount())
            return null;
        return getChildAt(mSelectedPosition);
    }

    @Override
    public void setSelection(int position) {
        // Cancels a running slide so its updates cannot overwrite the zero offset set here; the
        // jump itself is not animated.
        if (mSnapAnimator != null)
            mSnapAnimator.cancel();
        mSelectedPosition = position;
        mScrollOffset = 0;
        requestLayout();
        invalidate();
    }

    private void populate() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // No recycled view is passed, so every rebuild asks the adapter for a new view for
            // each item.
            View child = mAdapter.getView(i, null, this);
            // An item view without gallery LayoutParams has its params converted or set to the
            // wrap_content default, because measuring and layout cast them to this class.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp == null)
                lp = generateDefaultLayoutParams();
            else if (!checkLayoutParams(lp))
                lp = generateLayoutParams(lp);
            addViewInLayout(child, -1, lp, true);
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged)
            populate();
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        int maxHeight = 0;
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Each child is measured against the gallery's specs minus padding, using its own
            // width and height; the desired width is the sum of the children's widths, so three
            // 100-pixel items with 10 pixels of padding on each side ask for 320.
            child.measure(getChildMeasureSpec(widthMeasureSpec, hPadding, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, vPadding, lp.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            totalWidth += child.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(totalWidth + hPadding, widthMeasureSpec),
                resolveSize(maxHeight + vPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // If the adapter changed after the last measure, the newly built children have no measured
        // size yet, so they are measured at the gallery's current size before they are placed.
        if (mDataChanged) {
            populate();
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        layoutChildren();
        checkSelectionChanged();
    }

    /**
     * Left edge of each child with the selected one centred and moved by mScrollOffset.
     */
    private int[] childLefts() {
        // Children are first placed end to end from x = 0, then all are shifted by the same
        // amount.
        int count = getChildCount();
        int[] lefts = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            lefts[i] = x;
            x += getChildAt(i).getMeasuredWidth();
        }
        // With no valid selection, the first child is used as the anchor.
        int anchor = mSelectedPosition >= 0 && mSelectedPosition < count ? mSelectedPosition : 0;
        if (count > 0) {
            int centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            // Example: three 100-pixel children in a gallery 400 pixels wide with no padding,
            // selection 1. The lefts start at 0, 100 and 200, the centre is 200 and the anchor's
            // centre is 150, so the shift is 50 and the selected child spans 150 to 250. An offset
            // of 30 moves every child 30 pixels further right.
            int shift = centre - (lefts[anchor] + getChildAt(anchor).getMeasuredWidth() / 2)
                    + Math.round(mScrollOffset);
            for (int i = 0; i < count; i++)
                lefts[i] += shift;
        }
        return lefts;
    }

    private void layoutChildren() {
        int[] lefts = childLefts();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < lefts.length; i++) {
            View child = getChildAt(i);
            // Each child is centred vertically within the height left after padding.
            int top = getPaddingTop() + (innerHeight - child.getMeasuredHeight()) / 2;
            child.layout(lefts[i], top, lefts[i] + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            // Marks only the selected child, so only its selected-state drawables show.
            child.setSelected(i == mSelectedPosition);
        }
    }

    private int centreOf(View child) {
        return (child.getLeft() + child.getRight()) / 2;
    }

    private int galleryCentre() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
    }

    /**
     * The child whose centre is nearest to the gallery's centre after moving the strip by dx.
     */
    private int childNearestCentre(float dx) {
        int nearest = INVALID_POSITION;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            // Uses the children's current laid-out positions; dx projects them forward, as onFling
            // does.
            float distance = Math.abs(centreOf(getChildAt(i)) + dx - galleryCentre());
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Selects the child at position and slides it from where it is now to the centre.
     */
    private void slideToChild(int position) {
        if (position < 0)
            return;
        // The offset is set to where the child is now, relative to the centre, so making it the
        // selection moves nothing at first. A child centred at 300 in a gallery centred at 200
        // gets offset 100, is laid out at 300, and the animator then runs the offset from 100 down
        // to 0.
        mScrollOffset = centreOf(getChildAt(position)) - galleryCentre();
        mSelectedPosition = position;
        if (mSnapAnimator != null)
            mSnapAnimator.cancel();
        mSnapAnimator = ValueAnimator.ofFloat(mScrollOffset, 0f);
        mSnapAnimator.setDuration(SNAP_DURATION_MS);
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the new offset and requests layout, and onLayout places the
                // children using it.
                mScrollOffset = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mSnapAnimator.start();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector reports handled for a down, a fling or a tap on a child. A released plain
        // drag, a tap between children or a cancel is not handled, so the child nearest the centre
        // is snapped into place.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            slideToChild(childNearestCentre(0));
        // Always true, so the gallery keeps receiving the rest of the gesture after the down.
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running slide where it is, and the next drag continues from that
            // offset.
            if (mSnapAnimator != null)
                mSnapAnimator.cancel();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging 20 pixels right gives
            // -20 and raises the offset by 20, which moves the strip right. Layout runs directly
            // rather than through requestLayout, so the strip follows the finger without waiting
            // for a layout pass.
            mScrollOffset -= distanceX;
            layoutChildren();
            return false;
        }

        /**
         * A fling at 1000 pixels per second looks 200 pixels ahead, and the child nearest the
         * centre at that point is chosen; returning true keeps onTouchEvent from snapping a second
         * time.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The strip keeps moving for about a fifth of a second at the fling's speed.
            slideToChild(childNearestCentre(velocityX * 0.2f));
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The tap's x is in the gallery's coordinates, the same as the child bounds; a tap
                // between children returns false, and onTouchEvent then snaps to the nearest
                // child.
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                    slideToChild(i);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Only this class counts as valid, so populate converts any other params before adding a
        // view.
        return p instanceof LayoutParams;
    }

    /**
     * Layout parameters of the gallery's item views.
     */
    public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
