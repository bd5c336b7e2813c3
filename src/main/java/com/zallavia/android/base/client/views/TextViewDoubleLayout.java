/*
 * Shows a row made of an icon, a weighted left text and a wrapped right text, inflated from
 * R.layout.read_two_data_view into this horizontal LinearLayout. The XML constructors first read
 * the left, right and iconSrc attributes into fields. After inflation, initChildren styles
 * children 0, 1 and 2 by position and copies those fields onto them. The texts are saved and
 * restored through a Bundle, and child views are left out of the view hierarchy's own state
 * saving.
 */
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

public class TextViewDoubleLayout extends LinearLayout{
	
	private TextView textViewLeft;
	private TextView textViewRight;
	private ImageView imgView;

	
	/**
	 * Bundle keys for saved state; the superclass state is nested under STATE_SUPER_CLASS.
	 */
	private static String STATE_TEXT_LEFT = "text_left";
	private static String STATE_TEXT_RIGHT = "text_right";
	private static String STATE_SUPER_CLASS = "SuperClass";
	private static String STATE_ICON = "icon";
	
	/**
	 * Values read from XML attributes, held until initChildren applies them; they stay null and 0
	 * for a view built in code.
	 */
	String textLeft;
	String textRight;
	int imgResId;
	
	
	// Constructor
	public TextViewDoubleLayout(Context context) {
		super(context);
		initializeViews(context);
		// No XML inflation follows, so onFinishInflate never runs for a view built in code.
		initChildren();
	}

	public TextViewDoubleLayout(Context context,AttributeSet attributeSet) {
		super(context, attributeSet);
		// Attributes are read before inflation, so the fields are already set when onFinishInflate
		// applies them.
		getAttr(context, attributeSet);
		initializeViews(context);
	}
	
	public TextViewDoubleLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
		  super(context, attributeSet, defStyleAttr);
		  getAttr(context, attributeSet);
		  initializeViews(context);
	}
	
	private void getAttr(Context context, AttributeSet attributeSet){
		TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet,styleable.TextViewDoubleLayout,0, 0);
		
		try {
			textRight =  a.getString(styleable.TextViewDoubleLayout_right);
			textLeft = a.getString(styleable.TextViewDoubleLayout_left);
			// 0 means no icon attribute was given, and setAttr then keeps the default icon.
			imgResId = a.getResourceId(styleable.TextViewDoubleLayout_iconSrc, 0);
			
		} finally {
			// Recycling in finally releases the TypedArray even if a read throws.
			a.recycle();
		}
	}
	
private void setAttr(String left, String right, int resId){
	textViewLeft.setText(left);
	textViewRight.setText(right);
	// A zero resId leaves the current background, which initChildren has already set to ic_time.
	if(resId != 0){
		imgView.setBackgroundResource(resId);
	}
}

	/**
	 * Inflates the views in the layout.
	 * 
	 * @param context
	 *            the current context for the view.
	 */
	private void initializeViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as the parent, so the layout's children attach directly and
		// initChildren can read them by index.
		inflater.inflate(R.layout.read_two_data_view, this); 
		init();

	}
	
	private void init(){
		// style main layout for centering childs
		this.setOrientation(LinearLayout.HORIZONTAL);
		// UIHelper.getDP converts dp to pixels: a minimum height of 48 dp, vertical padding of 4
		// dp and no horizontal padding.
		int minHeight = UIHelper.getDP(getContext(), 48);
		this.setMinimumHeight(minHeight);
		int padH = UIHelper.getDP(getContext(), 0);
		int padV = UIHelper.getDP(getContext(), 4);
		this.setPadding(padH, padV, padH, padV);
		this.setGravity(Gravity.CENTER_VERTICAL);

	}

	/**
	 * Initializes the views in the layout.
	 */
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initChildren();

	}

	private void initChildren() {
		
		// style image view
		imgView = (ImageView) this.getChildAt(0);		
		// Default icon, replaced by setAttr when iconSrc was given.
		imgView.setBackgroundResource(R.drawable.ic_time);
		
		LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
				UIHelper.getDP(getContext(), 24), UIHelper.getDP(getContext(),
						24));
		imgView.setLayoutParams(imgLayoutParams);
		
		
		// style textview left
		textViewLeft = (TextView) this.getChildAt(1);		
		// Width 0 with weight 1 lets the left text take all the width that the icon and the right
		// text leave free.
		LinearLayout.LayoutParams textViewLeftLayoutParams = new LinearLayout.LayoutParams( 
				 0,// width
				LayoutParams.MATCH_PARENT);
		textViewLeftLayoutParams.weight = 1;
		int lMargin = UIHelper.getDP(getContext(), 32);
		textViewLeftLayoutParams.leftMargin = lMargin;
		textViewLeftLayoutParams.rightMargin = lMargin;
		// Start and end margins exist only from API 17, so on newer versions they are set in
		// addition to the left and right margins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			textViewLeftLayoutParams.setMarginStart(lMargin);
			textViewLeftLayoutParams.setMarginEnd(lMargin);
		}
		textViewLeft.setLayoutParams(textViewLeftLayoutParams);
		textViewLeft.setTextAppearance(getContext(), R.style.sgTextSubhead);
		int lPadH = UIHelper.getDP(getContext(), 2);
		int lPadV = 0;
		textViewLeft.setPadding(lPadH, lPadV, lPadH, lPadV);
		textViewLeft.setBackgroundResource(R.drawable.sg_background_selector);
		textViewLeft.setGravity(Gravity.CENTER_VERTICAL);
		
		
		// style text right
		textViewRight = (TextView) this.getChildAt(2);
	
		LinearLayout.LayoutParams textViewRightLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		textViewRight.setLayoutParams(textViewRightLayoutParams);
		int rPadH = UIHelper.getDP(getContext(), 4);
		int rPadV = 0;
		textViewRight.setPadding(rPadH, rPadV, rPadH, rPadV);
		textViewRight.setBackgroundResource(R.drawable.sg_background_selector);
		textViewRight.setGravity(Gravity.CENTER_VERTICAL);
		// Attribute values are applied last, so they override the defaults set above.
		setAttr(textLeft, textRight, imgResId);
	}

	/**
	 * Returns the textViewLeft.
	 * 
	 * @return the textViewLeft.
	 */
	public TextView getLeftTextView() {
		return textViewLeft;
	}

	/**
	 * Returns the textViewRight.
	 * 
	 * @return the textViewRight.
	 */
	public TextView getRightTextView() {
		return textViewRight;
	}

	/**
	 * Reads the displayed text, so changes made through setTextLeft are included.
	 */
	public String getTextLeft() {
		return textViewLeft.getText().toString();
	}

	public String getTextRight() {
		return textViewRight.getText().toString();
	}

	/**
	 * Sets the text of textViewLeft
	 * 
	 * @param text
	 *            the text to show
	 */
	public void setTextLeft(String text) {
		textViewLeft.setText(text);
	}

	public void setTextRight(String text) {
		textViewRight.setText(text);
	}
	
	  private boolean hasLeftText() {
	        CharSequence text = textViewLeft.getText();
	        return !TextUtils.isEmpty(text);
	    }
	    private boolean hasRightText() {
	        CharSequence text = textViewRight.getText();
	        return !TextUtils.isEmpty(text);
	    }
	    
	    @Override
	    protected Parcelable onSaveInstanceState() {
	        Bundle bundle = new Bundle();
	        bundle.putParcelable(STATE_SUPER_CLASS, super.onSaveInstanceState());
	        // Empty texts are not stored, so on restore getString returns null and setText(null)
	        // shows an empty text.
	        if (hasLeftText()) bundle.putString(STATE_TEXT_LEFT, textViewLeft.getText().toString());
	        if (hasRightText()) bundle.putString(STATE_TEXT_RIGHT, textViewRight.getText().toString());
	        bundle.putInt(STATE_ICON, imgResId);
	        return bundle;
	    }

	    @Override
	    protected void onRestoreInstanceState(Parcelable state) {
	        // A state that is not a Bundle goes to the superclass unchanged.
	        if (state instanceof Bundle) {
	            Bundle bundle = (Bundle) state;
	            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER_CLASS));
	            setTextLeft(bundle.getString(STATE_TEXT_LEFT));
	            setTextRight(bundle.getString(STATE_TEXT_RIGHT));
	        } else {
	            super.onRestoreInstanceState(state);
	        }
	    }

	    @Override
	    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	        // Only this view's own state is saved, so children with ids do not store their text on
	        // their own and onSaveInstanceState alone handles it.
	        super.dispatchFreezeSelfOnly(container);
	    }

	    @Override
	    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	        super.dispatchThawSelfOnly(container);
	    }
	

}
