/*
 * Runs a guided tour over a mock main screen. A translucent overlay fades in, then a first hint
 * and a second pill box copy fade in together. Tapping the hint's button swaps to a second hint
 * and fades in a read-only take dialog filled from the "group" intent extra; tapping the second
 * button fades both out and closes the activity. onResume resets every tour view and rebuilds the
 * start animation, and onWindowFocusChanged plays it once per resume, guarded by
 * startAnimationPlayed. Any activity result received is handed straight back to the caller before
 * finishing.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.client.fragments.PillBoxFragment;
import com.zallavia.android.base.client.views.PillBoxQuarter;
import com.zallavia.android.base.client.views.SuperFab;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the pill box fragments' host, supplying user, time and load answers while ignoring pill
 * and day-part clicks.
 */
public class OnBoradingV2Activity extends DefaultFragmentActivityActionBar implements PillBoxFragment.OnFragmentInteractionListener{

    public static final String TAG = OnBoradingV2Activity.class.getSimpleName();

    public static final String INSTRUCTIONS = "instructions";

    /**
     * Pixel height of the action bar plus the title bar, recomputed by calcTopOffsets each time
     * the start animation is played.
     */
    private int topOffset;



    /**
     * Read by getQuarterCoords, which needs it assigned before it is called.
     */
    private PillBoxQuarter quarter;

    private RelativeLayout root;
    private RelativeLayout pillboxHours;
    private View pillBox;

    View dateWidgetLayout;
    private TextView dateWidgetSmallText;
    private TextView dateWidgetBigText;
    private SimpleDateFormat dfBigText;
    /**
     * Full-screen dimming view, created in code rather than inflated, and faded in first by the
     * start animation.
     */
    View overlayGlobal;
    private View overlayBottomAdd;
    private View overlayBottomRight;

    FrameLayout pillbox2;

    private AnimatorSet anim1;
    private AnimatorSet anim2;
    LinearLayout hint1;
    private Button hint1GotIt;
    private Button hint2GotIt;
    private ViewGroup bottomRoot;
    LinearLayout hint2;
    View takeDialog;

    /**
     * Rebuilt by createStartAnimations on every call, so only the latest instance is ever started.
     */
    private AnimatorSet globalAnimation;
    /**
     * Reset to false in onResume so the next window focus replays the tour.
     */
    private boolean startAnimationPlayed;

    /**
     * Also passed as the total length of the hint1-to-hint2 switch, which splits it into two 400
     * ms halves.
     */
    private final int OVERLAY_FADE_IN_TIME = 800;
    private final int FADE_TIME = 400;

    SuperFab superFab;

    private Toolbar toolbar;
    private MenuItem plusMenuItem;
    private MixpanelWrapper mixpanel;

    // Swallows every touch event
    private View.OnTouchListener disableTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Mlog.d(TAG, "OnBoarding V2 start");

        setContentView(R.layout.on_boarding_v2);
        toolbar = (Toolbar)findViewById(R.id.mainscreen_toolbar);
        setSupportActionBar(toolbar);

        // Must run before any exit path, since onDestroy dereferences superFab unconditionally.
        createFabButtons();

        root = (RelativeLayout) findViewById(R.id.mainscreen_root);

        PillBoxFragment pf = PillBoxFragment.newInstance(0);
        // The transaction is committed asynchronously, so the fragment view appears after onCreate
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.pillbox_fragment, pf).commit();

        findViewById(R.id.mainscreen_progress).setVisibility(View.GONE);

        overlayGlobal = new View(this);
        // Translucent black in ARGB form, alpha 0x96 out of 0xFF, so the screen beneath stays
        // dimly visible.
        overlayGlobal.setBackgroundColor(0x96000000);
        RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Added as the last child of root, so it draws above root's inflated children.
        root.addView(overlayGlobal, overlayLp);

        pillbox2 = (FrameLayout) findViewById(R.id.pillbox_fragment_2);
        PillBoxFragment pf2 = PillBoxFragment.newInstance(0);
        getSupportFragmentManager().beginTransaction().replace(R.id.pillbox_fragment_2, pf2).commit();
        // Kept hidden until createStartAnimations makes it visible at zero alpha.
        pillbox2.setVisibility(View.INVISIBLE);

        dateWidgetLayout = root.findViewById(R.id.mainscreen_date_widget_new_root);
        dateWidgetLayout.setVisibility(View.INVISIBLE);


        takeDialog = findViewById(R.id.new_take_dialog_layout);
        takeDialog.setVisibility(View.GONE);
        takeDialog.setBackgroundResource(R.drawable.form_background_no_shadow);

        hint1 = (LinearLayout) findViewById(R.id.hint1);
        hint1GotIt = (Button)hint1.findViewById(R.id.buttonGotIt1);
        hint1GotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timeline with the constants: pillbox2 fades out over 0–400 ms, hint1 fades over
                // 0–400 and hint2 over 400–800, and the dialog over 400–800.
                ObjectAnimator anim = fadeOutAnim(pillbox2, FADE_TIME);
                AnimatorSet switchAnim = getSwitchViewAnim(hint1, hint2, OVERLAY_FADE_IN_TIME);
                // fadeInAnim already makes the dialog visible at zero alpha here, before the start
                // delay elapses.
                ObjectAnimator animTakeDialog = fadeInAnim(takeDialog, FADE_TIME);
                // Delay equals the pill box fade, so the dialog starts appearing only once
                // pillbox2 is fully transparent.
                animTakeDialog.setStartDelay(FADE_TIME);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(anim, switchAnim, animTakeDialog);
                set.start();
            }
        });

        hint1.setVisibility(View.GONE);

        hint2 = (LinearLayout) findViewById(R.id.hint2);
        hint2GotIt = (Button)hint2.findViewById(R.id.buttonGotIt2);
        hint2GotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator textViewAnim = fadeOutAnim(takeDialog, FADE_TIME);
                ObjectAnimator hint2Anim = fadeOutAnim(hint2, FADE_TIME);
                AnimatorSet animationsSet = new AnimatorSet();
                animationsSet.playTogether(textViewAnim, hint2Anim);
                // Finishing waits for the end callback so both views are fully faded before the
                // activity closes.
                animationsSet.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        OnBoradingV2Activity.this.finish();
                    };

                });
                animationsSet.start();
            }
        });
        hint2.setVisibility(View.GONE);

        // Runs after the hint buttons are wired; it fills the same takeDialog that the buttons
        // later fade.
        initTakeDialog(takeDialog);

        ((ImageView)findViewById(R.id.avatar)).setImageResource(R.drawable.default_avatar);
        ((DrawerLayout)findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mixpanel = new MixpanelWrapper(this);

    }

    /**
     * Shows the take dialog as a static preview. Action buttons are disabled, unrelated rows
     * hidden, and the header, name and icon come from the ScheduleGroup in the "group" extra. Dose
     * and time text are filled only when the group is scheduled.
     */
    private void initTakeDialog(View takeDialog) {
        View title = findViewById(R.id.take_dialog_title_wrap);
        View pillView = takeDialog.findViewById(R.id.take_dialog_pill);
        TextView pillName = (TextView)takeDialog.findViewById(R.id.take_dialog_pillname);
        TextView scheduledFor = (TextView)takeDialog.findViewById(R.id.take_dialog_shceduld);
        TextView instructions = (TextView)takeDialog.findViewById(R.id.take_dialog_instructions);
        takeDialog.findViewById(R.id.take_dialog_avatar_wrap).setVisibility(View.GONE);
        takeDialog.findViewById(R.id.take_dialog_status_layout).setVisibility(View.GONE);
        ((TextView)takeDialog.findViewById(R.id.take_dialog_refill)).setVisibility(View.GONE);
        ((TextView)takeDialog.findViewById(R.id.take_dialog_note)).setVisibility(View.GONE);
        ((TextView)takeDialog.findViewById(R.id.take_dialog_deleted)).setVisibility(View.GONE);

        // Non-clickable buttons make the dialog display-only, so no dose can be taken, skipped or
        // snoozed from the tour.
        takeDialog.findViewById(R.id.take_dialog_btn_take).setClickable(false);
        takeDialog.findViewById(R.id.take_dialog_btn_skip).setClickable(false);
        takeDialog.findViewById(R.id.take_dialog_btn_snooze).setClickable(false);

        // INVISIBLE rather than GONE keeps the edit button's space, so the dialog layout matches
        // the real one.
        takeDialog.findViewById(R.id.take_dialog_btn_edit).setVisibility(View.INVISIBLE);

        // The caller must supply a "group" extra; a missing extra leaves schedGroup null and the
        // next line throws.
        ScheduleGroup schedGroup = (ScheduleGroup) getIntent().getSerializableExtra("group");
        if(schedGroup.isScheduled()){

            SimpleDateFormat timeFormat = UIHelper.createTimeFormat(this, "");

            ScheduleHelper scheduleHelper = new ScheduleHelper(getApplication());
            List<ScheduleItem> items = scheduleHelper.getNextNotHandledItemsList(new Date(), true, this);

            // Requires at least one not-yet-handled item; an empty list makes get(0) throw.
            ScheduleItem nextItem = items.get(0);

            StringBuilder instructionsText = new StringBuilder();

            String doseText = StringHelper.roundFloatIfNeeded(nextItem.getGroup().getDose());

            // Precedence: the item's own dose, then the group's dose, else empty. Example: item
            // dose 0 and group dose 1 take the group branch, giving the rounded group dose, a
            // space, and the group type's dose word.
            if(nextItem.getDoseValue() > 0f) {
                doseText = StringHelper.roundFloatIfNeeded(nextItem.getDoseValue()) + " " + StringHelper.getDoseString(nextItem.getDoseType(), this);
            }else if(nextItem.getGroup().getDose() > 0f){
                doseText = StringHelper.roundFloatIfNeeded(nextItem.getGroup().getDose()) + " " + StringHelper.getDoseString(nextItem.getGroup().getType(), this);
            }else {
                doseText = "";
            }
            // A positive quantity takes precedence over the dose text
            if(!(nextItem.getQuantity() <= 0f)){
                doseText = "" + StringHelper.roundFloatIfNeeded(nextItem.getQuantity());
            }
            // The built dose text is substituted into a format resource; food and free-text
            // instructions are then appended only when non-empty, joined by a space and a comma
            // respectively.
            instructionsText.append(this.getString(R.string.take_dose_quant, doseText));
            String instructionsStringByArray = StringHelper.instructions2String(nextItem.getGroup().getFoodInstructions(), this);
            if(!TextUtils.isEmpty(instructionsStringByArray)) {
                instructionsText.append(" ").append(instructionsStringByArray);
            }

            if(!TextUtils.isEmpty(nextItem.getGroup().getFreeInstructions())){
                instructionsText.append(", " + nextItem.getGroup().getFreeInstructions());
            }

            // Parsed as HTML, so markup in the resource or instruction strings is rendered rather
            // than shown literally.
            instructions.setText(Html.fromHtml(instructionsText.toString()));

            // Shows the item's original scheduled time in the locale-aware format from UIHelper,
            // not any snoozed time.
            scheduledFor.setText(Html.fromHtml(this.getString(R.string.label_scheduled_for, timeFormat.format(nextItem.getOriginalDateTime()))));
        }else {
            instructions.setText("");
            scheduledFor.setText("");
        }

        title.setBackgroundColor(schedGroup.getMedicine().getColorValueForHeader(this));

        pillName.setText(schedGroup.getMedicine().getName());

        //noinspection deprecation
        BitmapDrawable icon = new BitmapDrawable(UIHelper.createPillBitmap(schedGroup.getMedicine().getShape(), schedGroup.getMedicine().getColor(), this));
        // 24 dp converted to pixels, so the icon is a square of that size on every screen density.
        int size = UIHelper.getDP(this, 24);
        icon.setBounds(new Rect(0, 0, size, size));
        //noinspection deprecation
        pillView.setBackgroundDrawable(icon);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every tour view is hidden on each resume so the sequence always restarts from a bare
        // screen.
        overlayGlobal.setVisibility(View.GONE);
        hint1.setVisibility(View.GONE);
        hint2.setVisibility(View.GONE);
        pillbox2.setVisibility(View.GONE);
        takeDialog.setVisibility(View.GONE);

        startAnimationPlayed = false;
        createStartAnimations();

        // Marks the main instructions as shown on every resume, even if the tour is later left
        // before finishing.
        Config.saveIsMainInstructionsShownPref(true, this);
    }

    /**
     * Sets hint1 and pillbox2 visible at zero alpha, then builds the sequence without starting it.
     * Starting is left to onWindowFocusChanged.
     */
    private void createStartAnimations(){
        ObjectAnimator animGlobalOverlay = getGlobalOverlayAnim(overlayGlobal, OVERLAY_FADE_IN_TIME);
        hint1.setAlpha(0.0f);
        hint1.setVisibility(View.VISIBLE);
        ObjectAnimator animHint1 = getHint1AnimInit(FADE_TIME);

        pillbox2.setAlpha(0.0f);
        pillbox2.setVisibility(View.VISIBLE);
        ObjectAnimator animPillbox = fadeInAnim(pillbox2, FADE_TIME);

        globalAnimation = new AnimatorSet();
        // Both before() calls attach to the played node, so hint1 and pillbox2 fade in together
        // after the overlay. That gives 800 ms of overlay, then 400 ms of both, for 1200 ms in
        // all.
        globalAnimation.play(animGlobalOverlay).before(animHint1).before(animPillbox);
    }

    private ObjectAnimator getGlobalOverlayAnim(View overlay, int time){
        ObjectAnimator anim = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
        anim.setDuration(time);
        anim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation) {
                // The overlay stays GONE from onResume until the animation actually begins, so it
                // never blocks the screen before fading.
                overlayGlobal.setVisibility(View.VISIBLE);
            }
        });
        return anim;
    }

    private ObjectAnimator getHint1AnimInit(long animTime){
        // Single-value form animates from hint1's current alpha, which createStartAnimations has
        // set to zero.
        ObjectAnimator anim = ObjectAnimator.ofFloat(hint1, "alpha", 1f);
        anim.setDuration(animTime);
        return anim;
    }

    /**
     * Visibility and zero alpha are applied when the animator is built, not when it starts, so any
     * start delay leaves the view present but transparent.
     */
    final ObjectAnimator fadeInAnim(final View view, long animTime){
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1f);
        anim.setDuration(animTime);
        return anim;
    }

    /**
     * Ends as INVISIBLE, which keeps the view's layout space, unlike getSwitchViewAnim's GONE.
     */
    final ObjectAnimator fadeOutAnim(final View view, long animTime){
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
        anim.setDuration(animTime);
        anim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        return anim;
    }

    /**
     * Fades one view out and then the other in, each over half of animTime, using integer
     * division. Example: 800 gives 400 + 400. The outgoing view becomes GONE at its end, and the
     * incoming view is reset to zero alpha and made visible only when its half begins.
     */
    final AnimatorSet getSwitchViewAnim(final View viewToDisappear, final View viewToShow, long animTime){
        ObjectAnimator viewToDisappearAnim = ObjectAnimator.ofFloat(viewToDisappear, "alpha", 0f);
        viewToDisappearAnim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                viewToDisappear.setVisibility(View.GONE);
            }
        });
        viewToDisappearAnim.setDuration(animTime / 2);
        ObjectAnimator viewToShowAnim = ObjectAnimator.ofFloat(viewToShow, "alpha", 1f);
        viewToShowAnim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                viewToShow.setAlpha(0f);
                viewToShow.setVisibility(View.VISIBLE);
            }
        });
        viewToShowAnim.setDuration(animTime / 2);
        AnimatorSet viewsSwitchAnim = new AnimatorSet();
        viewsSwitchAnim.playSequentially(viewToDisappearAnim, viewToShowAnim);
        return viewsSwitchAnim;
    }

    /**
     * Title bar height is the content view's top minus the status bar height taken from the
     * visible display frame. The action bar height is resolved from the theme's actionBarSize, or
     * 0 if the attribute is absent.
     */
    private void calcTopOffsets(){
        Rect rectgle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int StatusBarHeight= rectgle.top;
        int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight= contentViewTop - StatusBarHeight;

        int actionBarHeight;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }else {
            actionBarHeight = 0;
        }
        topOffset = actionBarHeight + titleBarHeight;
    }

    /**
     * Focus is regained after dialogs or app switches too, so the start animation is rebuilt and
     * played only on the first focus after each resume; a run still in progress is ended before the start.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && !startAnimationPlayed){
            startAnimationPlayed = true;
            // Measured here rather than in onCreate, because view positions are laid out only once
            // the window is shown.
            calcTopOffsets();
            createStartAnimations();
            if(globalAnimation.isRunning()){
                globalAnimation.end();
            }
            globalAnimation.start();
        }
    }

    /**
     * Returns the window coordinates of the quarter view's top-left corner.
     */
    private Point getQuarterCoords(){
        Point p = new Point();
        int[] location = new int[2];
        quarter.getLocationInWindow(location);
        p.set(location[0], location[1]);
        return p;
    }

    @Override
    public User getCurrentUser() {
        return DatabaseManager.getInstance().getDefaultUser();
    }

    @Override
    public boolean doLoadData() {
        return true;
    }

    @Override
    public Calendar getCurrentTime(int flags) {
        // Ignores flags and always reports the current moment.
        return Calendar.getInstance();
    }

    /**
     * Left empty so pills in the tour's pill boxes do nothing when tapped.
     */
    @Override
    public void onPillClicked(ScheduleItem item, String dayTimeId) {

    }

    @Override
    public void onPartDayClick(View v) {

    }

    /**
     * Logs the analytics event with its source property, then opens the medicine wizard for a
     * result. CLEAR_TOP and the "instructions" extras mark the tour as the initiator.
     */
    public void openWizardScreen() {
        mixpanel.addProperty("_Source", "instructions screen");
        mixpanel.trackEvent("Add Medicine");
        Intent intent = new Intent(this, WizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("instructions", true);
        intent.putExtra("INITIATOR", "instructions");
        startActivityForResult(intent, DefaultActivitySideDrawer.REQUEST_ADD_MED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards any request's result code and data to whoever started this screen, then ends
        // the tour.
        setResult(resultCode, data);
        finish();
    }

    public void openSettingsScreen(View v) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance().startActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.getInstance().stopActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Restores expandable mode, which createFabButtons switched off, before the activity is
        // torn down.
        superFab.setExpandableModeEnable(true);
        super.onDestroy();
        // Flushes queued analytics after teardown so events tracked in this screen are sent.
        mixpanel.flush();
    }

    public void createFabButtons() {
        superFab = (SuperFab)findViewById(R.id.mainscreen_super_fab);
        // Expandable mode is off and the click listener is a no-op, so the button is inert; it is
        // also hidden below.
        superFab.setExpandableModeEnable(false);
        superFab.setMainFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, getString(R.string.title_add_medicine));
        superFab.setVisibility(View.GONE);
    }
}
