/*
 * Shows tooltip views anchored to other views and tracks them by the anchor's toString. create
 * inflates the hint layout into a given root layout and picks an arrow background from position,
 * type and RTL state. getCoords then sets its translation relative to the anchor, and it starts
 * hidden. show runs the popup animation on the result. The dismiss methods run the popout
 * animation, but only findAndDismiss and clearAll remove map entries. While an entry remains,
 * create for that anchor returns the stored view instead of building a new one.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.pain.R;

import java.util.HashMap;
import java.util.Map;

public class FloatingTips {
    private static final int ANIM_DURATION = 400;
    private static final String TAG = FloatingTips.class.getSimpleName();
    /**
     * Keys are the anchor view's toString, so one tip is kept per anchor key. Values are the tip
     * views that were added to a root layout.
     */
    private Map<String, View> map = new HashMap();

    /**
     * EMPTY has no case in getXOffset, so it yields offset 0, the same as LEFT.
     */
    public enum ALIGN {
        CENTER,
        LEFT,
        RIGHT,
        EMPTY
    }

    /**
     * Where the tip sits relative to the anchor. In RTL mode create swaps LEFT_TO and RIGHT_TO
     * before any layout or background choice.
     */
    public enum POS {
        ABOVE,
        BELOW,
        LEFT_TO,
        RIGHT_TO
    }

    /**
     * Chooses which arrow drawable is used for ABOVE and BELOW tips; LEFT_TO, RIGHT_TO and
     * noBackground tips ignore it.
     */
    public enum TYPE {
        MIDDLE,
        LEFT,
        RIGHT
    }

    /**
     * Animates out each tracked tip that is visible, then empties the map, so later create calls
     * build new views.
     */
    public void clearAll() {
        if (!this.map.isEmpty()) {
            for (Map.Entry<String, View> entry : this.map.entrySet()) {
                dismiss(entry.getValue());
            }
        }
        this.map.clear();
    }

    /**
     * Returns null when create fails. When the anchor already has a tip, the stored view is
     * returned and its popup animation plays again.
     */
    public View show(Context context, View fixedObject, String txt, POS pos, TYPE type, ALIGN align, boolean noBackground, int offsetX, int offsetY, ViewGroup rootLayout, boolean isAbsPos) {
        View tipView = create(context, fixedObject, txt, pos, type, align, noBackground, offsetX, offsetY, rootLayout, isAbsPos);
        if (tipView == null) {
            return null;
        }
        AnimationHelper.popup(tipView, ANIM_DURATION).start();
        return tipView;
    }

    /**
     * Defaults to a middle arrow type and centered alignment.
     */
    public View show(Context context, View fixedObject, String txt, POS pos, boolean noBackground, int offsetX, int offsetY, ViewGroup rootLayout, boolean isAbsPos) {
        return show(context, fixedObject, txt, pos, TYPE.MIDDLE, ALIGN.CENTER, noBackground, offsetX, offsetY, rootLayout, isAbsPos);
    }

    /**
     * Same defaults as above, with the arrow background kept.
     */
    public View show(Context context, View fixedObject, String txt, POS pos, int offsetX, int offsetY, ViewGroup rootLayout, boolean isAbsPos) {
        return show(context, fixedObject, txt, pos, TYPE.MIDDLE, ALIGN.CENTER, false, offsetX, offsetY, rootLayout, isAbsPos);
    }

    /**
     * Needs a non-null anchor and root layout; if either is null, it logs and returns null.
     */
    public View create(Context context, View fixedObject, String txt, POS _pos, TYPE type, ALIGN align, boolean noBackground, int offsetX, int offsetY, ViewGroup rootLayout, boolean isAbsPos) {
        if (fixedObject == null || rootLayout == null) {
            Mlog.e(TAG, "Unable to create a tip");
            return null;
        } else if (this.map.containsKey(fixedObject.toString())) {
            return this.map.get(fixedObject.toString());
        } else {
            // Inflating with attachToRoot false gives the tip the root's layout params without
            // attaching it; addView below does the attaching.
            final TextView tipView = (TextView) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.hint, rootLayout, false);
            POS pos = _pos;
            // mirror horizontal positions for right-to-left layouts
            if (UIHelper.isRTL()) {
                Mlog.d(TAG, "1st isRTL check passed");
                if (POS.LEFT_TO == _pos) {
                    pos = POS.RIGHT_TO;
                } else if (POS.RIGHT_TO == _pos) {
                    pos = POS.LEFT_TO;
                }
            }
            // The background follows the mirrored pos, so in RTL a LEFT_TO request gets the
            // RIGHT_TO arrow.
            setToolTipType(tipView, pos, type, noBackground);
            tipView.setText(txt);
            // The tip is added and laid out hidden, then revealed later by the
            // popup animation.
            tipView.setVisibility(View.INVISIBLE);
            rootLayout.addView(tipView);
            // Translation moves the tip from its layout position in rootLayout. Without isAbsPos
            // the anchor coordinates are relative to the anchor's own parent.
            Point point = getCoords(fixedObject, tipView, pos, align, offsetX, offsetY, isAbsPos);
            tipView.setTranslationX((float) point.x);
            tipView.setTranslationY((float) point.y);
            Mlog.d(TAG, "POS POINT: Point=" + point.toString());
            // Tapping the tip animates it out, but its map entry remains. A later create for the
            // same anchor returns this view, and open can show it again.
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FloatingTips.this.dismiss(tipView);
                }
            });
            this.map.put(fixedObject.toString(), tipView);
            return tipView;
        }
    }

    /**
     * Returns false and does nothing for null or non-visible tips; it does not touch the map.
     */
    private boolean dismiss(View tipView) {
        if (tipView == null || !isVisible(tipView)) {
            return false;
        }
        AnimationHelper.popout(tipView, ANIM_DURATION).start();
        return true;
    }

    /**
     * Runs dismiss on the anchor's tip and removes its entry, so the next create for that anchor
     * inflates a new tip.
     */
    public boolean findAndDismiss(View view) {
        if (!this.map.containsKey(view.toString())) {
            return false;
        }
        dismiss(this.map.get(view.toString()));
        this.map.remove(view.toString());
        return true;
    }

    /**
     * Takes a map key, which is an anchor's toString. Unlike dismiss(View), it runs popout whether
     * or not the tip is visible, and it keeps the entry.
     */
    public boolean dismiss(String id) {
        if (TextUtils.isEmpty(id) || !this.map.containsKey(id)) {
            return false;
        }
        AnimationHelper.popout(this.map.get(id), ANIM_DURATION).start();
        return true;
    }

    /**
     * Plays the popup animation on any tip view, including one left in the map after a dismiss.
     */
    public void open(View tipView) {
        if (tipView != null) {
            AnimationHelper.popup(tipView, ANIM_DURATION).start();
        }
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public static boolean isVisible(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Looks up a tip by anchor key; an unknown key gives null.
     */
    public View find(String id) {
        return this.map.containsKey(id) ? this.map.get(id) : null;
    }

    /**
     * Returns the translation for the tip. Example: ABOVE with CENTER, anchor left 100, width 200,
     * top 500, tip 120x40 gives x = (200-120)/2+100 = 140 and y = 500-40 = 460.
     */
    private static Point getCoords(View fixedObject, View tipView, POS pos, ALIGN align, int offsetX, int offsetY, boolean isAbsPos) {
        Point point = new Point(0, 0);
        // Sets the measured width and height that the position math below reads.
        tipView.measure(-2, -2);
        Mlog.d(TAG, "fixedObject top=" + fixedObject.getTop() + " left=" + fixedObject.getLeft() + " right=" + fixedObject.getRight() + " height=" + fixedObject.getHeight() + " width=" + fixedObject.getWidth());
        int left = fixedObject.getLeft();
        int right = fixedObject.getRight();
        int top = fixedObject.getTop();
        int bottom = fixedObject.getBottom();
        // Replaces parent-relative bounds with on-screen bounds, keeping the same width and
        // height.
        if (isAbsPos) {
            int[] location = new int[2];
            fixedObject.getLocationOnScreen(location);
            left = location[0];
            right = left + fixedObject.getWidth();
            top = location[1];
            bottom = top + fixedObject.getHeight();
        }
        switch (pos) {
            case ABOVE:
                point.x = getXOffset(fixedObject, tipView, align) + left;
                point.y = top - tipView.getMeasuredHeight();
                Mlog.d(TAG, "POS_ABOVE: Point=" + point.toString());
                break;
            case BELOW:
                point.x = getXOffset(fixedObject, tipView, align) + left;
                point.y = bottom;
                Mlog.d(TAG, "POS_BELOW: Point=" + point.toString());
                break;
            case LEFT_TO:
                // Places the tip's right edge on the anchor's left edge and centres it vertically.
                point.x = left - tipView.getMeasuredWidth();
                point.y = getYOffset(fixedObject, tipView) + top;
                Mlog.d(TAG, "POS_LEFT_TO: Point=" + point.toString());
                break;
            case RIGHT_TO:
                // Places the tip's left edge on the anchor's right edge.
                point.x = right;
                point.y = getYOffset(fixedObject, tipView) + top;
                Mlog.d(TAG, "POS_RIGHT_TO: Point=" + point.toString());
                break;
        }
        // In RTL, offsetX is negated and then the whole x is negated. For example, x 140 with
        // offsetX 10 becomes 140-10 = 130 and then -130.
        if (UIHelper.isRTL()) {
            Mlog.d(TAG, "RTL MODE OFFSET");
            offsetX = -offsetX;
        }
        point.x += offsetX;
        point.y += offsetY;
        if (UIHelper.isRTL()) {
            point.x = -point.x;
        }
        return point;
    }

    /**
     * Horizontal shift of the tip within the anchor width. Anchor 200 and tip 120 give 40 for
     * CENTER, 0 for LEFT and EMPTY, and 80 for RIGHT.
     */
    private static int getXOffset(View fixedObject, View tipView, ALIGN align) {
        int xOffset = 0;
        switch (align) {
            case CENTER:
                xOffset = (fixedObject.getWidth() - tipView.getMeasuredWidth()) / 2;
                break;
            case LEFT:
                xOffset = 0;
                break;
            case RIGHT:
                xOffset = fixedObject.getWidth() - tipView.getMeasuredWidth();
                break;
        }
        return xOffset;
    }

    /**
     * Centres the tip vertically on the anchor. Anchor height 60 and tip 40 give 10; a tip taller
     * than the anchor gives a negative shift.
     */
    private static int getYOffset(View fixedObject, View tipView) {
        return (fixedObject.getHeight() - tipView.getMeasuredHeight()) / 2;
    }

    /**
     * noBackground takes priority over pos and type and always uses the arrowless drawable.
     */
    private static void setToolTipType(View tipView, POS pos, TYPE type, boolean noBackground) {
        if (noBackground) {
            setToolTipNoArrowBackground(tipView);
            return;
        }
        switch (pos) {
            case ABOVE:
                setToolTipAboveBackground(tipView, type);
                return;
            case BELOW:
                setToolTipBelowBackground(tipView, type);
                return;
            case LEFT_TO:
                setToolTipLeftToBackground(tipView);
                return;
            case RIGHT_TO:
                setToolTipRightToBackground(tipView);
                return;
            default:
                return;
        }
    }

    /**
     * ABOVE tips use the tooltip_arrow_down drawables.
     */
    private static void setToolTipAboveBackground(View tipView, TYPE type) {
        switch (type) {
            case MIDDLE:
                tipView.setBackgroundResource(R.drawable.tooltip_arrow_down);
                return;
            case LEFT:
                // In RTL the LEFT and RIGHT types swap drawables, so LEFT uses the right-hand
                // variant; the BELOW case below does the same.
                if (UIHelper.isRTL()) {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_down_right);
                    return;
                } else {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_down_left);
                    return;
                }
            case RIGHT:
                if (UIHelper.isRTL()) {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_down_left);
                    return;
                } else {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_down_right);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * BELOW tips use the tooltip_arrow_up drawables.
     */
    private static void setToolTipBelowBackground(View tipView, TYPE type) {
        switch (type) {
            case MIDDLE:
                tipView.setBackgroundResource(R.drawable.tooltip_arrow_up);
                return;
            case LEFT:
                if (UIHelper.isRTL()) {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_up_right);
                    return;
                } else {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_up_left);
                    return;
                }
            case RIGHT:
                if (UIHelper.isRTL()) {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_up_left);
                    return;
                } else {
                    tipView.setBackgroundResource(R.drawable.tooltip_arrow_up_right);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * A tip placed LEFT_TO the anchor uses tooltip_arrow_right, and one placed RIGHT_TO uses
     * tooltip_arrow_left.
     */
    private static void setToolTipLeftToBackground(View tipView) {
        tipView.setBackgroundResource(R.drawable.tooltip_arrow_right);
    }

    private static void setToolTipRightToBackground(View tipView) {
        tipView.setBackgroundResource(R.drawable.tooltip_arrow_left);
    }

    private static void setToolTipNoArrowBackground(View tipView) {
        tipView.setBackgroundResource(R.drawable.tooltip_no_arrow);
    }
}
