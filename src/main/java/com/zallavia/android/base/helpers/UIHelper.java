package com.zallavia.android.base.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.pain.R;
import com.zallavia.lib.obj.PillBitmapHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static UI helpers: time formats, pill bitmaps, avatars, per-user colours, dp conversion,
 * layout direction, the soft keyboard, cycle strings and waking the screen for an alarm.
 */
public class UIHelper {

	private static final String TAG = "UIHelper";

	/** Colour a placebo pill is drawn in, whatever its medicine's colour. */
	private static final String PLACEBO_COLOR = "white";

	/** Preference key of the palette index the next new user gets. */
	private static final String PREF_NEXT_COLOR_INDEX = "ui_next_user_color_index";

	/** Avatar names a new user may get at random. */
	private static final String[] RANDOM_AVATARS = {"man", "woman"};

	private static final String CHRISTMAS = "christmas";

	/**
	 * The per-user palette: a user's colorId and backgroundId index these arrays. Entry 0 is the
	 * app's own colour, which every user has until an index is given.
	 */
	private static final int[] USER_COLORS = {
			R.color.Primary, R.color.AccentA100, R.color.Blue800, R.color.GreenA700,
			R.color.Orange800, R.color.PinkA200, R.color.PurpleDeep400, R.color.Red700,
			R.color.Brown500, R.color.BlueGrey500};

	private static final int[] USER_STATUS_BAR_COLORS = {
			R.color.PrimaryStatusBar, R.color.AccentStatusBar, R.color.BlueStatusBar, R.color.GreenStatusBar,
			R.color.OrangeStatusBar, R.color.PinkStatusBar, R.color.PurpleDeepStatusBar, R.color.RedStatusBar,
			R.color.BrownStatusBar, R.color.BlueGreyStatusBar};

	private static final int[] USER_STYLES = {
			R.style.UserTheme_Primary, R.style.UserTheme_Accent, R.style.UserTheme_Blue, R.style.UserTheme_Green,
			R.style.UserTheme_Orange, R.style.UserTheme_Pink, R.style.UserTheme_PurpleDeep, R.style.UserTheme_Red,
			R.style.UserTheme_Brown, R.style.UserTheme_BlueGrey};

	private static final Map<String, Integer> resourceMap = new HashMap<String, Integer>();

	static {
		resourceMap.put("TAKEN", R.drawable.ic_badge_taken);
		resourceMap.put("MISSED", R.drawable.ic_badge_missed);
		resourceMap.put("SNOOZE", R.drawable.ic_badge_snooze);
		resourceMap.put("DISMISSED", R.drawable.ic_skip_red);
	}

	/**
	 * The clock format, "hh:mm a" in 12-hour mode and "HH:mm" in 24-hour mode, followed by suffix
	 * when it is not null (for example ", dd-MMM").
	 */
	public static SimpleDateFormat createTimeFormat(Context context, String suffix) {
		String format = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
		if (suffix != null) {
			format += suffix;
		}
		return new SimpleDateFormat(format, Locale.getDefault());
	}

	public static Bitmap createPillBitmap(String shape, String color, Context context) {
		return PillBitmapHelper.createPillBitmap(shape, color, context);
	}

	/**
	 * A placebo pill keeps its shape but is drawn white.
	 */
	public static Bitmap createPillBitmap(String shape, String color, boolean isPlacebo, Context context) {
		return PillBitmapHelper.createPillBitmap(shape, isPlacebo ? PLACEBO_COLOR : color, context);
	}

	/**
	 * The user's avatar as a BitmapDrawable (callers take its bitmap); a user with no image name
	 * gets the default avatar.
	 */
	public static Drawable getAvatar(User user, Context context) {
		String imageName = user.getImageName();
		if (TextUtils.isEmpty(imageName)) {
			imageName = "default_avatar";
		}
		Drawable drawable = getAvatarDrawable(imageName, context);
		if (drawable instanceof BitmapDrawable) {
			return drawable;
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The drawable named imageName. A full resource name ("package:drawable/name") is cut to its
	 * entry name; a short name that is not a drawable is tried with the "ic_" prefix
	 * ("no_doctor" is ic_no_doctor); any other name gives the default avatar.
	 */
	public static Drawable getAvatarDrawable(String imageName, Context context) {
		int resId = 0;
		if (!TextUtils.isEmpty(imageName)) {
			String name = imageName.substring(imageName.lastIndexOf('/') + 1);
			resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			if (resId == 0) {
				resId = context.getResources().getIdentifier("ic_" + name, "drawable", context.getPackageName());
			}
		}
		if (resId == 0) {
			Mlog.w(TAG, "avatar [" + imageName + "] not found, using default_avatar");
			resId = R.drawable.default_avatar;
		}
		return context.getResources().getDrawable(resId);
	}

	public static String getRandomAvatarName() {
		return RANDOM_AVATARS[new Random().nextInt(RANDOM_AVATARS.length)];
	}

	/**
	 * Seasonal avatars share their ordinary avatar's name plus "christmas" ("man_christmas" is
	 * "man"); this gives the ordinary name, and any other name unchanged.
	 */
	public static String replaceAvatarsChristmasToOrdinary(String imageName) {
		if (imageName == null || !imageName.contains(CHRISTMAS)) {
			return imageName;
		}
		return imageName.replace("_" + CHRISTMAS, "").replace(CHRISTMAS + "_", "").replace(CHRISTMAS, "");
	}

	/** dp in pixels for the context's screen density. */
	public static int getDP(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/** True when the current locale is written right to left. */
	public static boolean isRTL() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The palette index for a new user; each call moves on to the next colour, round the palette.
	 */
	public static int getNextColorIndex(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		int index = prefs.getInt(PREF_NEXT_COLOR_INDEX, 0) % USER_COLORS.length;
		prefs.edit().putInt(PREF_NEXT_COLOR_INDEX, (index + 1) % USER_COLORS.length).apply();
		return index;
	}

	/** Index into the palette; an id outside it gives the first entry. */
	private static int paletteIndex(int id) {
		return (id >= 0 && id < USER_COLORS.length) ? id : 0;
	}

	/** Drawable resource for the profile background of a user with this backgroundId. */
	public static int getUserBackgroundDrawable(Context context, int backgroundId) {
		return USER_COLORS[paletteIndex(backgroundId)];
	}

	/** Theme resource (NoActionBar, primary colours from the palette) for this colorId. */
	public static int getUserBackgroundStyle(Context context, int colorId) {
		return USER_STYLES[paletteIndex(colorId)];
	}

	/** Colour resource for backgrounds of a user with this colorId. */
	public static int getUserBackgroundColor(Context context, int colorId) {
		return USER_COLORS[paletteIndex(colorId)];
	}

	/** Colour resource for the status bar of a user with this colorId. */
	public static int getUserStatusBarColor(Context context, int colorId) {
		return USER_STATUS_BAR_COLORS[paletteIndex(colorId)];
	}

	/** Upper-case item status to its badge drawable; pending and other statuses have none. */
	public static Map<String, Integer> getResourceMap() {
		return resourceMap;
	}

	/** "pill/break", for example "21/7". */
	public static String createCycleString(int pillDays, int breakDays) {
		return pillDays + "/" + breakDays;
	}

	/** The cycle string for a stored "pill,break" entry such as "21,7". */
	public static String createCycleString(String cycleValues) {
		int[] values = parseCycleValues(cycleValues);
		return createCycleString(values[0], values[1]);
	}

	/** "21,7" gives {21, 7}: pill days, then break days. */
	public static int[] parseCycleValues(String cycleValues) {
		String[] parts = cycleValues.split(",");
		return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
	}

	/**
	 * Turns the screen on and shows the window over the lock screen, keeping the screen on for
	 * ms milliseconds.
	 */
	public static void WakeScreen(final Window window, int ms) {
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}, ms);
	}

	public static void ReleaseScreen(Window window) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
