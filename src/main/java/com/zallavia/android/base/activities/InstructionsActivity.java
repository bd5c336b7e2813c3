/*
 * Shows a one-time tutorial over a mock main screen. It dims the content, shows a pillbox with one
 * opened quarter holding a sample pending pill, and plays a tooltip hint: first above that
 * quarter, then beside the add button. Each time the window gains focus it measures offsets,
 * rebuilds the animation chain and replays it from the start. Tapping the main floating button
 * opens the wizard. The wizard's result is passed to this activity's caller, and this activity
 * then finishes.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.client.views.PillBoxQuarter;
import com.zallavia.android.base.client.views.SuperFab;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class InstructionsActivity extends DefaultFragmentActivityActionBar {

	/**
	 * Used twice when opening the wizard: as the key of a boolean extra and as the value of the
	 * "INITIATOR" extra.
	 */
	public static final String INSTRUCTIONS = "instructions";

	private View pilLBox;
	private SimpleDateFormat dfBigText;
	private TextView dateWidgetBigText, dateWidgetSmallText;
	private View overlayBottomRight, overlayBottomAdd;
	/**
	 * Consumes every touch, so any view below the view that holds this listener never receives
	 * events.
	 */
	private View.OnTouchListener disableTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	View overlayGlobal;
	TextView hint;
	private PillBoxQuarter quarter;
	/**
	 * Pixels set by calcTopOffsets: action bar height plus the content offset below the status
	 * bar; createAnim1 subtracts it from the quarter's window-relative y.
	 */
	private int topOffset;
	private AnimatorSet anim1;
	/**
	 * Package-visible because the anim1 end listener replaces it.
	 */
	AnimatorSet anim2;
	/**
	 * Overlay fade, anim1 and anim2 played in that order; built anew on every focus gain.
	 */
	private AnimatorSet globalAnimation;
	private MenuItem plusMenuItem;
	SuperFab superFab;
	private MixpanelWrapper mixpanel;
    private ViewGroup bottomRoot;
    private Toolbar toolbar;
    private RelativeLayout root;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);

        toolbar = (Toolbar) findViewById(R.id.mainscreen_toolbar);
        setSupportActionBar(toolbar);

        createFabButtons();

        root = (RelativeLayout) findViewById(R.id.mainscreen_root);

        findViewById(R.id.mainscreen_progress).setVisibility(View.GONE);

		RelativeLayout contentRoot = (RelativeLayout) findViewById(R.id.pillbox_hours_root);

		// Black at 0x66 alpha (about 40%); added before the pillbox so the pillbox is drawn on top
		// of it.
		overlayGlobal = new View(this);
		overlayGlobal.setBackgroundColor(0x66000000);
		RelativeLayout.LayoutParams rels = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentRoot.addView(overlayGlobal, rels);

		// Inflated without a parent, so its size and margins come only from rels.
		pilLBox = LayoutInflater.from(this).inflate(R.layout.fragment_pill_box, null);
		rels = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rels.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rels.bottomMargin = (int) getResources().getDimension(R.dimen.temp_pillbox_bottom_margin);

		quarter = (PillBoxQuarter) pilLBox.findViewById(R.id.pill_box_container_top_right);
		quarter.setQuarterOpened();

		// Sample item built in memory so the opened quarter shows one pending orange oblong pill.
		ScheduleItem si = new ScheduleItem();
		si.setGroup(new ScheduleGroup());
		si.getGroup().setMedicine(new Medicine());
		si.getGroup().getMedicine().setColor("orange3_white");
		si.getGroup().getMedicine().setShape("oblong");
		si.setStatus("pending");
		quarter.addMedicineItem(si);

		contentRoot.addView(pilLBox, rels);

		// Added to root rather than contentRoot, so its x and y animate in root's coordinates.
		hint = (TextView) LayoutInflater.from(this).inflate(R.layout.hint, null);
		root.addView(hint);

		// Added last to contentRoot, so it lies above the overlay and the pillbox and swallows
		// their touches.
		View disableTouchOverlay;
		disableTouchOverlay = new View(this);
		disableTouchOverlay.setOnTouchListener(disableTouch);

		rels = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentRoot.addView(disableTouchOverlay, rels);

		dateWidgetBigText = (TextView) findViewById(R.id.mainscreen_date_widget_new_date);
		dateWidgetSmallText = (TextView) findViewById(R.id.mainscreen_date_widget_new_details);
		initDateWidget();

        ((ImageView) findViewById(R.id.avatar)).setImageResource(R.drawable.default_avatar);

        // Enable Drawer Lock to prevent opening
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mixpanel = new MixpanelWrapper(this);
	}

	@SuppressLint("SimpleDateFormat")
	private void initDateWidget() {

		dfBigText = new SimpleDateFormat("MMM d");

		int morningStart = Config.loadMorningStartHourPref(this);

		if (dateWidgetBigText != null) {
			Calendar cal = Calendar.getInstance();
			// Hours before the configured morning start count as the previous day. With a start
			// hour of 4 at 02:30, the date goes back one day, so the small text shows that
			// weekday's name instead of the today label.
			if (cal.get(Calendar.HOUR_OF_DAY) >= 0 && cal.get(Calendar.HOUR_OF_DAY) < morningStart)
				cal.add(Calendar.DATE, -1);
			dateWidgetBigText.setText(dfBigText.format(cal.getTime()));
			if (GeneralHelper.isSameDay(cal.getTime(), Calendar.getInstance().getTime())) {
				dateWidgetSmallText.setText(R.string.label_today);
			} else {
				SimpleDateFormat dfLittleText = new SimpleDateFormat("EEEE");
				dateWidgetSmallText.setText(dfLittleText.format(cal.getTime()));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both start hidden; the animation listeners make them visible when their parts start.
		overlayGlobal.setVisibility(View.GONE);
		hint.setVisibility(View.INVISIBLE);
		// Recorded on every resume, even before the animations have played.
		Config.saveIsMainInstructionsShownPref(true, this);
	}

	/**
	 * anim2 is built before anim1 because each builder sets the hint's text and background
	 * immediately; this order leaves the hint showing text 1 when playback starts.
	 */
	private void createAnimations() {

		int slide = 3000;
		int wait = 3000;
		ObjectAnimator anim0 = getGlobalOverlayAnim(overlayGlobal, 1500);
		anim2 = createAnim2(slide, wait);
		anim1 = createAnim1(slide, wait);
		globalAnimation = new AnimatorSet();
		globalAnimation.playSequentially(anim0, anim1, anim2);

	}

	private AnimatorSet createAnim1(final int duration, final int delayBetweenAnim) {

		ObjectAnimator hint1AnimInit = getHint1AnimInit();

		ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(hint, "alpha", 0.0f, 1.0f).setDuration(duration);

		Point p = getQuarterCoords();

		hint.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Centers the hint on the quarter's left x; for example, p.x 300 and width 200 give x 100.
		int x = p.x - hint.getMeasuredWidth() / 2;
		int distFromTopLeftCorner = UIHelper.getDP(getBaseContext(), 16);

		// Puts the hint 16 dp above the quarter. For example, p.y 500, height 120, topOffset 150
		// and 48 px for 16 dp give y 182; a negative result is clamped to 0.
		int y = p.y - hint.getMeasuredHeight() - topOffset - distFromTopLeftCorner;

		if (y < 0)
			y = 0;

		ObjectAnimator moveHorizontal = ObjectAnimator.ofFloat(hint, "x", 0.0f, x).setDuration(duration);
		ObjectAnimator moveVertical = ObjectAnimator.ofFloat(hint, "y", 0.0f, y).setDuration(duration);
		// Alpha from 1 to 1: holds the hint still for the wait time before the chain moves on.
		ObjectAnimator pause = ObjectAnimator.ofFloat(hint, "alpha", 1.0f, 1.0f).setDuration(delayBetweenAnim);
		AnimatorSet fadeAndMove = new AnimatorSet();
		fadeAndMove.playTogether(fadeInAnimator, moveHorizontal, moveVertical);

		AnimatorSet moveMainUIToBottom = new AnimatorSet();
		moveMainUIToBottom.playSequentially(hint1AnimInit, fadeAndMove, pause);

		moveMainUIToBottom.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Calling createAnim2 here switches the hint to the second text and side arrow at
				// this moment, since getHint2AnimInit applies them when called; the sequence
				// already started keeps its own anim2.
				anim2 = createAnim2(duration, delayBetweenAnim);
			}
		});
		return moveMainUIToBottom;
	}

	final AnimatorSet createAnim2(int duration, final int delayBetweenAnim) {

		ObjectAnimator hint2AnimInit = getHint2AnimInit();

		hint.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		View shadow = superFab.findViewById(R.id.superfab_main_button);

		int x;
		// Left-to-right: the hint's right edge meets the button's left edge; right-to-left: the
		// hint starts at the button's right edge.
		if (!UIHelper.isRTL())
			x = shadow.getLeft() - hint.getMeasuredWidth();
		else
			x = shadow.getRight();

		// Centers the hint vertically on the button; for example, a hint 120 px tall and a button
		// 168 px tall give yOffset -24, so y is 24 px below the button top.
		int yOffset = (hint.getMeasuredHeight() - shadow.getHeight()) / 2;

		int y = shadow.getTop() - yOffset;

		// A single value means each animator starts from the hint's current position, where anim1
		// left it.
		ObjectAnimator moveHorizontal = ObjectAnimator.ofFloat(hint, "x", (float) x).setDuration(duration);
		ObjectAnimator moveVertical = ObjectAnimator.ofFloat(hint, "y", (float) y).setDuration(duration);

		AnimatorSet fadeAndMove = new AnimatorSet();
		fadeAndMove.playTogether(moveHorizontal, moveVertical);

		AnimatorSet moveMainUIToBottom = new AnimatorSet();
		moveMainUIToBottom.playSequentially(hint2AnimInit, fadeAndMove);

		return moveMainUIToBottom;
	}

	private ObjectAnimator getGlobalOverlayAnim(View view, int duration) {
		ObjectAnimator onboardingOverlayAnim = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
		onboardingOverlayAnim.setDuration(duration);
		onboardingOverlayAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				overlayGlobal.setVisibility(View.VISIBLE);
			}
		});
		return onboardingOverlayAnim;
	}

	private ObjectAnimator getHint1AnimInit() {
		hint.setText(R.string.instructions_main_text_1);
		hint.setBackgroundResource(R.drawable.tooltip_arrow_down);

		// Zero-length reset to the origin and full transparency; its start listener makes the hint
		// visible, since onResume made it invisible.
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(hint, PropertyValuesHolder.ofFloat("x", 0.0f), PropertyValuesHolder.ofFloat("y", 0.0f),
				PropertyValuesHolder.ofFloat("alpha", 0.0f));
		anim.setDuration(0);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				hint.setVisibility(View.VISIBLE);
			}
		});
		return anim;
	}

	private ObjectAnimator getHint2AnimInit() {
		hint.setText(R.string.instructions_main_text_2);

		if (!UIHelper.isRTL())
			hint.setBackgroundResource(R.drawable.tooltip_arrow_right);
		else
			hint.setBackgroundResource(R.drawable.tooltip_arrow_left);

		// Zero-length animator with no visible effect; it only heads the anim2 sequence.
		ObjectAnimator animator = ObjectAnimator.ofFloat(hint, "alpha", 1.0f, 1.0f).setDuration(0);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
			}
		});
		return animator;
	}

	private void calcTopOffsets() {
		Rect rect = new Rect();
		Window win = getWindow(); // Get the Window
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is taken as the status bar height.
		int statusBarHeight = rect.top;
		int contentViewTop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int contentOffset = contentViewTop - statusBarHeight;
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		// Stays 0 when the theme does not resolve actionBarSize.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		topOffset = actionBarHeight + contentOffset;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Layout is complete once the window has focus, so measured sizes and positions used by
		// the animations are valid here; a running chain is ended before a new one is built.
		if (hasFocus) {
			calcTopOffsets();
			if (globalAnimation != null && globalAnimation.isRunning())
				globalAnimation.end();
			createAnimations();
			globalAnimation.start();
		}
	}

	private Point getQuarterCoords() {
		Point p = new Point();
		int[] location = new int[2];
		// Window coordinates, including the status bar and toolbar; createAnim1 corrects them with
		// topOffset.
		quarter.getLocationInWindow(location);
		p.set(location[0], location[1]);
		return p;
	}

	public void openWizardScreen() {
		// The source property is set before the event is tracked so that it goes with it.
		mixpanel.addProperty("_Source", "instructions screen");
		mixpanel.trackEvent("Add Medicine");

		Intent intent = new Intent(InstructionsActivity.this, WizardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(INSTRUCTIONS, true);
		intent.putExtra("INITIATOR", INSTRUCTIONS);
		startActivityForResult(intent, DefaultActivitySideDrawer.REQUEST_ADD_MED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards any result, whatever the request code, then closes the tutorial.
		setResult(resultCode, data);
		finish();
	}

	public void openSettingsScreen(View vv) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopActivity in onStop.
		AnalyticsHelper.getInstance().startActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.getInstance().stopActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends queued analytics before the activity goes away.
		mixpanel.flush();
	}
	
    public void createFabButtons() {
        superFab = (SuperFab) findViewById(R.id.mainscreen_super_fab);
        // Starts non-expandable; a click switches expandable mode on before opening the wizard.
        superFab.setExpandableModeEnable(false);
        superFab.setMainFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                superFab.setExpandableModeEnable(true);
                openWizardScreen();
            }
        }, getString(R.string.title_add_medicine));
    }
}
