/*
 * Builds the add-medication screen for a scheduled medicine as nine card views in a scroll view,
 * including hours and calendar cards, and serves the wizard activity through
 * AddMedFragmentCallback. onAttach stores the activity as a ViewCardListener, and onCreateView
 * then uses it to choose the initial visibility and collapse state of each card. The four advanced
 * cards stay hidden until showMoreOptions runs. validateAllCards reports the first failing card in
 * screen order. The calendar card is subscribed to its bus only while the fragment is resumed.
 * setGroupDefaults creates the initial scheduled group and fills its sync accounts from the
 * database; showProtocolNotice is static and also serves the on-demand fragment.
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
import com.zallavia.android.base.client.views.addmed.AddMedCalendarCard;
import com.zallavia.android.base.client.views.addmed.AddMedDoctorCard;
import com.zallavia.android.base.client.views.addmed.AddMedDosageCard;
import com.zallavia.android.base.client.views.addmed.AddMedHoursCard;
import com.zallavia.android.base.client.views.addmed.AddMedInstructionsCard;
import com.zallavia.android.base.client.views.addmed.AddMedMedfriendCard;
import com.zallavia.android.base.client.views.addmed.AddMedNameCard;
import com.zallavia.android.base.client.views.addmed.AddMedRefillCard;
import com.zallavia.android.base.client.views.addmed.AddMedShapeCard;
import com.zallavia.android.base.client.views.addmed.ViewCard;
import com.zallavia.android.base.dataobjects.ApiDoctor;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * In this fragment, the user is presented with the main attributes of a scheduled medicine
 * in order to create and save a new scheduled medicine.
 *
 */
public class AddMedScheduledFragment extends Fragment implements AddMedFragmentCallback {

    private AddMedNameCard nameCard;
    private AddMedShapeCard appearanceCard;
    private AddMedMedfriendCard medfriendCard;
    private AddMedDoctorCard doctorCard;
    private AddMedDosageCard dosageCard;
    private AddMedHoursCard hoursCard;
    private AddMedCalendarCard calendarCard;
    private AddMedInstructionsCard instructionsCard;
    private AddMedRefillCard refillCard;

    /**
     * Assigned in onAttach; onCreateView, the click listener and the menu handler all rely on it
     * being set first.
     */
    ViewCard.ViewCardListener activityCallback;
    /**
     * All nine cards in screen order; this order decides which failing card validateAllCards
     * reports and which cards refreshViews touches.
     */
    private List<ViewCard> allCards;
    /**
     * Dosage, instructions, refill and doctor, hidden for a new medicine; the first entry is the
     * scroll target when more options are revealed.
     */
    List<ViewCard> advancedCards;

    ScrollView scrollView;
    private View moreOptionsBtn;
    /**
     * Bound to the thread that creates the fragment; used only to delay the scroll in
     * showMoreOptions.
     */
    private Handler handler = new Handler();

    /**
     * Toggled on each help action; false means the next press shows all hints.
     */
    private boolean allHintsShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance survives configuration changes, while every view reference and the
        // allHintsShown state are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.addmed_schedlued_layout_dynamic, null);

        scrollView = (ScrollView) root.findViewById(R.id.addmed_cards);
        moreOptionsBtn = root.findViewById(R.id.btn_more_options);
        allCards = new ArrayList<ViewCard>();
        advancedCards = new ArrayList<ViewCard>();
        allHintsShown = false;

        nameCard = (AddMedNameCard) root.findViewById(R.id.wizard_card_name);
        hoursCard = (AddMedHoursCard) root.findViewById(R.id.wizard_card_hours);
        calendarCard = (AddMedCalendarCard) root.findViewById(R.id.wizard_card_calendar);
        appearanceCard = (AddMedShapeCard) root.findViewById(R.id.wizard_card_shape);
        medfriendCard = (AddMedMedfriendCard) root.findViewById(R.id.wizard_card_medfriend);
        dosageCard = (AddMedDosageCard) root.findViewById(R.id.wizard_card_dosage);
        instructionsCard = (AddMedInstructionsCard) root.findViewById(R.id.wizard_card_instructions);
        refillCard = (AddMedRefillCard) root.findViewById(R.id.wizard_card_refill);
        doctorCard = (AddMedDoctorCard) root.findViewById(R.id.wizard_card_doctor);

        allCards.add(nameCard);
        allCards.add(appearanceCard);
        allCards.add(hoursCard);
        allCards.add(calendarCard);
        allCards.add(medfriendCard);
        allCards.add(dosageCard);
        allCards.add(instructionsCard);
        allCards.add(refillCard);
        allCards.add(doctorCard);


        advancedCards.add(dosageCard);
        advancedCards.add(instructionsCard);
        advancedCards.add(refillCard);
        advancedCards.add(doctorCard);

        // New medicine: advanced cards hidden and collapsed behind the button. Edit mode: revealed
        // at once, scrolling to the top rather than to the dosage card.
        if (!activityCallback.isEditMedicineMode()) {
            for (ViewCard card : advancedCards) {
                card.setVisibility(View.GONE);
                card.collapse();
            }
        } else {
            showMoreOptions(false);

        }

        // Edit mode collapses everything; add mode collapses only appearance, medfriend and
        // calendar, so the name and hours cards start expanded.
        if (activityCallback.isEditMedicineMode()) {
            for (ViewCard card : allCards) {
                card.collapse();
            }
        } else {
            appearanceCard.collapse();
            medfriendCard.collapse();
            calendarCard.collapse();
        }

        moreOptionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AloomaWrapper().trackEventAndDescription("addmed user action", "click more options");
                activityCallback.addMixpanelProperty("_More Options", "true");
                showMoreOptions(true);

            }
        });

        showProtocolNotice(activityCallback.getGroup(), (TextView) root.findViewById(R.id.addmed_protocol_notice));

        return root;
    }

    /**
     * Requires a non-null group and view. With no protocol the notice is set to GONE; with a
     * protocol only the text is set, so visibility stays as the layout or an earlier call left it.
     * The doctor name falls back to the your_doctor string when the protocol has no doctor or the
     * doctor's name is null or empty.
     */
    public static void showProtocolNotice(ScheduleGroup scheduleGroup, TextView protocolNotice) {
        if (scheduleGroup.getProtocol() == null) {
            protocolNotice.setVisibility(View.GONE);
        } else {
            // protocol mode
            String yourDoctor = protocolNotice.getContext().getString(R.string.your_doctor);
            ApiDoctor protocolDoctor = scheduleGroup.getProtocol().getDoctor();
            String protocolDoctorName = protocolDoctor != null && !TextUtils.isEmpty(protocolDoctor.getName()) ? protocolDoctor.getName() : yourDoctor;
            protocolNotice.setText(protocolNotice.getContext().getString(R.string.addmed_protocol_notice, protocolDoctorName));
        }
    }

    @Override
    public void showMoreOptions(final boolean scrollToBottom) {
        moreOptionsBtn.setVisibility(View.GONE);

        for (ViewCard card : advancedCards) {
            card.setVisibility(View.VISIBLE);

            // Hints appear on the revealed cards only on the first launch.
            if (activityCallback.isFirstTimeLaunched()) {
                card.showHint();
            }
        }

        // The 400 ms delay lets the just-shown cards be laid out, so getTop of the first advanced
        // card matches its new position.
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
                activityCallback.addMixpanelProperty("_Help", "true");

                // All cards flip together: one press shows every hint, the next hides them all.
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
        // Delegates to the static builder so defaults can be created without this fragment.
        return setGroupDefaults(myUser, context);
    }

    @Override
    public boolean validateAllCards() {
        Mlog.d("", "validate all cards");
        boolean isValid = true;
        ViewCard firstInvalidCard = null;

        // The loop breaks at the first card whose validate(true) fails. For example, if hours and
        // refill both fail, only the hours card is scrolled to, expanded and reported.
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
            scrollView.smoothScrollTo(0, firstInvalidCard.getTop());
            if (firstInvalidCard.isCollapsed()) {
                firstInvalidCard.expand();
            }

            // show validation failed message to user
            String validationFailedMessage = firstInvalidCard.getValidationFailedMessage();
            // No toast appears for a null or empty message, but the card is still brought into
            // view.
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
     * The host must be a WizardActivity; any other activity throws ClassCastException when save is
     * chosen.
     */
    private void onSaveBtnClicked() {
        ((WizardActivity) getActivity()).onSaveScheduledMedicine();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails fast at attach with the activity's name in the message, rather than on the
            // first callback.
            activityCallback = (ViewCard.ViewCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ViewCardListener");
        }
    }


    public static AddMedScheduledFragment newInstance() {
        return new AddMedScheduledFragment();
    }

    @Override
    public void refreshViews() {
        // The keyboard is hidden before each card refresh, and every card gets its own try, so one
        // card throwing is logged and the remaining cards are still refreshed.
        for (ViewCard card : allCards) {
            try {
                UIHelper.hideKeyboard(getActivity());
                card.refreshViews();
            } catch(Exception e) {
                Mlog.e("addmed", "AddMedScheduledFragment.refreshViews()", e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with subscribeToBus in onResume; keeping the two balanced means the calendar card
        // receives bus events only while the fragment is resumed.
        calendarCard.unsubscribeFromBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        calendarCard.subscribeToBus();
    }


    /**
     * Builds an unsaved scheduled group: starting now with hours set by GeneralHelper, every day
     * with every-x-days 1 and no end, 30 days to take, dose -1, food instructions 3, empty free
     * instructions and consumption hours, a tablet medicine, no doctor and no stock object.
     */
    public static ScheduleGroup setGroupDefaults(User myUser, Context context) {


        ScheduleGroup scheduleGroup = new ScheduleGroup();

        Calendar startDate = Calendar.getInstance();
        GeneralHelper.setStartDateHours(startDate, context);
        scheduleGroup.setStartDate(startDate.getTime()); // now

        scheduleGroup.setDays(127);
        scheduleGroup.setEveryXDays(1);
        scheduleGroup.setContinues(true);
        scheduleGroup.setScheduled(true);
        scheduleGroup.setDaysToTake(30);
        scheduleGroup.setType(4);
        scheduleGroup.setDose(-1.0F);


        scheduleGroup.setFoodInstructions(Medicine.NM_FOOD);
        scheduleGroup.setFreeInstructions("");

        scheduleGroup.setConsumptionHoursString("");

        Medicine medicine = new Medicine();
        medicine.setShape("tablet");
        medicine.setColor("orange3");

        scheduleGroup.setMedicine(medicine);


        scheduleGroup.setDoctor(null);

        scheduleGroup.setUser(myUser);

        // comma-separated server ids of active medfriends to sync with by default
        String syncAccountsList = "";
        // Only active users in a medfriend relation are kept. Their server ids are joined with
        // commas, and the trailing comma is trimmed afterwards; ids 12 and 40 give "12," then
        // "12,40," then "12,40". A null or empty list, or no matching user, leaves the empty
        // string.
        List<User> defaultSyncToUsers = DatabaseManager.getInstance().getDefaultSyncToUsers();
        if (defaultSyncToUsers != null && defaultSyncToUsers.size() > 0) {
            for (User user: defaultSyncToUsers) {
                if (user.isMedFriendRelation() && user.isActive()) {
                    syncAccountsList += user.getServerId() + ",";
                }
            }

            if (syncAccountsList.length() > 0) {
                syncAccountsList = syncAccountsList.substring(0, syncAccountsList.length() - 1);
            }
        }

        scheduleGroup.setSyncAccounts(syncAccountsList);

        return scheduleGroup;
    }


}
