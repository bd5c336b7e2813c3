package com.zallavia.android.base.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.R.styleable;
import com.zallavia.android.pain.R;

/**
 * custom LinearLayout view that contains an icon and a textView
 *
 */
public class TextViewLayout extends LinearLayout {
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; renaming one without
     * the other loses the saved value.
     */
    private static String STATE_SUPER_CLASS = "SuperClass";
    private static String STATE_TEXT = "text";
    private static String STATE_ICON = "icon";

    private TextView textView;
    private ImageView imgView;
    int imgResId;
    String text;

    /**
     * Constructor used when instantiated explicitly, not from xml.
     *
     * @param context - the context of the view
     */
    public TextViewLayout(Context context) {
        super(context);
        // No attributes here, so text stays null and imgResId stays 0; onFinishInflate then leaves
        // the default ic_time icon in place.
        initializeViews(context);
        onFinishInflate();
    }

    /**
     * Constructor used when instantiated by inflation from xml.
     *
     * @param context - the context of the view
     * @param attrs - the attributes to instantiate the view
     */
    public TextViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initializeViews, because inflating the layout triggers
        // onFinishInflate, which applies text and imgResId.
        getAttr(context, attrs);
        initializeViews(context);
    }

    public TextViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttr(context, attrs);
        initializeViews(context);

    }

    /**
     * load attributes from xml file
     */
    private void getAttr(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, styleable.TextViewLayout, 0, 0);
        try {
            text = a.getString(styleable.TextViewLayout_text);
            imgResId = a.getResourceId(styleable.TextViewLayout_iconSrc, 0);


        } finally {
            // The TypedArray is recycled even if reading throws.
            a.recycle();
        }
    }

    /**
     * set attributes to items
     */
    private void setAttr(String text, int imgResId) {
        textView.setText(text);
        // A resource id of 0 means no icon was given, so the default icon set in onFinishInflate
        // is kept.
        if (imgResId != 0)
            imgView.setBackgroundResource(imgResId);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context - the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the children directly; onFinishInflate relies on
        // child 0 being the ImageView and child 1 the TextView.
        inflater.inflate(R.layout.read_data_view, this);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setMinimumHeight(UIHelper.getDP(getContext(), 48));
        int hPadding = UIHelper.getDP(getContext(), 0);
        int vPadding = UIHelper.getDP(getContext(), 4);
        this.setPadding(hPadding, vPadding, hPadding, vPadding);
        this.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Once the views have been inflated this sets up the icon and text views.
     *
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imgView = ((ImageView) this.getChildAt(0));
        imgView.setBackgroundResource(R.drawable.ic_time);
        // Icon is fixed at 24dp square regardless of the inflated layout params.
        LayoutParams params = new LayoutParams(UIHelper.getDP(getContext(), 24), UIHelper.getDP(getContext(), 24));
        imgView.setLayoutParams(params);

        textView = (TextView) this.getChildAt(1);
        // Zero width with weight 1 lets the text take all space left after the icon.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT);
        params1.weight = 1;
        int margin = UIHelper.getDP(getContext(), 32);
        params1.leftMargin = margin;
        params1.rightMargin = margin;
        // Start and end margins exist only from API 17; the left and right margins above cover
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            params1.setMarginStart(margin);
            params1.setMarginEnd(margin);
        }

        textView.setLayoutParams(params1);
        textView.setTextAppearance(getContext(), R.style.sgTextSubhead);
        int padding = UIHelper.getDP(getContext(), 2);
        textView.setPadding(padding, 0, padding, 0);
        // Applies the values read by getAttr; this must run after both child views are assigned.
        setAttr(text, imgResId);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    private boolean hasText() {
        return !TextUtils.isEmpty(textView.getText());
    }

    /**
     * Saves the state of this view to the bundle.
     *
     * @return The bundle containing the current state of this view.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable(STATE_SUPER_CLASS, super.onSaveInstanceState());
        // Empty text is not saved, so restoring yields a null text and the view shows empty.
        if (hasText()) {
            bundle.putString(STATE_TEXT, textView.getText().toString());
        }
        // The icon id is saved but onRestoreInstanceState does not read it back.
        bundle.putInt(STATE_ICON, imgResId);

        return bundle;
    }

    /**
     * Restores the state of this view from the bundle.
     *
     * @param state - The bundle representing the saved state of this view.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a Bundle is passed straight to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // Restore super class
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER_CLASS));

            // Restore state from bundle
            setText(bundle.getString(STATE_TEXT));

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen, so the child TextView and ImageView keep no
        // separate state and cannot overwrite the restored text.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
}
