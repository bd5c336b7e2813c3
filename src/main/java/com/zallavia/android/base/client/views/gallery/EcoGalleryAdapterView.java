package com.zallavia.android.base.client.views.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view group whose children come from an adapter and of which one item is selected. The
 * selection listener hears of a new selection after the layout that shows it.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;

    /**
     * Told when the selected item changes.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    int mSelectedPosition = INVALID_POSITION;
    private int mNotifiedPosition = INVALID_POSITION;
    private OnItemSelectedListener mOnItemSelectedListener;

    public EcoGalleryAdapterView(Context context) {
        super(context);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract View getSelectedView();

    public abstract void setSelection(int position);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public final OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public long getSelectedItemId() {
        T adapter = getAdapter();
        if (adapter == null || mSelectedPosition < 0 || mSelectedPosition >= adapter.getCount())
            return Long.MIN_VALUE;
        return adapter.getItemId(mSelectedPosition);
    }

    /**
     * Tells the listener of a selection that differs from the last one it heard of.
     */
    void checkSelectionChanged() {
        if (mSelectedPosition == mNotifiedPosition || mOnItemSelectedListener == null)
            return;
        mNotifiedPosition = mSelectedPosition;
        if (mSelectedPosition >= 0) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    getAdapter().getItemId(mSelectedPosition));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }
}
