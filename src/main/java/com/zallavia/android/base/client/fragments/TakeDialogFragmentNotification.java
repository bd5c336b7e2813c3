/*
 * Shows one scheduled dose as a card or dialog and turns the user's take, snooze, skip, note and
 * delete actions into AlarmService intents carrying the dose id. onCreate loads the ScheduleItem
 * by id, setupViews fills the views from it, and each action starts the service and then reports
 * to the host activity through OnPillNotificationAction, which onAttach binds. A fast horizontal
 * fling takes or snoozes the dose, and a double tap opens a TakeDialogFragment. A dose that is not
 * within two hours of now on the same day gets a confirm panel first. The panel's pickers rewrite
 * the item's time, and that time is sent when the dose is taken. Whether the panel is open is kept
 * in saved instance state.
 */
package com.zallavia.android.base.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.apptimize.Apptimize;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.activities.DefaultActivitySideDrawer;
import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.client.adapters.SimpleSpinnerTextAdapterTwoViews;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TakeDialogFragmentNotification extends DialogFragment {

    /**
     * Keys for the fragment arguments set by newInstance; TAKE_EXACT_TIME is the saved-state key
     * for isSetExactTimeOpen.
     */
    private static final String ARG_ITEM = "item";
    private static final String ARG_IS_NOTIFICATION = "is_notification";
    private static final String ARG_SHOW_USER = "show_user";
    private static final String TAKE_EXACT_TIME = "take_exact_time";
    /**
     * Loaded from the database in onCreate and edited in place by the confirm panel; it stays null
     * if the query throws.
     */
    ScheduleItem item;
    /**
     * Set once the confirm panel opens, so takeThePill keeps the panel's edited time instead of
     * stamping the current time.
     */
    private boolean isTimePickerUsed;

    private Button snoozeBtn;
	private Button skipBtn;
    /**
     * Its click listener is swapped by showConfirmTakeLayout to ask for confirmation, and set back
     * to onTakeBtnClicked whenever setupViews runs.
     */
    private Button takeBtn;
    private ImageView editBtn;
    private boolean isNotificationDialog;
    private boolean showUserLayout;

    public static final String tag = "takedialog";
    
    /**
     * Set by onCreateDialog; when false, onCreateView treats the view as a card embedded in a
     * layout.
     */
    private boolean isDialogMode = false;
    private GestureDetector gestureDetector;

    boolean isTakeTimeAllowed = true;
    
    /**
     * Only the dose id goes into the arguments, so after recreation onCreate reloads a fresh item
     * from the database rather than keeping a stale copy.
     */
    public static TakeDialogFragmentNotification newInstance(int itemId, boolean isNotificationDialog, boolean showUserLayout) {
    	TakeDialogFragmentNotification fragment = new TakeDialogFragmentNotification();
		Bundle args = new Bundle();
		args.putInt(ARG_ITEM, itemId);
        args.putBoolean(ARG_IS_NOTIFICATION, isNotificationDialog);
        args.putBoolean(ARG_SHOW_USER, showUserLayout);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * The inflated view; every view lookup goes through it, and the confirm panel and the hint are
     * added into it.
     */
    ViewGroup root;
	/**
	 * Set in onAttach and cleared in onDetach. The click helpers check it for null, but
	 * onSnoozeBtnClicked and the delete result use it directly and need the fragment to be
	 * attached.
	 */
	OnPillNotificationAction mListener;

	/** What the host activity is told about this card's actions. */
	public interface OnPillNotificationAction {
		/**
		 * Called by clickTake, both after a take and after undoing one.
		 */
		void onPillTaken(TakeDialogFragmentNotification frag);

		void onPillSnoozed(TakeDialogFragmentNotification frag);

		void onPillSkipped(TakeDialogFragmentNotification frag);

		/**
		 * Minutes sent to the service as alarm_snooze_min when snoozing.
		 */
		int getSnoozeTimeMin();

		/**
		 * Called after the delete intent has been started.
		 */
		void onPillDeleted(TakeDialogFragmentNotification frag);
	}
	/**
	 * Onboarding tooltip that onResume creates at most once.
	 */
	TextView hint;
	/**
	 * True while the confirm panel is shown; it is saved, restored in onCreate and used by
	 * setupViews to reopen the panel after recreation.
	 */
	private boolean isSetExactTimeOpen = false;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the open panel across rotation; setupViews reopens it from this flag.
        outState.putBoolean(TAKE_EXACT_TIME, isSetExactTimeOpen);
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved flag is read before the item is loaded, and setupViews later needs both.
		super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            isSetExactTimeOpen = savedInstanceState.getBoolean(TAKE_EXACT_TIME, false);
        }

		if (getArguments() != null) {
			int itemId = getArguments().getInt(ARG_ITEM);
			try {
				// On SQLException only the stack trace is printed, and the methods that read item
				// afterwards get no item.
				item = DatabaseManager.getInstance().getScheduleDataById(itemId);
			} catch (SQLException e) {
				e.printStackTrace();
			}

            isNotificationDialog = getArguments().getBoolean(ARG_IS_NOTIFICATION);
            showUserLayout = getArguments().getBoolean(ARG_SHOW_USER);
		}

		
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Mlog.d(tag, "create view");
		// Inflating with the container but without attaching still gives root the container's
		// layout params, which the next block edits.
		root =  (ViewGroup) inflater.inflate(R.layout.take_dialog_ntf, container, false);
		
		// For an embedded card, the layout params are cast to LinearLayout params, so the
		// container must be a LinearLayout. The 30 is a raw pixel bottom margin.
		if (!isDialogMode) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) root.getLayoutParams();
			lp.bottomMargin = 30;
			root.setLayoutParams(lp);
			
		}

        // A card shown outside a notification uses the background drawable without a shadow.
        if (!isNotificationDialog) {
            RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.new_take_dialog_layout);
            layout.setBackgroundResource(R.drawable.form_background_no_shadow);
        }
		
		setupViews();

        // Swipe handling for the card. The start position is recorded on the first touch only, so
        // every later snap-back returns the card to where it first sat.
        GestureDetector.SimpleOnGestureListener gsl = new GestureDetector.SimpleOnGestureListener() {


            private float initPosX;
            private float initPosY;
            private boolean isFirstActionDown = true;
            private float prevDistance = 0;
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, without which the detector would not deliver
                // the later scroll and fling events.
                Mlog.d(tag, "onDown: " + e.toString());
                if (isFirstActionDown) {
                    initPosX = getView().getX();
                    initPosY = getView().getY();
                    isFirstActionDown = false;
                }
                Mlog.d(tag, "initPosX=" + initPosX + " initPosY=" + initPosY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Puts the card back at its start position and opens the full take dialog for the
                // same dose, with both flags false.
                Mlog.d(tag, "onDoubleTapEvent: " + e.toString());
                getView().setX(initPosX);
                getView().setY(initPosY);
                TakeDialogFragment.newInstance(item.getId(), false, false).show(getFragmentManager(), "take_fragment");
                return true;
            }


            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Mlog.d(tag, "onScroll: " + e1.getX()  + ", " + e2.getX());
                Mlog.d(tag, "onScroll Distance: X:" + distanceX + ", Y:" + distanceY);
                // distanceX is the scroll since the previous event, taken as start minus current
                // position. Negating it makes a finger moving right give a positive step that
                // moves the card right.
                int distanceInt = (int)-distanceX;
                // A step is applied only if it is more than 1 px and has not dropped by 10 or more
                // from the previous step. For example, a previous step of 5 followed by -8 gives
                // 13 and is ignored. prevDistance is updated either way.
                if (prevDistance - distanceInt < 10 &&
                        Math.abs(distanceInt) > 1) {
                    int newX = (int) (getView().getX() + distanceInt);

                    getView().setX(newX);
                }
                prevDistance = distanceInt;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Mlog.d(tag, "onFling: " + e1.toString()+e2.toString());
                Mlog.d(tag, "onFling Velocity: " + velocityX + ", " + velocityY);
                // Only a horizontal speed above 3000 px/s counts; a slower fling snaps the card
                // back to its start position.
                if (Math.abs(velocityX) > 3000) {
                    if (e1.getX() < e2.getX()) {
                        Mlog.d(tag, "onFling RTL");
                        // clickTake reports onPillTaken when the pill is taken. If
                        // onTakeBtnClicked shows the confirm panel instead, nothing is reported.
                        onTakeBtnClicked();
                    } else if (e1.getX() > e2.getX()) { // LTR
                        Mlog.d(tag, "onFling LTR");
                        // Finger moved left: snooze for the host's snooze time.
                        onSnoozeBtnClicked(getActivity());
                    }
                } else {
                    getView().setX(initPosX);
                }
                return true;
            }
        };
        // A local detector for this view only; the touch listener passes every event to it, and
        // its result decides whether the touch is consumed.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), gsl);

        root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Mlog.d(tag, "Down");
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            Mlog.d(tag, "Up");
                        }
                        return gestureDetector.onTouchEvent(event);
                    }
                }
        );
		return root;
	}

    private boolean isConfirmTakeNeeded() {
        // True when the dose's actual time falls on a different calendar day than now.
        return !GeneralHelper.isSameDay(Calendar.getInstance().getTime(), item.getActualDateTime());
    }

    private boolean isScheduledCloseToNow() {
        // Open window of two hours either side of now: at 10:00, a dose at 08:00 or 12:00 exactly
        // is outside and one at 11:59 is inside.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.HOUR_OF_DAY, -2);
        Calendar after = Calendar.getInstance();
        after.add(Calendar.HOUR_OF_DAY, 2);
        Date scheduled = item.getActualDateTime();
        return scheduled.after(before.getTime()) && scheduled.before(after.getTime());
    }

    private boolean isScheduledForSameDay() {
        return GeneralHelper.isSameDay(Calendar.getInstance().getTime(), item.getActualDateTime());
    }


	/**
	 * Fills the card from item. onActivityResult runs it again after a note edit, so it must
	 * tolerate running on an already filled view.
	 */
	private void setupViews() {
		View pillView;
		TextView pillName;
        TextView dosageView;
        // We need to make db call for local object
        try {
            DatabaseManager.getInstance().getGroupData(item.getGroup());
        } catch (SQLException e) {
            Mlog.e(tag, "setupViews()", e);
        }

        // Set pill image
        pillView = root.findViewById(R.id.take_dialog_pill);

        // The pill icon is drawn from the medicine's shape and color, with its bounds set to a
        // square 24 dp wide.
        Bitmap bitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(), item.getGroup().getMedicine().getColor(), getActivity());
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        int width = UIHelper.getDP(getActivity(), 24);
        bitmapDrawable.setBounds(new Rect(0, 0, width, width));
        pillView.setBackgroundDrawable(bitmapDrawable);

        // Set color
        View colorView = ((RelativeLayout) root.findViewById(R.id.take_dialog_title_wrap));
        // The header strip takes the medicine's header color.
        colorView.setBackgroundColor(item.getGroup().getMedicine().getColorValueForHeader(getActivity()));

        // Set text
		pillName = ((TextView) root.findViewById(R.id.take_dialog_pillname));
		pillName.setText(createMedicineName(item, getActivity()));

        // Set dosage
        dosageView = ((TextView) root.findViewById(R.id.take_dialog_pill_dosage));
        dosageView.setText(createMedicineDosage(item, getActivity(), dosageView));

        // Set note: the dose's note, or the offer to add one; a tap opens the note editor
        TextView note = (TextView) root.findViewById(R.id.take_dialog_note);
        // A literal "null" string is treated like an empty note, so the add-note prompt shows
        // instead.
        if (!TextUtils.isEmpty(item.getNotes()) && !"null".equals(item.getNotes())) {
            // The note goes through Html.fromHtml, so the string resource can style it.
            note.setText(Html.fromHtml(String.format(getString(R.string.takedialog_note), item.getNotes())));
        } else {
            note.setText(R.string.takedialog_addnote);
        }
        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddNoteBtnClick();
            }
        });

        takeBtn = (Button) root.findViewById(R.id.take_dialog_btn_take);
        takeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakeBtnClicked();
            }
        });

        // The panel is reopened only when no panel view is present yet, so a second run of
        // setupViews while the panel is shown does not add another copy.
        if (isSetExactTimeOpen && root.findViewById(R.id.ntf_hours_root) == null) {
            showConfirmTakeLayout();
        }
	}

    /**
     * Static so other screens can reuse it. For NuvaRing items, item type 2 uses the insert title
     * and type 3 the remove title; any other type keeps the plain medicine name.
     */
    public static String createMedicineName(ScheduleItem item, Context context) {
        String medName = item.getGroup().getMedicine().getName();

        if (item.isNuvaRingItem()) {
            switch (item.getItemType()) {
                case 2:
                    medName = context.getString(R.string.title_nuvaring_insert, item.getGroup().getMedicine().getName());
                    break;
                case 3:
                    medName = context.getString(R.string.title_nuvaring_remove, item.getGroup().getMedicine().getName());
                    break;
            }
        }
        return medName;
    }

    /**
     * The item's own dose wins over the group dose. With an item dose of 0 and a group dose of
     * 2.5, the text is the group dose as formatted by roundFloatIfNeeded plus the group's
     * dose-type word. With neither above zero, the view is hidden and the text is empty.
     */
    public static String createMedicineDosage(ScheduleItem item, Context context, TextView dosageView) {
        String pillDosage;
        if (item.getDoseValue() > 0) {
            pillDosage = StringHelper.roundFloatIfNeeded(item.getDoseValue()) + " " + StringHelper.getDoseString(item.getDoseType(), context);
            dosageView.setVisibility(View.VISIBLE);
        } else if (item.getGroup().getDose() > 0) {
            pillDosage = StringHelper.roundFloatIfNeeded(item.getGroup().getDose()) + " " + StringHelper.getDoseString(item.getGroup().getType(), context);
            dosageView.setVisibility(View.VISIBLE);
        } else {
            pillDosage = "";
            dosageView.setVisibility(View.GONE);
        }
        return pillDosage;
    }


    @Override
	public void onResume() {
		super.onResume();

        // The hint is only for doses whose user is not a not-mine internal relation and is either
        // an internal relation or the default user.
        boolean showHint = item.getGroup().getUser().isInternalNotmineRelation() ? false :
                item.getGroup().getUser().isInternalRelation() || item.getGroup().getUser().isDefaultUser();
		if (showHint) {
			MyApplication app = (MyApplication) getActivity().getApplication();
			// Shown once per install through the saved preference, and once per session through
			// the app flag. Both are set before showing, so a quick resume does not show it twice.
			if (!Config.loadTakeDialogInstrPref(getActivity()) && !app.getSessionDisabledShowTakeDialogHint()) {
				// Show hint if it didn't happened yet
                app.setSessionDisableShowTakeDialogHint(true);
				Config.saveTakeDialogInstrPref(true, getActivity());

				hint = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.hint, null);
				if (!UIHelper.isRTL()) {
					// The arrow side follows the layout direction, matching the right or left
					// alignment chosen below.
					hint.setBackgroundResource(R.drawable.tooltip_arrow_down_right);
				} else {
					hint.setBackgroundResource(R.drawable.tooltip_arrow_down_left);
				}
				hint.setText(R.string.take_dialog_hint);
				hint.setTextColor(getResources().getColor(R.color.white));
				// Kept invisible until the fade starts, so it does not flash during the start
				// delay.
				hint.setVisibility(View.INVISIBLE);

				// 170 dp converted to pixels; at density 2.0 this gives 340 px.
				int hintWidth = (int) (170 * getResources().getDisplayMetrics().density);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(hintWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

				lp.addRule(RelativeLayout.ABOVE, R.id.take_dialog_buttons);
				if (!UIHelper.isRTL()) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				root.addView(hint, lp);
				hint.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping hides the hint for the rest of this view's life.
						hint.setVisibility(View.INVISIBLE);
					}
				});

				// Fades in over 800 ms after a one-second delay; only the start callback is used,
				// to make the view visible.
				ObjectAnimator anim = ObjectAnimator.ofFloat(hint, "alpha", 0f, 1f);
				anim.setDuration(800l);
				anim.setStartDelay(1000);
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						hint.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				anim.start();
			}
		}
	}

	/**
	 * Opens a time dialog seeded with the dose's current hour and minute. The chosen time is
	 * applied to today's date and only changes the item in memory; nothing is saved or sent here.
	 */
	protected void onRescheduleBtnClicked() {
		// Interactive TimePickerDialog allows selecting the exact time to 
		// reschedule the item. The TimePickerDialog class provides the 
		// dialog for this type of interactivity.
		TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {

				Calendar c = Calendar.getInstance();
				// Calendar.getInstance starts from now, so the date is today and seconds come from
				// the current moment, whatever day the dose was on.
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);

				item.setActualDateTime(c.getTime());
			}

		};
		
        // Date set
		Calendar cal = Calendar.getInstance();
		cal.setTime(item.getActualDateTime());
		
        // Show dialog
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), 
															  onTimeSetListener, 
															  cal.get(Calendar.HOUR_OF_DAY), 
															  cal.get(Calendar.MINUTE), 
															  !Config.loadAMPMPref(getActivity()));
		timePickerDialog.setTitle(getString(R.string.title_timedialog));
		timePickerDialog.show();
		
	}

	/**
	 * The context is a parameter so the fling handler can pass the activity. The service gets the
	 * dose id and the host's snooze minutes, and the host is told afterwards.
	 */
	protected void onSnoozeBtnClicked(Context mContext) {

        int mAlarmSnoozeTimeMin = mListener.getSnoozeTimeMin();
		Intent intentSnooze = new Intent(mContext, AlarmService.class);
		intentSnooze.putExtra("handledAlarmId", item.getId());
		intentSnooze.putExtra("alarm_snooze_min", mAlarmSnoozeTimeMin);
		intentSnooze.setAction("snooze");
		mContext.startService(intentSnooze);
		clickSnooze();
	}

	/**
	 * Works as a toggle: a dose not yet dismissed is dismissed, and a dismissed one is set back to
	 * pending. The host hears onPillSkipped in both cases.
	 */
	protected void onSkipBtnClicked() {
        if (!item.getStatus().equals("dismissed")) {
        	// Set as skipped on db
        	Intent intentSnooze = new Intent(getActivity(), AlarmService.class);
			intentSnooze.putExtra("handledAlarmId", item.getId());
			intentSnooze.setAction("dismiss");
			
			getActivity().startService(intentSnooze);
		} else {
			
        	// Set as pending on db
			Intent intentPending = new Intent(getActivity(), AlarmService.class);
			intentPending.putExtra("handledAlarmId", item.getId());
			intentPending.setAction("pending");
			getActivity().startService(intentPending);
		}

        clickSkip();
		
	}	
	
	/**
	 * An empty status does nothing. A pending dose on the same day and within two hours is taken
	 * at once. Any other untaken dose opens the confirm panel and reports nothing yet. A taken
	 * dose is set back to pending, and the host still gets onPillTaken. Example: a dose at 09:00
	 * tapped at 10:30 the same day is taken at once; a dose from 22:00 the day before tapped at
	 * 00:30 opens the panel.
	 */
	protected void onTakeBtnClicked() {
        if (TextUtils.isEmpty(item.getStatus())) {
            return;
        }
        if (!item.getStatus().equals("taken")) {
            // take now if scheduled for now, otherwise show confirm
            if (isScheduledForSameDay() && isScheduledCloseToNow()) {
                // takeThePill sends the take intent and clickTake then tells the host and records
                // analytics; the order keeps the service call ahead of the host's reaction.
                takeThePill();
                clickTake();
            } else {
                showConfirmTakeLayout();
            }
		} else {
            Mlog.d(tag, "undo take pill");
			// Set as pending on db
			Intent startIntent = new Intent(getActivity(), AlarmService.class);
			startIntent.putExtra("handledAlarmId", item.getId());
			startIntent.setAction("pending");
			getActivity().startService(startIntent);

            clickTake();
		}

	}
	
	/**
	 * Started from the activity, so the result goes to the activity under REQUEST_MED_INFO and not
	 * to this fragment, which is dismissed right away.
	 */
	private void onEditBtnClick() {
		// Start Edit MedDetails Activity
		Intent intent = new Intent(getActivity(), MedDetailsActivity.class);
		intent.putExtra("group", item.getGroup());
		getActivity().startActivityForResult(intent, DefaultActivitySideDrawer.REQUEST_MED_INFO);
		dismiss();
	}
	
	private void onDeleteBtnClick() {
		ConfirmDeleteFragment deleteFrag = new ConfirmDeleteFragment();
		// The confirm dialog reports back through onActivityResult on this fragment.
		deleteFrag.setTargetFragment(TakeDialogFragmentNotification.this, DELETE_DOSE);
		deleteFrag.show(getFragmentManager(), "delete");
	}
	

	private void onAddNoteBtnClick() {
		// The editor is seeded with the current note and reports back through onActivityResult.
		AddNoteFragmentDialog addNoteFrag = AddNoteFragmentDialog.newInstance(item.getNotes());
		addNoteFrag.setTargetFragment(TakeDialogFragmentNotification.this, ADD_NOTE);
		addNoteFrag.show(getFragmentManager(), "addnote");
	}
	
	
	
	/**
	 * Passed as request codes to the child dialogs. onActivityResult switches on resultCode, so
	 * those dialogs must return these same values as the result code.
	 */
	public static final int ADD_NOTE = 1;
	public static final int DELETE_DOSE = 2;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch(resultCode) {
            case ADD_NOTE:
            {
                // The edited note arrives in the "notes" extra. It is saved to the database, the
                // card is redrawn, and the whole item is then sent to the service with the
                // setMetaData action.
                String notes = data.getStringExtra("notes");
                item.setNotes(notes);
                DatabaseManager.getInstance().updateSchedule(item);
                setupViews(); // update the note title

                Mlog.d("onActivityResult", "item back from add note: " + item.getNotes());

                Intent startIntent = new Intent(getActivity(), AlarmService.class);
                startIntent.putExtra("item", item);
                startIntent.setAction("setMetaData");

                getActivity().startService(startIntent);
            }
            break;
            case DELETE_DOSE:
                // The service deletes the dose by id, and the host is told so it can remove the
                // card.
                Intent startIntent = new Intent(getActivity(), AlarmService.class);
                startIntent.putExtra("handledAlarmId", item.getId());
                startIntent.setAction("delete");
                getActivity().startService(startIntent);
                mListener.onPillDeleted(this);
                break;
        }
	}


	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnPillNotificationAction; otherwise attaching fails
			// with a ClassCastException that names the activity.
			mListener = (OnPillNotificationAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPillNotificationAction");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so callbacks arriving after detach do not reach the old activity.
		mListener = null;
	}

	public void clickTake() {

		// The host is told first, then the first-take analytics event is sent only while the saved
		// flag is unset, after which the flag is set.
		if (mListener != null)
			mListener.onPillTaken(this);

		// GA
		// -------------------------------------------------------------------------------
		if (!Config.isMedTakenOnce(getActivity())) {
			AnalyticsHelper.sendGA("App usage", "First medicine", "take");
            Apptimize.metricAchieved("First medicine - take");
		}
		Config.setMedTakenOnce(true, getActivity());

        // Alooma
        AloomaWrapper aloomaClient = new AloomaWrapper();
        aloomaClient.addSuperPropertyOnce("med taken once", "true");
        aloomaClient.registerSuperPropertiesOnce();
	}

	public void clickSnooze() {
		if (mListener != null)
			mListener.onPillSnoozed(this);
	}

	public void clickSkip() {
		if (mListener != null)
			mListener.onPillSkipped(this);
	}

	/**
	 * Swaps the normal card content for the exact-time panel. The current time is captured once
	 * here, so "Now" and the labels use the moment the panel opened. Setting isTimePickerUsed
	 * makes takeThePill send the panel's time.
	 */
	private void showConfirmTakeLayout() {
        isSetExactTimeOpen = true;
        final Calendar today = Calendar.getInstance();
        boolean scheduledCloseToNow = isScheduledCloseToNow();
        boolean scheduledForSameDay = isScheduledForSameDay();
        final boolean scheduledForFuture = !scheduledForSameDay && item.getActualDateTime().after(today.getTime());
        final Date notificationSchedule = item.getActualDateTime();
        isTimePickerUsed = true;
        final SimpleDateFormat hourFormat = UIHelper.createTimeFormat(getActivity(), null);

        final View hoursView = LayoutInflater.from(getActivity()).inflate(R.layout.take_dialog_set_hours, null);
        final ViewGroup contentLayout = (ViewGroup) root.findViewById(R.id.take_dialog_content);
        // While the panel is open, Take asks a yes/no question first. Yes takes the dose with the
        // edited time and tells the host; No slides the panel away.
        takeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmBuyTimeUsageMessage();
            }

            private void showConfirmBuyTimeUsageMessage() {
                ArrayList<String> optionsList = new ArrayList<>();
                optionsList.add(getActivity().getString(R.string.yes));
                optionsList.add(getActivity().getString(R.string.no));
                String title = getActivity().getString(R.string.ntf_buy_time_additional_info);

                ConfirmFragmentDialog confirmFragmentDialog = ConfirmFragmentDialog.newInstance(title, optionsList);
                confirmFragmentDialog.setConfirmListener(new ConfirmFragmentDialog.onDialogConfirmListener() {
                    @Override
                    public void onOkClicked() {
                        takeThePill();
                        clickTake();
                        AnalyticsHelper.sendGA(AnalyticsHelper.CAT_NTF, AnalyticsHelper.ACTION_CONFIRM_BUY_TIME_OK, "ok");
                    }

                    @Override
                    public void onCancelClicked() {
                        // Cancelling keeps any time already written into item by the panel, and
                        // isTimePickerUsed stays true.
                        restoreNormalLayout();
                        AnalyticsHelper.sendGA(AnalyticsHelper.CAT_NTF, AnalyticsHelper.ACTION_CONFIRM_BUY_TIME_DISMISS, "cancel");
                    }
                });
                confirmFragmentDialog.setTargetFragment(TakeDialogFragmentNotification.this, 1);
                confirmFragmentDialog.show(getFragmentManager(), "confirm dialog");
            }
        });

        // Clears any long-click handler on the button.
        takeBtn.setOnLongClickListener(null);
        final boolean isToday = GeneralHelper.isSameDay(today.getTime(), item.getActualDateTime());

        final TimePicker timePicker = (TimePicker) hoursView.findViewById(R.id.take_dialog_hours_timepicker);
        timePicker.setIs24HourView(!Config.loadAMPMPref(getActivity()));
        timePicker.setCurrentHour(item.getActualDateTime().getHours());
        timePicker.setCurrentMinute(item.getActualDateTime().getMinutes());
        // Each picker change rewrites item's time, keeping its date and replacing hour and minute
        // through createDate.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                item.setActualDateTime(GeneralHelper.createDate(item.getActualDateTime(), hourOfDay, minute));
            }
        });

        final Spinner daySpinner = (Spinner) hoursView.findViewById(R.id.take_dialog_hours_dayspinner);
        // The day spinner starts hidden; only the pick-time option can show it, and only for a
        // dose on an earlier day.
        daySpinner.setVisibility(View.GONE);

        List<String> optionsList = new ArrayList<>();
        optionsList.add(getActivity().getString(R.string.label_yestedray));
        optionsList.add(getActivity().getString(R.string.label_today));

        SpinnerAdapter dayAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.take_dialog_day_spinner,
                optionsList
        );
        daySpinner.setAdapter(dayAdapter);
        // Initial day: same day selects Today, an earlier time selects Yesterday, and a later day
        // selects Today with the picker moved to now.
        if (isToday) {
            daySpinner.setSelection(1);
        } else {
            // yesterday
            if (item.getActualDateTime().before(today.getTime())) {
                daySpinner.setSelection(0);
            } else if (item.getActualDateTime().after(today.getTime())) { // user selected future time, show set now
                daySpinner.setSelection(1);
                timePicker.setCurrentHour(today.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(today.get(Calendar.MINUTE));
            }
        }
        daySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Date actualDateTime = item.getActualDateTime();
                Date dateWithCorrectDay;
                // Position 0 means one day back and 1 means day offset 0; any other position maps
                // to +1, which the two-entry list here never produces.
                if (position == 0) {
                    dateWithCorrectDay = GeneralHelper.setDay(actualDateTime, -1);
                } else if (position == 1) {
                    dateWithCorrectDay = GeneralHelper.setDay(actualDateTime, 0);
                } else {
                    dateWithCorrectDay = GeneralHelper.setDay(actualDateTime, 1);
                }
                item.setActualDateTime(dateWithCorrectDay);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Add list change listener
        final TextView timeTitle = (TextView) hoursView.findViewById(R.id.take_dialog_hours_ontime_title);
        timeTitle.setVisibility(View.VISIBLE);
        Spinner timeSpinner = (Spinner) hoursView.findViewById(R.id.take_dialog_hours_ontime_spinner);

        // Parallel lists. spinnerValues maps a row to its meaning (0 on time, 1 now, 2 pick time),
        // so removing the first entry of both keeps the mapping right.
        List<String> spinnerOptions = new ArrayList<>();
        final List<Integer> spinnerValues = new ArrayList<>();

        String onTime = getString(R.string.button_ontime);
        spinnerOptions.add(onTime + " (" + hourFormat.format(item.getActualDateTime()) + ")");
        spinnerValues.add(0);

        String now = getString(R.string.button_now);

        spinnerOptions.add(now + " (" + hourFormat.format(today.getTime()) + ")");
        spinnerValues.add(1);

        spinnerOptions.add(getString(R.string.title_pickexacttime));
        spinnerValues.add(2);
        SpinnerAdapter spinnerAdapter = new SimpleSpinnerTextAdapterTwoViews(getActivity(), spinnerOptions);
        timeSpinner.setAdapter(spinnerAdapter);

        // For a dose later than now, "On time" is dropped, so row 0 becomes "Now".
        if (item.getActualDateTime().after(today.getTime())) {
            spinnerOptions.remove(0);
            spinnerValues.remove(0);
            timeSpinner.setSelection(0);
        }

        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int val = spinnerValues.get(position);
                switch (val) {
                    case 0: // ontime
                        timePicker.setEnabled(true);
                        daySpinner.setEnabled(true);
                        timeTitle.setVisibility(View.VISIBLE);
                        break;
                    case 1: // now
                        // Now locks both pickers, moves them to the panel's opening time and
                        // today, and sets item to that exact moment.
                        timePicker.setEnabled(false);
                        daySpinner.setEnabled(false);
                        timePicker.setCurrentHour(today.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(today.get(Calendar.MINUTE));
                        // "Now" sets the day to today. The picker changes also rewrite item
                        // through its listener.
                        daySpinner.setSelection(1);
                        item.setActualDateTime(today.getTime());
                        break;
                    case 2: // pick time
                        timePicker.setEnabled(true);
                        daySpinner.setEnabled(true);
                        // show time & day spinners
                        timePicker.setVisibility(View.VISIBLE);
                        // The day spinner shows only for a dose on an earlier day, since a dose
                        // today or on a future day offers no day choice here.
                        daySpinner.setVisibility(isToday || scheduledForFuture ? View.GONE : View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView warningMessage = (TextView) hoursView.findViewById(R.id.take_dialog_hours_shceduled);
        if (isToday) {
            String scheduleForTime = getString(R.string.label_scheduled_for, hourFormat.format(notificationSchedule));
            warningMessage.setText(Html.fromHtml(scheduleForTime));
        } else {
            // Distance in days as a float. A dose 20 hours ahead gives about 0.83 and reads as the
            // time plus the tomorrow label. One 30 hours back gives -1.25 and falls to the
            // time-and-date format.
            long diff = notificationSchedule.getTime() - today.getTimeInMillis();
            float days = (diff / (1000 * 60 * 60 * 24f));

            StringBuilder message = new StringBuilder();
            if (days > 0 && days <= 1) {
               message.append(getString(R.string.label_scheduled_for, hourFormat.format(notificationSchedule)));
               message.append(", ").append(getString(R.string.label_tomorrow));
            } else if (days < 0 && days >= -1) {
                message.append(getString(R.string.label_scheduled_for, hourFormat.format(notificationSchedule)));
                message.append(", ").append(getString(R.string.label_yestedray));
            } else {
                SimpleDateFormat hourAndDate  = UIHelper.createTimeFormat(getActivity(), ", dd-MMM");
                message.append(getString(R.string.label_scheduled_for, hourAndDate.format(notificationSchedule)));
            }
            warningMessage.setText(Html.fromHtml(message.toString()));
        }

        // this means that it's not this hour within pill take dialog
        if (!scheduledCloseToNow && scheduledForSameDay) {
            timePicker.setVisibility(View.GONE);
        } else if(!scheduledForSameDay) {
            timePicker.setVisibility(View.GONE);
        }

        final View normalLayout = root.findViewById(R.id.take_dialog_normal_layout);
        // The panel is appended to the content area and the normal layout hidden;
        // restoreNormalLayout undoes both.
        contentLayout.addView(hoursView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        );
        normalLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the open flag and slides the panel up by its height while the normal layout slides
     * back over 300 ms. The panel, found by the ntf_hours_root id, is removed and the normal
     * layout shown only when the animation ends.
     */
    private void restoreNormalLayout() {
        isSetExactTimeOpen = false;
        final ViewGroup.LayoutParams lp = root.getLayoutParams();
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        final View hoursView = root.findViewById(R.id.ntf_hours_root);
        final View normalLayout = root.findViewById(R.id.take_dialog_normal_layout);
        final ViewGroup contentLayout = (ViewGroup) root.findViewById(R.id.take_dialog_content);

        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator slideDown = ObjectAnimator.ofFloat(normalLayout, "translationY", normalLayout.getBottom(), 0f);
        ObjectAnimator hideSetTime = ObjectAnimator.ofFloat(hoursView, "translationY", 0f, -hoursView.getHeight());
        animSet.playTogether(hideSetTime, slideDown);
        animSet.setDuration(300);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.setLayoutParams(lp);
                contentLayout.removeView(hoursView);
                root.findViewById(R.id.take_dialog_normal_layout).setVisibility(View.VISIBLE);
            }
        });
        animSet.start();
    }


    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Mlog.d(tag, "create dialog");
    	// Set before super builds the dialog. The framework calls onCreateDialog before
    	// onCreateView when the fragment is shown as a dialog, so onCreateView sees dialog mode.
    	isDialogMode = true;
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
        /** Turn off title bar **/
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.take_dialog);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // In dialog mode the window takes the dimension resource as its width when that is above
        // zero, and keeps wrap-content height.
        if(isDialogMode && getDialog() != null) {
        	int width = (int) getResources().getDimension(R.dimen.takedialog_dialog_width);
        	if (width>0) {
        		getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        	}
        }
    }

    /**
     * Sends the take intent with the take time in milliseconds. Without the confirm panel, item's
     * time is set to now first; with it, the edited time is sent. The host is not told here, so
     * callers follow with clickTake.
     */
    final void takeThePill() {
        Intent startIntent = new Intent(getActivity(), AlarmService.class);
        startIntent.putExtra("handledAlarmId", item.getId());
        startIntent.setAction("take");

        if (!isTimePickerUsed) {
            item.setActualDateTime(new Date());
        }

        startIntent.putExtra("take_time_ms", item.getActualDateTime().getTime());

        getActivity().startService(startIntent);
    }

    /**
     * Returns the same instance the panel edits, so the host sees the updated time inside its
     * callbacks.
     */
    public ScheduleItem getItem() {
        return item;
    }

}
