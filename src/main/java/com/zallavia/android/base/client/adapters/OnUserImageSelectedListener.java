package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.pain.R;

/**
 * Listener for a gallery of user images.
 * It enlarges the selected image and shrinks the previously selected one.
 * When the image is selected text will be changed according to what user selected.
 *
 */
public class OnUserImageSelectedListener implements AdapterView.OnItemSelectedListener {

    int mLastPosition;
    View mLastView;
    TextView text;
    Context context;

    public OnUserImageSelectedListener(TextView t,Context c) {
        super();
        this.text=t;
        this.context=c;
    }

    public OnUserImageSelectedListener() {
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A null view is ignored entirely, and the last selection is kept.
        if (view != null) {
            view.animate().scaleX(1.8f).scaleY(1.8f).setDuration(300).start();
            // The previous view is shrunk only after the new one starts growing, so the two
            // animations run at the same time.
            if (mLastView != null) {
                galleryDeselectLastUser(mLastView, mLastPosition, parent);
            }
            mLastView = view;
            mLastPosition = pos;
            // The label is updated only when built with a text view and context, and only when the
            // tag is a User; the no-arg form animates only.
            if (text != null && view.getTag() != null && context != null && view.getTag() instanceof User) {
                if (((User) view.getTag()).isDefaultUser()) {
                    text.setText(context.getString(R.string.label_me));
                }else{
                    text.setText(((User) view.getTag()).getName());
                }
            }



        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Set view back to its normal size when it is no longer selected
     * @param lastUserFragment
     * @param lastPos
     * @param adapterView
     */

    private void galleryDeselectLastUser(View lastUserFragment, int lastPos, AdapterView<?> adapterView) {
        lastUserFragment.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
    }



    /**
     * Returns 0 until the first non-null selection.
     */
    public int getLastPosition() {
        return mLastPosition;
    }


}
