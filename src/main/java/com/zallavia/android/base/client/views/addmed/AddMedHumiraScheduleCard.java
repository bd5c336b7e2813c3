/*
 * Shows a text summary of the group's Humira custom schedule. When adding a medicine, tapping the
 * card asks the hosting Context, which must implement HumiraScheduleCardCallback, to open the
 * Humira wizard. In edit-medicine mode the edit button wrapper is hidden and no tap handler is
 * set. refreshViews rebuilds the text through MedDetailsActivity.generateHumiraScheduleSummary,
 * and validation always passes.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.helpers.schedule.HumiraSchedule;
import com.zallavia.android.pain.R;

public class AddMedHumiraScheduleCard extends ViewCard {
    /**
     * Must be implemented by the context the card is created with.
     */
    public interface HumiraScheduleCardCallback {
        void openHumiraWizard();
    }
    private TextView detailsText;

    @Override
    public void setLayoutResources() {
        setContentLayoutId(R.layout.cardview_humira_schedule);
    }

    @Override
    protected void initOnCreate() {
        super.initOnCreate();

        if (isInEditMode())
            return;

        // Throws ClassCastException here if the context does not implement the callback; this runs
        // only after the edit-mode check above.
        final HumiraScheduleCardCallback humiraCallback = (HumiraScheduleCardCallback) getContext();

        ((TextView) getTitleView().findViewById(R.id.card_title_text)).setText(R.string.label_humira_schedule);
        View rootView = getContentView().findViewById(R.id.cardview_humira_schedule_root);

        // The schedule is opened from this card only when adding a medicine, not when editing one.
        if (!listener.isEditMedicineMode()) {
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    humiraCallback.openHumiraWizard();
                }
            });
        } else {
            View editBtnWrap = rootView.findViewById(R.id.cardview_humira_edit_btn_wrap);
            editBtnWrap.setVisibility(View.GONE);
        }

        detailsText = (TextView) getContentView().findViewById(R.id.cardview_humira_schedule_detail);

        // The summary is a fixed string, not derived from the schedule.
        setSummaryText(getContext().getString(R.string.humira_editmed_card_schedule_summary));
        refreshViews();

        getHintView().setText(getContext().getString(R.string.humira_schedule_card_hint));
    }

    @Override
    public void refreshViews() {
        // Requires the group's custom schedule to be a HumiraSchedule; any other type makes this
        // cast throw, and a null schedule throws on the next call.
        HumiraSchedule humiraSchedule = (HumiraSchedule) getGroup().getCustomSchedule();
        humiraSchedule.getData();
        // The displayed text is built from the whole group, not only from the schedule object.
        String scheduleDetails = MedDetailsActivity.generateHumiraScheduleSummary(getGroup(), getContext());
        detailsText.setText(scheduleDetails);
    }

    @Override
    public String getValidationFailedMessage() {
        return getResources().getString(R.string.message_validate_medname);
    }

    @Override
    public void collapse() {
        super.collapse();
    }

    @Override
    public boolean validate(boolean ignorePreviousValid) {
        // Always passes, so this card never blocks saving.
        return true;
    }

    public AddMedHumiraScheduleCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddMedHumiraScheduleCard(Context context) {
        super(context);
    }
}
