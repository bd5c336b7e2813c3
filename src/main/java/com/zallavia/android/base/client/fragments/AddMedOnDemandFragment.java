/*
 * Builds the add-medication screen for an as-needed (unscheduled) medicine as a stack of card
 * views inside a scroll view, and answers the hosting wizard activity through the
 * AddMedFragmentCallback methods. onAttach must run before onCreateView, because onCreateView
 * reads edit mode, first-launch state and the current group through the activity reference stored
 * there. Four of the seven cards form an advanced set. For a new medicine that set starts hidden,
 * and showMoreOptions reveals it either from the more-options button or at once in edit mode.
 * Validation walks all cards in screen order and stops at the first failure. The save menu item
 * hands control back to the activity, and setGroupDefaults builds the initial ScheduleGroup with
 * scheduling switched off.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallavia.android.base.activities.WizardActivity;
import com.zallavia.android.base.activities.WizardActivity.AddMedFragmentCallback;
import com.zallavia.android.base.client.views.addmed.AddMedDoctorCard;
import com.zallavia.android.base.client.views.addmed.AddMedDosageCard;
import com.zallavia.android.base.client.views.addmed.AddMedInstructionsCard;
import com.zallavia.android.base.client.views.addmed.AddMedMedfriendCard;
import com.zallavia.android.base.client.views.addmed.AddMedNameCard;
import com.zallavia.android.base.client.views.addmed.AddMedRefillCard;
import com.zallavia.android.base.client.views.addmed.AddMedShapeCard;
import com.zallavia.android.base.client.views.addmed.ViewCard;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * TODO: this fragment has many similarities to the {@link AddMedScheduledFragment}.
*/
public class AddMedOnDemandFragment extends Fragment implements AddMedFragmentCallback {


    private AddMedNameCard nameCard;
    private AddMedShapeCard appearanceCard;
    private AddMedMedfriendCard medfriendCard;
    private AddMedDosageCard dosageCard;
    private AddMedInstructionsCard instructionsCard;
    private AddMedRefillCard refillCard;
    private AddMedDoctorCard doctorCard;

    /**
     * Set in onAttach from the host activity; onCreateView, the click listener and the menu
     * handler all dereference it, so it must be assigned before the view is created.
     */
    ViewCard.ViewCardListener activityCallback;
    /**
     * All seven cards in screen order; validateAllCards and the help toggle iterate this list, so
     * its order decides which invalid card is reported first.
     */
    private List<ViewCard> allCards;
    /**
     * Cards hidden until more options are shown; its first entry (dosage) is the scroll target in
     * showMoreOptions.
     */
    List<ViewCard> advancedCards;

    ScrollView scrollView;
    private View moreOptionsBtn;
    private Handler handler = new Handler();

    /**
     * Flipped by each help action, so repeated presses alternate between showing and hiding every
     * card's hint; it starts false, so the first press shows them.
     */
    private boolean allHintsShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance survives configuration changes, while onCreateView rebuilds both card
        // lists, every view reference and the allHintsShown state each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.addmed_ondemand_layout_dynamic, null);

        scrollView = (ScrollView) root.findViewById(R.id.addmed_cards);
        moreOptionsBtn = root.findViewById(R.id.btn_more_options);
        TextView moreOptionsSubTitle = (TextView) root.findViewById(R.id.btn_moreoptions_subtitle);
        // New lists are made on every view creation, so cards from an earlier view never linger in
        // them.
        allCards = new ArrayList<ViewCard>();
        advancedCards = new ArrayList<ViewCard>();
        allHintsShown = false;

        nameCard = (AddMedNameCard) root.findViewById(R.id.wizard_card_name);
        appearanceCard = (AddMedShapeCard) root.findViewById(R.id.wizard_card_shape);
        medfriendCard = (AddMedMedfriendCard) root.findViewById(R.id.wizard_card_medfriend);
        dosageCard = (AddMedDosageCard) root.findViewById(R.id.wizard_card_dosage);
        instructionsCard = (AddMedInstructionsCard) root.findViewById(R.id.wizard_card_instructions);
        refillCard = (AddMedRefillCard) root.findViewById(R.id.wizard_card_refill);
        doctorCard = (AddMedDoctorCard) root.findViewById(R.id.wizard_card_doctor);

        allCards.add(nameCard);
        allCards.add(appearanceCard);
        allCards.add(medfriendCard);
        allCards.add(dosageCard);
        allCards.add(instructionsCard);
        allCards.add(refillCard);
        allCards.add(doctorCard);

        advancedCards.add(dosageCard);
        advancedCards.add(instructionsCard);
        advancedCards.add(refillCard);
        advancedCards.add(doctorCard);

        // New medicine: advanced cards start hidden and collapsed behind the button. Edit mode:
        // they are shown immediately with scrollToBottom false, so the delayed scroll goes to the
        // top.
        if (!activityCallback.isEditMedicineMode()) {
            for (ViewCard card : advancedCards) {
                card.setVisibility(View.GONE);
                card.collapse();
            }
        } else {
            showMoreOptions(false);
        }

        // In add mode only appearance and medfriend start collapsed, leaving the name card open;
        // in edit mode every card collapses, including the advanced ones just made visible.
        if (!activityCallback.isEditMedicineMode()) {
            appearanceCard.collapse();
            medfriendCard.collapse();

        } else {
            for (ViewCard card : allCards) {
                card.collapse();
            }
        }

        // The tap is recorded for analytics, then the reveal scrolls to bring the first advanced
        // card into view.
        moreOptionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AloomaWrapper().trackEventAndDescription("addmed user action", "click more options");
                activityCallback.addMixpanelProperty("_More Options", "true");
                showMoreOptions(true);
            }
        });

        if (activityCallback.isFirstTimeLaunched()) {
        }
        moreOptionsSubTitle.setText(R.string.addmed_more_options_explain_asneeded);

        // Uses the scheduled fragment's helper, which hides the notice unless the current group
        // has a protocol; it needs getGroup to return a non-null group.
        AddMedScheduledFragment.showProtocolNotice(activityCallback.getGroup(), (TextView) root.findViewById(R.id.addmed_protocol_notice));

        return root;
    }

    @Override
    public void showMoreOptions(final boolean scrollToBottom) {
        // Nothing in this class makes the button visible again, so the reveal happens once per
        // created view.
        moreOptionsBtn.setVisibility(View.GONE);

        for (ViewCard card : advancedCards) {
            card.setVisibility(View.VISIBLE);

            // Hints are shown on the newly revealed cards only on the first launch.
            if (activityCallback.isFirstTimeLaunched()) {
                card.showHint();
            }
        }

        // The 400 ms delay lets the cards just set to VISIBLE be laid out first, so getTop of the
        // dosage card reflects the new layout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollToBottom) {
                    scrollView.smoothScrollTo(0, advancedCards.get(0).getTop());
                } else {
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        }, 400);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                onSaveBtnClicked();
                break;

            case R.id.action_help:
                new AloomaWrapper().trackEventAndDescription("addmed user action", "show help");
                activityCallback.addMixpanelProperty("_Help", "true");

                // Each press flips every card together: first press shows all hints, second hides
                // them, third shows them again.
                for (ViewCard card : allCards) {
                    if (!allHintsShown)
                        card.showHint();
                    else
                        card.hideHint();
                }
                allHintsShown = !allHintsShown;
                break;

            default:
                break;
        }
        return false;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.addmed_scheduled, menu);
    }


    /**
     * Sets default attributes of a new schedule group.
     */
    @Override
    public ScheduleGroup setNewGroupDefaults(User myUser, Context context) {
        // Delegates to the static builder below, so the defaults can also be built without a
        // fragment instance.
        return setGroupDefaults(myUser, context);
    }

    @Override
    public boolean validateAllCards() {
        // Example: if both dosage and refill fail, the loop breaks at dosage, so only dosage is
        // scrolled to, expanded and reported.
        Mlog.d("", "validate all cards");
        boolean isValid = true;
        ViewCard firstInvalidCard = null;

        for (ViewCard card : allCards) {
            if (!card.validate(true)) {
                Mlog.w("", "Validation failed for: " + card.getClass().getSimpleName());
                firstInvalidCard = card;
                isValid = false;
                break;
            }
        }

        // scroll to and expand first invalid card
        if (firstInvalidCard != null) {
            // Scrolls to the card's top within the scroll content and expands it if collapsed, so
            // the failing field is on screen.
            scrollView.smoothScrollTo(0, firstInvalidCard.getTop());
            if (firstInvalidCard.isCollapsed()) {
                firstInvalidCard.expand();
            }

            // show validation failed message to user
            String validationFailedMessage = firstInvalidCard.getValidationFailedMessage();
            // A null or empty message shows no toast, but the card is still scrolled to and
            // expanded.
            if (!TextUtils.isEmpty(validationFailedMessage)) {
                Toast.makeText(getActivity(), validationFailedMessage, Toast.LENGTH_SHORT).show();
            }
        }

        if (!isValid) {
            activityCallback.addMixpanelProperty("_Invalid Fields", "true");
            new AloomaWrapper().trackEventAndDescription("addmed user action", "invalid field message");
        }

        return isValid;
    }

    /**
     * The host is cast to WizardActivity, so saving works only inside that activity; any other
     * host throws ClassCastException here.
     */
    private void onSaveBtnClicked() {
        ((WizardActivity) getActivity()).onSaveOnDemandMedicine();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails fast at attach time with a message naming the activity, instead of failing
            // later on the first callback.
            activityCallback = (ViewCard.ViewCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ViewCardListener");
        }
    }


    /**
     * Only the medfriend, appearance and dosage cards are refreshed; the other cards keep their
     * current state.
     */
    @Override
    public void refreshViews() {
        medfriendCard.refreshUsers();
        appearanceCard.refreshViews();
        dosageCard.refreshViews();
    }

    public static AddMedOnDemandFragment newInstance() {
        return new AddMedOnDemandFragment();
    }


    /**
     * Builds an unsaved as-needed group: not scheduled, starting now with hours set by
     * GeneralHelper, every day with every-x-days 1 and no end, dose 0, no consumption hours, no
     * sync accounts, no doctor, and a tablet medicine for the given user.
     */
    public static ScheduleGroup setGroupDefaults(User myUser, Context context) {

        ScheduleGroup scheduleGroup = new ScheduleGroup();

        scheduleGroup.setScheduled(false);

        Calendar startDate = Calendar.getInstance();
        GeneralHelper.setStartDateHours(startDate, context);
        scheduleGroup.setStartDate(startDate.getTime()); // now

        scheduleGroup.setDays(127); // every day
        scheduleGroup.setSyncAccounts("");

        scheduleGroup.setEveryXDays(1);
        scheduleGroup.setContinues(true);

        // Stock starts at 30, with its next reminder ten days from now. Created on the 25th of a
        // 30-day month, for example, the reminder falls on the 5th of the next month, because
        // Calendar.add rolls the month over.
        Stock stock = new Stock();

        stock.setDefaultStock(30);
        Calendar remainCal = Calendar.getInstance();
        remainCal.add(Calendar.DAY_OF_MONTH, 10);
        stock.setNextStockReminder(remainCal.getTime());
        scheduleGroup.setStock(stock);

        scheduleGroup.setType(4);
        scheduleGroup.setDose(0.0F);

        scheduleGroup.setConsumptionHoursString("");

        Medicine medicine = new Medicine();
        medicine.setShape("tablet");
        medicine.setColor("orange3");

        scheduleGroup.setMedicine(medicine);

        scheduleGroup.setDoctor(null);

        scheduleGroup.setUser(myUser);
        return scheduleGroup;
    }


}
