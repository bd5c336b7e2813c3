/*
 * Builds a horizontal row made of an icon and a text field, configured from custom XML attributes.
 * getAttr reads the attributes into fields, initializeViews applies row layout and inflates the
 * two children, and initChildren lays them out and pushes the stored fields into the text field
 * through setAttr. The field's text, hint, icon, focus and error are saved in a Bundle of this
 * view. Children are kept out of the framework's id-based state saving.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class EditTextLayout extends LinearLayout{

	private static final String TAG = "EditDataLayout";

	String text;
	float textSize;
	int textColor;
	String hint;
	int hintColor;
	int inputType;
	int imgResId;
	int maxLength;
	int imeOptions;
	int maxLines;

	private ImageView imgView;
	private EditText editText;
	
	private static String STATE_SUPER_CLASS = "SuperClass";
	private static String STATE_EDIT_TEXT = "editText";
	private static String STATE_EDIT_HINT = "editHint";
	private static String STATE_EDIT_ICON = "editIcon";
	private static String STATE_HAS_FOCUS = "editFocus";
	private static String STATE_HAS_ERROR = "editError";

	/**
	 * Built without XML, this constructor sets up the children right after inflation, while the
	 * attribute constructors leave that to onFinishInflate.
	 */
	public EditTextLayout(Context context) {
		super(context);
		getAttr(context, null);
		initializeViews(context);
		initChildren();
	}

	public EditTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttr(context, attrs);
		initializeViews(context);
	}

	public EditTextLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		getAttr(context, attrs);
		initializeViews(context);
	}

	private void getAttr(Context context, AttributeSet attrs) {
		// Defaults apply when an attribute is absent: size 16, black text, light grey hint, plain
		// text input, and 0 for icon, max length, IME options and max lines, which the setters
		// treat as "leave unchanged".
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.zallavia.android.client.R.styleable.EditTextLayout, 0, 0);

		try {
			// Extract the values from attrs
			this.text = a.getString(com.zallavia.android.client.R.styleable.EditTextLayout_text);
			this.textSize = a.getFloat(com.zallavia.android.client.R.styleable.EditTextLayout_textSize, 16);
			this.textColor = a.getColor(com.zallavia.android.client.R.styleable.EditTextLayout_textColor, Color.BLACK);
			this.hint = a.getString(com.zallavia.android.client.R.styleable.EditTextLayout_hint);
			this.hintColor = a.getColor(com.zallavia.android.client.R.styleable.EditTextLayout_hintColor, Color.LTGRAY);
			this.imgResId = a.getResourceId(com.zallavia.android.client.R.styleable.EditTextLayout_iconSrc, 0);
			this.maxLength = a.getInt(com.zallavia.android.client.R.styleable.EditTextLayout_maxLength, 0);
			this.inputType = a.getInt(com.zallavia.android.client.R.styleable.EditTextLayout_inputType, EditorInfo.TYPE_CLASS_TEXT);
			this.imeOptions = a.getInt(com.zallavia.android.client.R.styleable.EditTextLayout_imeOptions, 0);
			this.maxLines = a.getInt(com.zallavia.android.client.R.styleable.EditTextLayout_maxLines, 0);
		} finally {
			// Recycling in finally returns the TypedArray even if a read throws.
			a.recycle();
		}
	}

	private void initializeViews(Context context) {
		init();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.edit_data_view, this);
	}

	private void init() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		// The row is at least 48dp tall, with 4dp of padding above and below and none at the
		// sides.
		this.setMinimumHeight(UIHelper.getDP(getContext(), 48));
		int paddingLeftRight = UIHelper.getDP(getContext(), 0);
		int paddingTopBottom = UIHelper.getDP(getContext(), 4);
		this.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initChildren();
	}

	private void initChildren() {

		// Children are taken by position, so the inflated layout must put the ImageView first and
		// the EditText second, or these casts fail.
		imgView = (ImageView) this.getChildAt(0);
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(UIHelper.getDP(getContext(), 24), UIHelper.getDP(getContext(), 24));
		imgView.setLayoutParams(imgParams);

		editText = (EditText) this.getChildAt(1);
		// Zero width with weight 1 lets the text field take all width left after the 24dp icon.
		LinearLayout.LayoutParams editParems = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		editParems.leftMargin = UIHelper.getDP(getContext(), 32);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// On API 17 and later the start margin is also set so the 32dp gap follows
			// right-to-left layouts; older versions only get the left margin.
			editParems.setMarginStart(UIHelper.getDP(getContext(), 32));
		}
		editText.setLayoutParams(editParems); 
		int paddingBottom = UIHelper.getDP(getContext(), 16);
		editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingRight(), paddingBottom);

		// The text appearance is applied before setAttr, so the size and colours from attributes
		// override the style's.
		editText.setTextAppearance(getContext(), R.style.sgTextSubhead);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					showSoftInput();
				}
			}
		});
		// The click listener covers taps on a field that already has focus, where no focus change
		// fires and the keyboard would not be shown again.
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSoftInput();
			}
		});
		setAttr(this.text, this.textSize, this.textColor, this.imgResId, this.hint, this.hintColor, this.inputType, this.maxLength, this.imeOptions, this.maxLines);
	}

	/**
	 * shows the keyboard 
	 */
	final void showSoftInput() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void setAttr(String text, float textSize, int textColor, int imgID, String hint, int hintColor, int inputType, int maxLength, int imeOptions, int maxLines) {
		this.setText(text);
		this.setTextSize(textSize);
		this.setTextColor(textColor);
		this.setHint(hint);
		this.setIcon(imgID);
		this.setHintColor(hintColor);
		this.setInputType(inputType);
		this.setMaxLength(maxLength);
		this.setImeOptions(imeOptions);
		this.setMaxLines(maxLines);
	}

	public EditText getEditText(){
		return editText;
	}

	public String getText(){
		return editText.getText().toString();
	}

	public void setText(String text){
		editText.setText(text);
	}

	private void setTextSize(float textSize){
		editText.setTextSize(textSize);
	}

	public void setTextColor(int textColor){
		editText.setTextColor(textColor);
	}

	private void setHint(String hint){
		editText.setHint(hint);
	}

	public void setIcon(int resId){
		if(resId != 0){
			// Only a non-zero id is stored, which keeps imgResId as the last real icon for
			// onSaveInstanceState.
			imgResId = resId;
			imgView.setBackgroundResource(resId);
		}
	}

	private void setHintColor(int hintColor){
		editText.setHintTextColor(hintColor);
	}

	/** 
	 * set input type to editText - float, number, text etc.
	 * 
	 * - InputType.TYPE_CLASS_TEXT;                  // 1
	 * - InputType.TYPE_CLASS_NUMBER;              // 2
	 * - InputType.TYPE_NUMBER_FLAG_DECIMAL;       // 8192
	 * - InputType.TYPE_NUMBER_FLAG_SIGNED        // 4096
	 * < XML > android:inputType="number"
	 */
	private void setInputType(int inputType){
		editText.setInputType(inputType);
	}

	private void setMaxLength(int maxLength){
		if(maxLength != 0){
			// This replaces any filters already on the field with a single length filter.
			InputFilter[] FilterArray = {new InputFilter.LengthFilter(maxLength)};
			editText.setFilters(FilterArray);
		}
	}

	private void setImeOptions(int imeOptions){
		editText.setImeOptions(imeOptions);
	}

	private void setMaxLines(int maxLines){
		if(maxLines > 0){
			editText.setMaxLines(maxLines);
		}
	}
	
	private void setError(String errorString){
		editText.setError(errorString);
	}

	private boolean hasError() {
		// A field counts as having an error only while its error text is non-empty.
		return !TextUtils.isEmpty(editText.getError());
	}
		
	private boolean hasText() {
		return !TextUtils.isEmpty(editText.getText());
	}
	
	private boolean hasHint() {
		return !TextUtils.isEmpty(editText.getHint());
	}
	
	private void setFocus(boolean hasFocus) {
		if(hasFocus){
			editText.requestFocus();
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		//begin boilerplate code so parent classes can save state
		Parcelable superState = super.onSaveInstanceState();
		// Parent state is nested under its own key so onRestoreInstanceState can hand it back to
		// the superclass unchanged.
		Bundle state = new Bundle();
		state.putParcelable(STATE_SUPER_CLASS, superState);
		// end
		if(hasText()){
			state.putString(STATE_EDIT_TEXT, editText.getText().toString());
		}
		if(hasHint()){
			state.putString(STATE_EDIT_HINT, editText.getHint().toString());
		}
		if(editText.hasFocus()){
			state.putBoolean(STATE_HAS_FOCUS, true);
		}else{
			state.putBoolean(STATE_HAS_FOCUS, false);
		}
		// The icon id is always stored; a saved 0 is ignored by setIcon on restore.
		state.putInt(STATE_EDIT_ICON, imgResId);
		if(hasError()){
			state.putString(STATE_HAS_ERROR, editText.getError().toString());
		}
		return state;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable savedState) {
		if(savedState instanceof Bundle){
			Bundle state = (Bundle)savedState;
			// The superclass must get its own nested state, not this Bundle.
			super.onRestoreInstanceState(state.getParcelable(STATE_SUPER_CLASS));
			setText(state.getString(STATE_EDIT_TEXT));
			setHint(state.getString(STATE_EDIT_HINT));
			setIcon(state.getInt(STATE_EDIT_ICON));
			setFocus(state.getBoolean(STATE_HAS_FOCUS));
			setError(state.getString(STATE_HAS_ERROR));
		}else{
			super.onRestoreInstanceState(savedState);
		}
	}
	
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// Saving only this view keeps the inner EditText from storing state under its id. If
		// several rows share the same inflated child ids, each row would otherwise overwrite the
		// others' text; the Bundle above carries that state instead.
		super.dispatchFreezeSelfOnly(container);
	}
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		super.dispatchThawSelfOnly(container);
	}
}
