/*
 * Shows one medication schedule group in detail and lets the user add a dose, refill, suspend or
 * resume, edit or delete it. The group arrives serialized in the launching intent under
 * EXTRA_GROUP. It picks the theme and status bar colors, and is then reloaded from DatabaseManager
 * by populateUi, which rebuilds every section of the screen from the fresh copy. Dialogs, child
 * activities and bus events report back through the listener interfaces, onActivityResult and
 * handler methods, and most of these paths end in another populateUi call. The activity registers
 * on BusProvider between onStart and onStop, and the progress shown for suspend, resume or delete
 * stays up until the matching event arrives.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.fragments.ConfirmDeleteMedDetailsDialog;
import com.zallavia.android.base.client.fragments.RefillDialogFragment;
import com.zallavia.android.base.client.fragments.RefillDialogFragment.StockChangedListener;
import com.zallavia.android.base.client.fragments.SuspendDialogFragment;
import com.zallavia.android.base.client.fragments.SuspendDialogFragment.SuspendResumeListener;
import com.zallavia.android.base.client.fragments.TakeUnscheduledDialog;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GroupSavedEvent;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.eventbus.SuspendResumeGroupEvent;
import com.zallavia.android.base.eventbus.UpdateGroupStockEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.AnimationHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.GoodRxHelper;
import com.zallavia.android.base.helpers.GoodRxTask.GetCouponLine;
import com.zallavia.android.base.helpers.GoodRxTask.GoodRxListener;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.base.helpers.HumiraData.DayInfo;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.helpers.schedule.HumiraSchedule;
import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.base.managerobjects.FloatingTipsManager;
import com.zallavia.android.base.managerobjects.FloatingTipsManager.onTipPrefsReqListener;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MedDetailsActivity extends DefaultFragmentActivityActionBar implements ConfirmDeleteMedDetailsDialog.DeleteMedDetailsListener, StockChangedListener,
        SuspendResumeListener, TakeUnscheduledDialog.TakeDialogListener, GoodRxListener, onTipPrefsReqListener {
    /**
     * Request code for AddDoseActivity. onActivityResult treats only this code as a possible
     * unscheduled dose to record; every other code just refreshes.
     */
    public static final int REQUEST_RESULT_MED_DETAILS = 0;

    public static final String EXTRA_GROUP = "group";
    public static final String tag = "med.details";
    /**
     * Matches the literal request code 1 that onEditClick uses for HumiraEditMed, so that result
     * falls into the plain refresh branch of onActivityResult.
     */
    public static final int LAUNCH_EDIT = 1;
    /**
     * Replaced by a freshly loaded copy on every populateUi call, so other methods must read it
     * after the latest refresh rather than caching parts of it.
     */
    private ScheduleGroup group;
    Button suspendBtn;
    private Button resumeBtn;
    private Button refillBtn;
    private Button addDoseBtn;
	FloatingTipsManager floatingTipsManager;
    /**
     * Filled only by onGoodRxDataFetched. The coupon button does nothing while goodRxUrl is still
     * empty.
     */
    String goodRxPrice;
    String goodRxUrl;
    Button getCouponsBtn;
    TextView goodRxPriceText;
    View goodRxLayout;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNormeZo();
        disableBusProvider();
        // Assumes the launching intent always carries a ScheduleGroup under EXTRA_GROUP. Without
        // it this line throws before any view exists.
        group = (ScheduleGroup) getIntent().getExtras().getSerializable(EXTRA_GROUP);
        // The theme has to be applied before setContentView so the inflated layout picks up the
        // medicine's color theme.
        setTheme(group.getMedicine().getThemeByColor(this));
        setStatusBarColorCompat(group.getMedicine().getColorValueForStatusBar(this));
        setContentView(R.layout.med_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        getSupportActionBar().setTitle("");
        View shadow = findViewById(R.id.barShadow);
        // Below API 21 the bar shadow gets a fixed shadow color. From 21 on it takes the
        // medicine's header color instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setBackgroundColor(getResources().getColor(R.color.sgShadowColor));
        } else {
            shadow.setBackgroundColor(group.getMedicine().getColorValueForHeader(this));
        }
        // These buttons are looked up before populateUi runs, because the set* methods it calls
        // attach listeners to them and change their visibility and text color.
        suspendBtn = (Button) findViewById(R.id.med_details_btn_suspend);
        resumeBtn = (Button) findViewById(R.id.med_details_btn_resume);
        refillBtn = (Button) findViewById(R.id.med_details_btn_refill);
        addDoseBtn = (Button) findViewById(R.id.med_details_btn_take);
        // The coupon request starts before the views exist. This activity is passed in and
        // implements GoodRxListener, whose onGoodRxDataFetched fills the views that
        // setGoodRxCoupon looks up.
        if (GoodRxHelper.isCouponsEnabled(this)) {
            (new GoodRxHelper(this)).getRxCoupons(group);
        }
        floatingTipsManager = new FloatingTipsManager(this);
        populateUi();
    }

    /**
     * Rebuilds the whole screen. It is called from onCreate, after any child activity returns,
     * after a stock change and on UpdateGroupStockEvent. Each set* method must therefore set both
     * the visible and the hidden state of its views.
     */
    final void populateUi() {
        try {
			// reload the group and its data from the DB
			group = DatabaseManager.getInstance().getScheduleGroupById(group.getId());
            // getGroupData fills in the related data of the reloaded group. The sections below
            // read doctor, stock, hour lines and custom schedule from it.
            group = DatabaseManager.getInstance().getGroupData(group);
        } catch (SQLException e) {
            // A database failure here ends the screen with an unchecked exception instead of
            // showing stale data.
            throw new RuntimeException("Crash on loading group in MedDetails");
        }
        setLastTaken();
        setSuspendResumeBtn();
        setNameAndDosage();
        setScheduleType();
        // Groups for which isHumiraGroup() is true list dated entries from their custom schedule
        // instead of daily hour lines.
        if (group.isHumiraGroup()) {
        	setReminderHoursHumira();
        } else {
            setReminderHours();
        }
        setShapeColor();
        setRefillButton();
        setRefillDetails();
        setFoodInstructions();
        setDoctor();
        setMedFriends();
        setAddDoseBtn();
        setGoodRxCoupon();
    }

    private void setAddDoseBtn() {
        addDoseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	onAddDoseClick();
            }
        });
        // Add Dose is hidden when the default user may not edit the group. Refill, suspend and the
        // edit/delete menu items follow the same rule.
        if (!isGroupEditable()) {
            addDoseBtn.setVisibility(View.GONE);
        }
        setButtonThemeTextColor(addDoseBtn);
    }

	final void onAddDoseClick() {
		AnalyticsHelper.sendGA("App usage", "Add Dose", "From medication details");
		Intent intent = new Intent(this, AddDoseActivity.class);
		intent.putExtra(EXTRA_GROUP, group);
		// Uses REQUEST_RESULT_MED_DETAILS so onActivityResult records the returned dose before
		// refreshing.
		startActivityForResult(intent, REQUEST_RESULT_MED_DETAILS);
	}

	private void setRefillButton() {
        refillBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onRefillClick();
            }

        });
        if (!isGroupEditable()) {
            refillBtn.setVisibility(View.GONE);
        }
        setButtonThemeTextColor(refillBtn);

    }

    /**
     * Shows the refill reminder setting as text, chosen by the group's refill type. DAYS shows the
     * days left until the next stock reminder. PILLS shows the current pill count. NONE hides the
     * line.
     */
    private void setRefillDetails() {
        TextView txtView = (TextView) findViewById(R.id.med_details_txt_refill_details);
        if (!isGroupEditable()) {
            hideAllRefillViews();
        } else {
            StringBuffer text = new StringBuffer();
            try {
                txtView.setVisibility(View.VISIBLE);
                // In the NONE case the buffer stays empty and setText below clears the text. Any
                // exception is only logged, leaving the view in whatever state it had reached.
                switch (group.getRefillType()) {
                    case DAYS:
                        text.append(getString(R.string.x_days_before_stock_ends, StringHelper.getDaysLeft(group.getStock().getNextStockReminder(), this).intValue()));
                        break;
                    case PILLS:
                        text.append(String.format(getString(R.string.medinfo_refill_pills_left), StringHelper.roundFloatIfNeeded(group.getCurrentPills())));
                        break;
                    case NONE:
                        txtView.setVisibility(View.GONE);
                        break;
                }
                txtView.setText(text.toString());

            } catch (Exception e) {
                Mlog.e(tag, "setRefillDetails", e);
            }
        }
    }

    /**
     * Used for groups the default user cannot edit, so neither the refill header nor its detail
     * line appears.
     */
    private void hideAllRefillViews() {
        TextView txtView = (TextView) findViewById(R.id.med_details_txt_refill_details);
        txtView.setVisibility(View.GONE);

        findViewById(R.id.med_details_refill_header).setVisibility(View.GONE);
    }

    private void setMedFriends() {
        ViewGroup mfLayout = (ViewGroup) findViewById(R.id.med_details_medfriends_container);
        // A non-empty set gets one inflated line per user. An empty set hides both the header and
        // the container.
        Set<User> users = GeneralHelper.loadMedFriendsFromGroup(group, this);
        if (!users.isEmpty()) {
            // The container is cleared first because populateUi runs repeatedly. Without this,
            // every refresh would append a second copy of each line.
            mfLayout.removeAllViews();
            for (User user : users) {
                inflateUserLine(user, mfLayout);
            }
            findViewById(R.id.med_details_medfriends_header).setVisibility(View.VISIBLE);
            mfLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.med_details_medfriends_header).setVisibility(View.GONE);
            mfLayout.setVisibility(View.GONE);
        }
    }

    private void inflateUserLine(User user, ViewGroup mfLayout) {
        LayoutInflater li = LayoutInflater.from(this);
        // Inflated without a parent, so the root layout params from the XML are not applied.
        // addView then gives the line the container's default params.
        View item = li.inflate(R.layout.medfriend_line_generic, null);
        TextView name = (TextView) item.findViewById(R.id.mf_line_generic_name);
        ImageView avatar = (ImageView) item.findViewById(R.id.mf_line_generic_avatar);
        name.setText(user.getName());
        avatar.setImageDrawable(UIHelper.getAvatar(user, this));
        mfLayout.addView(item);
    }

    /**
     * Without a doctor, both the doctor header and the doctor line are hidden. With one, both are
     * shown with its avatar and name.
     */
    private void setDoctor() {
        Doctor doc = group.getDoctor();
        if (doc == null) {
            findViewById(R.id.med_details_doctor_header).setVisibility(View.GONE);
            findViewById(R.id.med_details_doctor_line).setVisibility(View.GONE);
        } else {
            ImageView img = (ImageView) findViewById(R.id.med_details_doctor_avatar);
            TextView name = (TextView) findViewById(R.id.med_details_doctor_name);
            img.setImageDrawable(UIHelper.getAvatarDrawable(doc.getImageName(), this));
            name.setText(doc.getName());
            findViewById(R.id.med_details_doctor_header).setVisibility(View.VISIBLE);
            findViewById(R.id.med_details_doctor_line).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one line per hour entry: the formatted time, a space, then the take_dose_quant text
     * in lowercase colored with the secondary text color. For two entries the result is "T1 Q1\nT2
     * Q2", and the span covers only each Q part.
     */
    private void setReminderHours() {
        TextView txtView = (TextView) findViewById(R.id.med_details_txt_schedule_hours);
        int quantityColor = getResources().getColor(R.color.sgColorSecondaryText);

        if (group.isScheduled()) {
            txtView.setVisibility(View.VISIBLE);
            SpannableStringBuilder scheduleLines = new SpannableStringBuilder();
            List<HoursLineHolder> scheduleArray = group.getHourLinesArray();
            SimpleDateFormat sdf = UIHelper.createTimeFormat(this, null);
            if (!scheduleArray.isEmpty()) {
                for (HoursLineHolder holder : scheduleArray) {
                    String hour = sdf.format(holder.time);
                    String quantity = StringHelper.roundFloatIfNeeded(holder.qunatity);
                    String quantityText = getResources().getString(R.string.take_dose_quant, quantity).toLowerCase(Locale.getDefault());
                    scheduleLines.append(hour).append(' ');
                    // start marks where the quantity text begins, so the color span skips the hour
                    // and the space.
                    int start = scheduleLines.length();
                    scheduleLines.append(quantityText);
                    scheduleLines.setSpan(new ForegroundColorSpan(quantityColor), start, scheduleLines.length(), 0);
                    scheduleLines.append("\n");
                }
                // Removes the newline left after the last entry. This is done only when the list
                // is non-empty, so length() - 1 never goes negative.
                scheduleLines.replace(scheduleLines.length() - 1, scheduleLines.length(), "");
            }
            txtView.setText(scheduleLines);
        } else {
            txtView.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Fills the same hours view as setReminderHours but leaves its visibility as the layout set
	 * it.
	 */
	private void setReminderHoursHumira() {
		TextView txtView = (TextView) findViewById(R.id.med_details_txt_schedule_hours);
		txtView.setText(generateHumiraScheduleSummary(group, this));
	}

	private void setScheduleType() {
		TextView txtView = (TextView) findViewById(R.id.med_details_txt_schedule_type);
		// Unscheduled groups hide the schedule type line. Scheduled ones show either the general
		// schedule summary or a fixed label for groups where isHumiraGroup() is true.
		if (group.isScheduled()) {
			txtView.setVisibility(View.VISIBLE);
			if (!group.isHumiraGroup()) {
				txtView.setText(StringHelper.getGroupScheduleSummary(group, this));
			} else {
				txtView.setText(R.string.label_humira_schedule);
			}
		} else {
			txtView.setVisibility(View.GONE);
		}
	}

    private void setFoodInstructions() {
        View foodHeader = findViewById(R.id.med_details_txt_food_instr_header);
        TextView foodText = (TextView) findViewById(R.id.med_details_txt_food_instr_value);
        String food = GeneralHelper.getInstructionsSummary(group, this);
        // An empty instruction summary hides both the header and the value. Otherwise the first
        // letter is capitalized before display.
        if (!TextUtils.isEmpty(food)) {
            String foodFinal = StringHelper.capitalizeFirstLetter(food);
            foodText.setText(foodFinal);
            foodHeader.setVisibility(View.VISIBLE);
            foodText.setVisibility(View.VISIBLE);
        } else {
            foodHeader.setVisibility(View.GONE);
            foodText.setVisibility(View.GONE);
        }
    }

    private void setShapeColor() {
        ImageView pillImage = (ImageView) findViewById(R.id.med_details_pill_image);
        pillImage.setImageBitmap(UIHelper.createPillBitmap(group.getMedicine().getShape(), group.getMedicine().getColor(),
                this));
    }

    /**
     * Looks up the latest item with status "taken" dated before now and shows its actual time
     * relative to the current time. When nothing is found the container is left as it is.
     */
    private void setLastTaken() {
        TextView textTaken = (TextView) findViewById(R.id.med_details_lasttkn_date);
        View container = findViewById(R.id.last_taken_container);

        Date now = new Date();
        ScheduleItem lastTaken = DatabaseManager.getInstance().getLastGroupItemBeforeDateByStatus(group, now, "taken");
        if (lastTaken != null) {
            container.setVisibility(View.VISIBLE);
            Calendar takenCal = Calendar.getInstance();
            takenCal.setTime(lastTaken.getActualDateTime());
            textTaken.setText(StringHelper.getExtendedDateFormat(this, takenCal, Calendar.getInstance()));
        }
    }

    private void setSuspendResumeBtn() {
        View hintSuspendTxt = findViewById(R.id.med_details_suspended_hint);
        // Visibility is decided in layers, and later checks override earlier ones. Suspension
        // state picks hint or button, then a non-editable group hides both, then a group where
        // isHumiraGroup() is true hides both.
        hintSuspendTxt.setVisibility(View.GONE);
        if (!group.isSuspended()) {
            hintSuspendTxt.setVisibility(View.GONE);
            suspendBtn.setVisibility(View.VISIBLE);
        } else {
            hintSuspendTxt.setVisibility(View.VISIBLE);
            suspendBtn.setVisibility(View.GONE);
        }

        if (!isGroupEditable()) {
            suspendBtn.setVisibility(View.GONE);
            hintSuspendTxt.setVisibility(View.GONE);
        }

        if (!group.isScheduled()) {
            findViewById(R.id.med_details_reminders_header).setVisibility(View.GONE);
        }

        if (group.isHumiraGroup()) {
			// Humira groups can't be suspended or resumed here
			hintSuspendTxt.setVisibility(View.GONE);
			suspendBtn.setVisibility(View.GONE);
		}

        // One listener serves the suspend button, the resume button and the suspended hint. All
        // three open the same SuspendDialogFragment, which gets the current group.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
				onSuspendResumeButtonClick();
            }
        };
        suspendBtn.setOnClickListener(listener);
        resumeBtn.setOnClickListener(listener);
        hintSuspendTxt.setOnClickListener(listener);
        setButtonThemeTextColor(suspendBtn);
        setButtonThemeTextColor(resumeBtn);
    }

    private void setNameAndDosage() {
        TextView nameTxt = (TextView) findViewById(R.id.med_details_med_name);
        TextView dosageTxt = (TextView) findViewById(R.id.med_details_med_dosage);
        nameTxt.setText(group.getMedicine().getName());
        String dosage = group.getDosageText(this);
        // INVISIBLE rather than GONE keeps the dosage line's space, so the layout around the name
        // does not shift when there is no dosage.
        if (!TextUtils.isEmpty(dosage)) {
            dosageTxt.setText(dosage);
            dosageTxt.setVisibility(View.VISIBLE);
        } else {
            dosageTxt.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so the bus handlers below run
        // only while the activity is started.
        BusProvider.getInstance().register(this);
        Handler handler = new Handler();
        // The edit tip is shown half a second later, anchored on the view with id edit that comes
        // from the options menu.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatingTipsManager.show(MedDetailsActivity.this, findViewById(R.id.edit), getString(R.string.floating_tip_edit_medicine), FloatingTips.POS.BELOW, false, 0, 0, (ViewGroup) findViewById(android.R.id.content), true, FloatingTipsIds.EDIT_MEDICINE);
            }
        }, 500L);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);

    }
    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add-dose request carries a result to record. Its extras give the quantity, the
        // time as a Calendar and the handled group, which are passed on as an unscheduled take
        // from "med info". Both branches then reload the screen.
        if (requestCode == REQUEST_RESULT_MED_DETAILS) {
        	if (resultCode == RESULT_OK) {
        		float quantity = data.getFloatExtra("quantity", 0);
        		Calendar cal = (Calendar) data.getSerializableExtra("calendar");
        		// This local variable shadows the field. The recorded dose uses the group returned
        		// by the child activity, and populateUi then reloads the field's group by id.
        		ScheduleGroup group = (ScheduleGroup) data.getSerializableExtra("handledScheduledGroup");
        		MedListActivity.defaultUnscheduledItemTakeAction(cal, quantity, group, this, null, "med info");
        	}
        	populateUi();
        } else {
        	populateUi();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.medinfo_menu, menu);
        MenuItem delete = menu.findItem(R.id.delete);
        MenuItem edit = menu.findItem(R.id.edit);
        // The items are inflated first and then hidden for groups the default user cannot edit.
        if (!isGroupEditable()) {
            delete.setVisible(false);
            edit.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.delete:
                onDeleteClick();
                break;
            case R.id.edit:
                onEditClick();
                break;
        }
        return true;
    }

    /**
     * Only shows the confirmation dialog. The deletion itself starts in onDeleteCondifmed.
     */
    private void onDeleteClick() {
        new AloomaWrapper().trackEvent("delete medicine");
        ConfirmDeleteMedDetailsDialog dialog = new ConfirmDeleteMedDetailsDialog();
        dialog.show(getFragmentManager(), ConfirmDeleteMedDetailsDialog.class.getSimpleName());
    }

    /**
     * Dismisses the edit tip first so it does not stay anchored on the screen being left.
     */
    public void onEditClick() {
		if (floatingTipsManager != null) {
			floatingTipsManager.dismiss(FloatingTipsIds.EDIT_MEDICINE.getId());
		}
		// Groups where isHumiraGroup() is true open HumiraEditMed for a result with request code
		// 1, and this screen refreshes when it returns. Other groups open WizardActivity in edit
		// mode and this activity finishes, so no result comes back here.
		if (group.isHumiraGroup()) {
			Intent intent = new Intent(this, HumiraEditMed.class);
			intent.putExtra(EXTRA_GROUP, group);
			startActivityForResult(intent, 1);
		} else {
			Intent gotoEdit = new Intent(this, WizardActivity.class);
			gotoEdit.putExtra("calling", "medInfo");
			gotoEdit.setAction("edit group");

			gotoEdit.putExtra("group", group);
			gotoEdit.putExtra("med_details", true);
			startActivity(gotoEdit);
			finish();
		}

    }

    private boolean isGroupEditable() {
        return group.isEditableByDefaultUser();
    }

    public void onRefillClick() {
        RefillDialogFragment fragment = RefillDialogFragment.newInstance(group);
        fragment.show(getFragmentManager(), RefillDialogFragment.class.getSimpleName());
    }

    /**
     * The same dialog handles both directions. Its callbacks onSuspendGroupClicked and
     * onResumeGroupClicked only show progress until the bus event arrives.
     */
    public void onSuspendResumeButtonClick() {
        SuspendDialogFragment fragment = SuspendDialogFragment.newInstance(group);
        fragment.show(getFragmentManager(), SuspendDialogFragment.class.getSimpleName());
    }

    public void onRefillClick(View target) {
        RefillDialogFragment fragment = RefillDialogFragment.newInstance(group);
        fragment.show(getFragmentManager(), RefillDialogFragment.class.getSimpleName());
    }

    @Override
    public void onSuspendGroupClicked() {
        showProgress();
    }

    @Override
    public void onResumeGroupClicked() {
        showProgress();
    }

    /**
     * Hides the progress shown by the dialog callbacks. Operation type 1 fades the suspend button
     * out and expands the suspended hint. Type 2 collapses the hint and fades the button back in.
     * Any other value only hides progress.
     */
    @Subscribe
    public void onSuspendResumeGroupEvent(SuspendResumeGroupEvent event) {
        hideProgress();
        switch (event.operationType) {
            case 1:
                playShowResumeHintAnim();
                break;
            case 2:
                playHideResumeHintAnim();
                break;
        }
    }

    /**
     * Runs in order: the hint collapses, then the suspend button becomes visible at alpha 0 and
     * fades to 1. The visibility change sits in onAnimationStart so the button does not appear at
     * full opacity before the fade begins.
     */
    private void playHideResumeHintAnim() {
        final AnimatorSet set = new AnimatorSet();
        ValueAnimator anim1 = AnimationHelper.getCollapseViewAnimation(findViewById(R.id.med_details_suspended_hint),
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideProgress();
                    }
                });
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(suspendBtn, "alpha", 0.0f, 1.0f);
        anim2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                suspendBtn.setVisibility(View.VISIBLE);
                suspendBtn.setAlpha(0.0f);
            }
        });
        set.play(anim1);
        set.play(anim2).after(anim1);
        set.start();
    }

    /**
     * Runs in order: the suspend button fades from 1 to 0 and is then set GONE, and after that the
     * suspended hint expands. Progress is hidden again when the expansion ends.
     */
    private void playShowResumeHintAnim() {
        final AnimatorSet set = new AnimatorSet();
        ValueAnimator anim2 = AnimationHelper.getExpandViewAnimation(findViewById(R.id.med_details_suspended_hint),
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideProgress();
                    }
                });
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(suspendBtn, "alpha", 1.0f, 0.0f);
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                suspendBtn.setVisibility(View.GONE);
            }
        });
        set.play(anim1);
        set.play(anim2).after(anim1);
        set.start();
    }

    @Override
    public void onStockChanged() {
        populateUi();
        showSnackBar(R.string.rx_dialog_reminder_updated);
    }

    @Override
    public void onDeleteCondifmed(boolean saveHistory) {
        Mlog.i(tag, "deleting group");
        showProgress();
        if (group.isScheduled()) {
            AnalyticsHelper.sendGA("App usage", "Delete Medicine", "scheduled");
        } else {
            AnalyticsHelper.sendGA("App usage", "Delete Medicine", "on demand");
        }
        new LiftOffWrapper(this).recordEvent("medaction-delete");
        new FacebookWrapper(this).logEvent("medaction-delete");
        UninstallIoWrapper ioWrapper = new UninstallIoWrapper(this);
        ioWrapper.addProperty("action type", "delete");
        ioWrapper.addProperty("user days in app", String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(this)));
        ioWrapper.trackEvent("pill action");
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("delete_group");
        intent.putExtra("handledScheduledGroup", group);
        intent.putExtra("saveHistory", saveHistory);
        startService(intent);
    }

    @Subscribe
    public void onMedicineDeletedEvent(GroupSavedEvent event) {
        Mlog.d(tag, "onMedicineDeletedEvent called");
        BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.CALCULATED));
        hideProgress();
        finish();
    }

    @Subscribe
    public void onUpdateGroupStockEvent(UpdateGroupStockEvent event) {
        populateUi();
    }

	@Override
	public void onUnscheduledItemTakeClick(Calendar pillTime, float dosageFromBox, ScheduleGroup scheduleGroup) {
		MedListActivity.defaultUnscheduledItemTakeAction(pillTime, dosageFromBox, scheduleGroup, this, null, "med info");

	}
	
    private void setButtonThemeTextColor(Button button) {
        button.setTextColor(group.getMedicine().getColorValueForHeader(this));
    }

	/**
	 * Humira schedule summary
	 */

	public static String generateHumiraScheduleSummary(ScheduleGroup group, Context ctx) {
		HumiraData data = ((HumiraSchedule)group.getCustomSchedule()).getData();
		StringBuilder buff = new StringBuilder();
		// Uses the default locale for the month abbreviation, while the time part uses the app's
		// time format from UIHelper.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
		SimpleDateFormat timeFormat = UIHelper.createTimeFormat(ctx, null);
		if (!data.selectedDays.isEmpty()) {
			for (DayInfo day : data.selectedDays) {
				buff.append(sdf.format(day.dateTime.getTime()));
				buff.append(": ");
				String humiraQuantityLine = ctx.getString(R.string.humira_day_info_take,
						StringHelper.roundFloatIfNeeded(day.quantity),
						timeFormat.format(day.dateTime.getTime()));
				buff.append(humiraQuantityLine);
				buff.append('\n');
			}
		}
		if (data.continueTreatInfo != null) {
			buff.append('\n');
			String continueTreatLine = ctx.getString(R.string.humira_day_info_continue_every,
					String.valueOf(data.continueTreatInfo.everyXdays));
			buff.append(continueTreatLine);
		}
		String conditionId = group.getConditionId();
		if (!TextUtils.isEmpty(conditionId)) {
			buff.append("\n\n");
			String conditionSummaryLine = ctx.getString(R.string.humira_summary_condition,
					HumiraData.getConditionNameById(conditionId, ctx));
			buff.append(conditionSummaryLine);
		}
		return buff.toString();
	}

    @Override
    public int getTipCounterListener(int tipId) {
        return Config.loadTipsCounterMedDetailsActivity(this);
    }

    @Override
    public void saveTipCounterListener(int tipId) {
        Config.saveTipsCounterMedDetailsActivity(this);
    }

    @Override
    public void onGoodRxDataFetched(GetCouponLine getCouponLine) {
        goodRxPrice = getCouponLine.price;
        goodRxUrl = getCouponLine.url;
        if (!TextUtils.isEmpty(goodRxPrice) && !TextUtils.isEmpty(goodRxUrl)) {
            goodRxPriceText.setText(getString(R.string.med_details_good_rx_starting_from, goodRxPrice));
            goodRxLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when coupons are disabled, leaving the coupon fields null. When enabled, it
     * finds the views and shows the fetched price if coupon data has already arrived. Otherwise it
     * sets the no-coupon text and hides the row until onGoodRxDataFetched shows it.
     */
    private void setGoodRxCoupon() {
        if (GoodRxHelper.isCouponsEnabled(this)) {
            goodRxLayout = findViewById(R.id.med_details_goodrx_layout);
            getCouponsBtn = (Button) findViewById(R.id.med_details_btn_get_coupons);
            setButtonThemeTextColor(getCouponsBtn);
            goodRxPriceText = (TextView) goodRxLayout.findViewById(R.id.med_details_good_rx_price);
            getCouponsBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link opens only once a URL has arrived. It goes through fixHttpGoodRxUrl
                    // before the URL intent is sent.
                    if (!TextUtils.isEmpty(goodRxUrl)) {
                        AnalyticsHelper.sendGA("App usage", "Click", "GoodRxnGetCoupon");
                        GeneralHelper.openUrlIntent(GeneralHelper.fixHttpGoodRxUrl(goodRxUrl), MedDetailsActivity.this);
                    }
                }
            });
            if (!TextUtils.isEmpty(goodRxPrice) && !TextUtils.isEmpty(goodRxUrl)) {
                goodRxPriceText.setText(getString(R.string.med_details_good_rx_starting_from, goodRxPrice));
                goodRxLayout.setVisibility(View.VISIBLE);
            } else {
                goodRxPriceText.setText(getString(R.string.good_rx_no_coupon));
                goodRxLayout.setVisibility(View.GONE);
            }
        }
    }

}
