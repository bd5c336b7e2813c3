/*
 * Shows a promo dialog built from the contest_info_signup layout, whose cancel and read-more
 * buttons both report clicks to this fragment. Building the dialog saves the current time through
 * Config as the last time it was shown. The cancel button tracks an event, removes the contest
 * card and dismisses. The read-more button tracks an event, opens ContestInfoActivity and
 * dismisses. After either click, a false flag is saved through Config.
 */
package com.zallavia.android.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.apptimize.Apptimize;
import com.zallavia.android.base.activities.ContestInfoActivity;
import com.zallavia.android.base.feed.cards.ContestCard;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.util.Calendar;

public class ContestInfoDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ContestInfoDialog.class.getSimpleName();

    public static ContestInfoDialog newInstance() {
        return new ContestInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the builder attaches the view through setView below, not the
        // inflater.
        View view = inflater.inflate(R.layout.contest_info_signup, null);

        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.ImageButtonCancel);
        cancelButton.setOnClickListener(this);

        Button btnMoreInfo = (Button) view.findViewById(R.id.buttonReadMore);
        btnMoreInfo.setOnClickListener(this);

        builder.setView(view);

        // setting last time displayed
        long now = Calendar.getInstance().getTimeInMillis();
        // This runs whenever the dialog is built, so a rebuilt dialog overwrites the stored time
        // with a newer one.
        Config.saveViralSharePromoTimeStampDialog(getActivity(), now);

        return builder.create();
    }

    @Override
    public void onClick(View v) {


        // Both buttons share this listener, so the view id picks the branch.
        switch (v.getId()) {
            case R.id.ImageButtonCancel:
                Apptimize.track("vsp dismiss button clicked");
                // The contest card is removed only on the cancel path; read-more leaves it in
                // place.
                ContestCard.removeContestCard();
                this.dismiss();
                break;
            case R.id.buttonReadMore:
                Apptimize.track("vsp read more button clicked");
                Intent contestInfoIntent = new Intent(getActivity(), ContestInfoActivity.class);
                // The intent is built from the hosting activity, so it is started before the
                // dialog is dismissed.
                startActivity(contestInfoIntent);
                // closing the dialog after button has pressed
                this.dismiss();

                break;
            // Any other id does nothing here but still reaches the flag save below.
            default:
                break;
        }
        // indicating the dialog has been shown.
        Config.saveViralSharePromoDialog(getActivity(), false);

    }
}
