/*
 * Edits the group's food timing, chosen with four radio buttons, and its free-text instructions.
 * setFoodDataOnLoad copies the stored values into the views while loadingViews is true. Both
 * listeners return early while that flag is set, so reloading neither writes back nor reports a
 * user change. Real user edits are written straight to the group and reported to listener with the
 * tag "7.instr". The summary comes from GeneralHelper.getInstructionsSummary.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.pain.R;

public class AddMedInstructionsCard extends ViewCard
{
	private EditText freeText;
	/**
	 * True only while setFoodDataOnLoad is pushing stored values into the views.
	 */
	private boolean loadingViews;

	@Override
	public void setLayoutResources()
	{
		setContentLayoutId(R.layout.cardview_instructions);
	}

	protected void initOnCreate()
	{
		super.initOnCreate();

		if (isInEditMode())
			return;

		((TextView) getTitleView().findViewById(R.id.card_title_text)).setText(R.string.label_food);
		setSummaryText(null);
		getHintView().setText(R.string.addmed_instr_hint);

		RadioGroup rg = (RadioGroup) findViewById(R.id.cardview_instr_foodgroup);
		freeText = (EditText) findViewById(R.id.cardview_instr_freetext);
		// Runs before the listeners are attached; later reloads in refreshViews rely on the flag
		// instead.
		setFoodDataOnLoad();

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (loadingViews)
					return;

				RadioButton rb = (RadioButton) group.findViewById(checkedId);

				// Maps each radio button id to its Medicine food constant on the group.
				switch (checkedId)
				{

					case R.id.cardview_instr_radio_before:
						getGroup().setFoodInstructions(Medicine.BEFORE_FOOD);
						break;

					case R.id.cardview_instr_radio_with:
						getGroup().setFoodInstructions(Medicine.WITH_FOOD);
						break;

					case R.id.cardview_instr_radio_after:
						getGroup().setFoodInstructions(Medicine.AFTER_FOOD);
						break;

					case R.id.cardview_instr_radio_none:
						getGroup().setFoodInstructions(Medicine.NM_FOOD);
						break;
				}

				listener.onDataChangedByUser(true, "7.instr");
			}
		});

		freeText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (loadingViews)
					return;

				// Trims surrounding spaces, and stores empty or whitespace-only text as null. For
				// example, "  take with water " is stored as "take with water", and "   " is
				// stored as null.
				String text = s.toString().trim();

				if (!TextUtils.isEmpty(text))
					getGroup().setFreeInstructions(text);
				else
					getGroup().setFreeInstructions(null);

				listener.onDataChangedByUser(true, "7.instr");
			}
		});
	}

	// food of this med
	private void setFoodDataOnLoad()
	{
		// Set before setText and setChecked, since both can fire the listeners attached in
		// initOnCreate.
		loadingViews = true;
		String text = getGroup().getFreeInstructions();
		freeText.setText(text);

		RadioButton rb = null;

		// Any stored value other than before, with or after food selects the "none" button.
		switch (getGroup().getFoodInstructions())
		{
			case Medicine.BEFORE_FOOD:
				rb = (RadioButton) findViewById(R.id.cardview_instr_radio_before);
				break;

			case Medicine.WITH_FOOD:
				rb = (RadioButton) findViewById(R.id.cardview_instr_radio_with);
				break;

			case Medicine.AFTER_FOOD:
				rb = (RadioButton) findViewById(R.id.cardview_instr_radio_after);
				break;

			default:
				rb = (RadioButton) findViewById(R.id.cardview_instr_radio_none);
				break;
		}

		rb.setChecked(true);
		// Cleared only after both views hold the stored values, so later changes count as user
		// input.
		loadingViews = false;
	}

	@Override
	public void refreshViews()
	{
		// Runs with the listeners attached; they ignore changes made while the stored values are
		// reloaded, so no user change is reported.
		setFoodDataOnLoad();
		setSummaryText();
	}

	@Override
	public void collapse()
	{
		setSummaryText();
		super.collapse();
	}

	@Override
	public void expand()
	{
        new AloomaWrapper().trackEventAndDescription("addmed user action", "open instructions");
        listener.addMixpanelProperty("_Open Instructions", "true");
		super.expand();
	}

	private void setSummaryText()
	{
		String food = GeneralHelper.getInstructionsSummary(getGroup(), getContext());

		// An empty summary is passed as null.
		if (food.length() > 0)
			setSummaryText(food.toString());
		else
			setSummaryText(null);
	}

	@Override
	public boolean validate(boolean ignorePreviousValid)
	{
		// Always passes, because instructions are optional.
		return true;
	}

	public AddMedInstructionsCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AddMedInstructionsCard(Context context)
	{
		super(context);
	}

	@Override
	public String getValidationFailedMessage()
	{
		return null;
	}
}
