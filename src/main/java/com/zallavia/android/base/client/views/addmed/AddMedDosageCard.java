/*
 * Shows the group's dose with its unit and edits them through a DosageDialog. Tapping the content
 * opens the dialog with the current dose and type. The dialog answers through the
 * DosageDialogCallback methods: onDosageSet writes dose and type to the group, redraws and
 * notifies listener, while onDosageSetCancel only redraws. A stored dose of -1 means no dose is
 * set, and both the content text and the summary switch on that marker.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zallavia.android.base.client.enums.MedType;
import com.zallavia.android.base.client.enums.MedTypeArray;
import com.zallavia.android.base.client.fragments.DosageDialog;
import com.zallavia.android.base.client.fragments.DosageDialog.DosageDialogCallback;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.util.List;

public class AddMedDosageCard extends ViewCard implements DosageDialogCallback {
    private TextView doseText;
    /**
     * The group's type is used as an index into this list, so it must lie within the list's range.
     */
    private List<MedType> doseTypes;

    @Override
    public void setLayoutResources() {
        setContentLayoutId(R.layout.cardview_dosage);
    }

    protected void initOnCreate() {
        super.initOnCreate();

        if (isInEditMode())
            return;

        doseTypes = MedTypeArray.getInstance(getContext()).getMedArr();

        ((TextView) getTitleView().findViewById(R.id.card_title_text)).setText(R.string.addmed_dose_title);
        setSummaryText(null);
        getHintView().setText(R.string.addmed_dose_hint);
        getContentView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new AloomaWrapper().trackEventAndDescription("addmed user action", "set dosage");
                // Sends -1 to the dialog when no dose is set.
                float val = getGroup().getDose();

                if (!isDoseSet())
                    val = -1;

                // The context must be a FragmentActivity, or this cast throws. This view's id goes
                // to the dialog along with the current dose and type.
                DosageDialog.newInstance(getId(), val, getGroup().getType()).show(((FragmentActivity) getContext()).getFragmentManager(), DosageDialog.class.getSimpleName());
            }
        });

        doseText = (TextView) findViewById(R.id.cardview_dosage_dose);

        refreshViews();
    }

    @Override
    public void refreshViews() {
        // Shows the dose number, a space and the name of the MedType at the group's type index;
        // otherwise the "tap to set" prompt.
        if (isDoseSet())
            doseText.setText(StringHelper.roundFloatIfNeeded(getGroup().getDose()) + " " + doseTypes.get(getGroup().getType()).getType());
        else
            doseText.setText(R.string.tap_to_set);

        setSummaryText();
    }

    /**
     * Compares exactly with the -1 marker, so any other value, including 0, counts as a set dose.
     */
    final boolean isDoseSet() {
        boolean result;

        if (getGroup().getDose() == -1)
            result = false;
        else
            result = true;

        return result;
    }

    @Override
    public boolean validate(boolean ignorePreviousValid) {
        // there is no validation here, a missing dose is stored as -1
        return true;
    }

    @Override
    public void onDosageSet(float newDose, int newDoseType) {
        // The group is updated before refreshViews, because refreshViews reads dose and type back
        // from the group.
        getGroup().setDose(newDose);
        getGroup().setType(newDoseType);
        refreshViews();
        // "6.dose" tags which card reported the user change.
        listener.onDataChangedByUser(true, "6.dose");
    }

    private void setSummaryText() {
        if (isDoseSet())
            setSummaryText(StringHelper.roundFloatIfNeeded(getGroup().getDose()) + " " + doseTypes.get(getGroup().getType()).getType());
        else
            setSummaryText(null);
    }

    /**
     * Only the summary is refreshed; the dose text was already redrawn when the dialog returned.
     */
    public void collapse() {
        setSummaryText();
        super.collapse();
    }

    public void expand() {
        new AloomaWrapper().trackEventAndDescription("addmed user action", "open dosage");
        listener.addMixpanelProperty("_Open Dosage", "true");
        super.expand();
    }

    public AddMedDosageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddMedDosageCard(Context context) {
        super(context);
    }

    @Override
    public void onDosageSetCancel() {
        // Nothing changed, so redrawing from the group restores the text shown before the dialog
        // opened.
        refreshViews();
    }

    @Override
    public String getValidationFailedMessage() {
        return null;
    }
}
