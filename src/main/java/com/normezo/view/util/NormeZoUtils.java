/*
 * Static helpers for the SDK's views. They detect touches outside a window, set bold or regular
 * text, and build rectangle or oval backgrounds with an optional pressed state. Other helpers find
 * a text/plain ACTION_SEND target in a given package, build a feedback email intent from the
 * global configuration, and check external storage. getDefaultEmailPackage and
 * generateFeedbackEmailIntent both go through findIntentForPackage, which returns null when
 * nothing resolves.
 */
package com.normezo.view.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.TextView;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoGeneralCons;

import java.util.List;

public class NormeZoUtils {
    public static final String TAP_REASON_SDK_LOG_TAG = "NormeZo";
    /**
     * Order is priority: getDefaultEmailPackage returns the first entry that resolves.
     */
    private static final String[] EMAIL_PACKAGES = new String[]{
            NormeZoGeneralCons.NormeZoAppType.EMAIL.getDefaultPackage(),
            "com.yahoo.mobile.client.android.mail", "com.outlook.Z7", "ru.mail.mailapp"};

    /**
     * Event coordinates are relative to the window. The decor view's size, widened by the system's
     * window touch slop on every side, is the accepted area.
     */
    public static boolean isOutOfBounds(final MotionEvent event, final Context context, final Window window) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = window.getDecorView();
        // With slop 16 and width 400, x = -20 counts as outside, while x = 410 is still inside
        // because 410 is not greater than 416.
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
    }

    /**
     * The bold branch passes the style alongside the current typeface. The regular branch derives
     * a NORMAL variant with Typeface.create, so a bold typeface already on the view is replaced
     * rather than kept.
     */
    public static void setTextViewStyle(final TextView textView, final boolean bold) {
        if (bold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        } else {
            textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
        }
    }

    public static void setBackgroundColor(final View view,
                                          final int fillColor) {
        // The pressed layer is transparent, so a clickable view shows nothing extra when pressed.
        setBackgroundColor(view, fillColor, Color.TRANSPARENT);
    }

    public static void setBackgroundColor(final View view,
                                          final int fillColor,
                                          final int pressedColor) {
        // A stroke of 0 means no border is drawn.
        setBackgroundColor(view, fillColor, pressedColor, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundColor(final View view,
                                          final int fillColor,
                                          final int pressedColor,
                                          final int strokeColor) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        if (strokeColor != 0) {
            // Here strokeColor is a colour resource id, resolved through the view's resources.
            // createRoundView instead takes a colour value.
            drawable.setStroke(1, view.getResources().getColor(strokeColor));
        }

        final StateListDrawable highlightedSelector = new StateListDrawable();
        // The pressed layer is added only if the view is already clickable, so setClickable must
        // be called before this method.
        if (view.isClickable()) {
            highlightedSelector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        }
        // The empty state set matches every state. StateListDrawable picks the first match, so
        // this default has to come after the pressed entry or the pressed state would never show.
        highlightedSelector.addState(new int[]{}, drawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(highlightedSelector);
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(highlightedSelector);
        }
    }

    /**
     * Returns the query intent itself, not a copy, and only when at least one default activity in
     * that package handles a text/plain send. A null package or no match gives null.
     */
    public static Intent findIntentForPackage(final PackageManager packageManager, final String specificPackage) {
        Intent requestIntent = null;
        if (specificPackage != null) {
            final Intent queryIntent = new Intent(android.content.Intent.ACTION_SEND);
            queryIntent.setType("text/plain");
            queryIntent.setPackage(specificPackage);
            final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if ((resInfos != null) && (!resInfos.isEmpty())) {
                requestIntent = queryIntent;
            }
        }
        return requestIntent;
    }

    /**
     * Returns null when none of the listed packages can handle the send.
     */
    public static String getDefaultEmailPackage(final PackageManager packageManager) {
        String defaultPackage = null;
        for (String packageName : EMAIL_PACKAGES) {
            if (findIntentForPackage(packageManager, packageName) != null) {
                defaultPackage = packageName;
                break;
            }
        }
        return defaultPackage;
    }

    public static void changeDrawableColor(Drawable drawable, int color) {
        // MULTIPLY scales each pixel by the colour: white areas take the colour fully and black
        // stays black.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * defaultEmail is used as the package name to resolve. If it doesn't resolve, null is returned
     * and no extras are added.
     */
    public static Intent generateFeedbackEmailIntent(final PackageManager packageManager, final String defaultEmail, final String subject) {
        Intent emailIntent = findIntentForPackage(packageManager, defaultEmail);
        if (emailIntent != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{NormeZo.getConf().getSupportEmail()});
            // The default support address is copied only when feedback monitoring is on and the
            // configured support address is not already the default one.
            if (NormeZo.getConf().isMonitorUserFeedback() && !NormeZo.getConf().isDefaultSupportMail()) {
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{NormeZo.getConf().getDefaultSupportEmail()});
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The returned intent keeps the text/plain type it was matched with.
            emailIntent.setType("text/plain");
        }
        return emailIntent;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void createRoundView(final View view, final int color, final int strokeColor) {
        final GradientDrawable shape = new GradientDrawable();
        shape.mutate();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        if (strokeColor != 0) {
            // Here strokeColor is a colour value, not a resource id, and the border is 3 pixels
            // wide instead of 1.
            shape.setStroke(3, strokeColor);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shape);
        } else {
            view.setBackgroundDrawable(shape);
        }
    }

    /**
     * Needs both the access check and a mounted state. Read-only media counts as readable.
     */
    public static boolean isExternalStorageReadable(final PackageManager packageManager, final String packageName) {
        try {
            boolean result = false;
            if (canAccessExternalStorage(packageManager, packageName)) {
                final String state = Environment.getExternalStorageState();
                result = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            }
            return result;
        } catch (Throwable e) {
            // Any throwable, including a security or platform error, is reported as not readable.
            return false;
        }
    }

    // from KitKat on, access is reported as available regardless of granted permissions
    private static boolean canAccessExternalStorage(final PackageManager packageManager, final String packageName) {
        boolean result = false;
        // Below KitKat, the result is true only when WRITE_EXTERNAL_STORAGE is granted. If it
        // isn't, the second branch also fails, because it needs the same permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT &&
                packageManager.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        } else if (packageManager.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName) == PackageManager.PERMISSION_GRANTED &&
                packageManager.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, packageName) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || result;
    }
}
