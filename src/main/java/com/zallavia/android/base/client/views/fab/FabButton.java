/*
 * Image button drawn as a circle in the app's accent colour, with a darker circle while pressed
 * and the button's own icon on top. The constructor keeps the icon set in the layout, derives the
 * pressed colour from the normal one and builds the background. updateBackground rebuilds the
 * background from the current colour fields.
 */
package com.zallavia.android.base.client.views.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zallavia.android.pain.R;

/**
 * Round floating action button: an oval background in the normal colour, a darker one while
 * pressed, and the icon from getIconDrawable on top.
 */
public class FabButton extends ImageButton {
    int mColorNormal;
    int mColorPressed;

    private Drawable mIconDrawable;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after super has applied the layout attributes, so this is the image given in XML,
        // or null when none was set.
        mIconDrawable = getDrawable();
        mColorNormal = getResources().getColor(R.color.sgColorAccent);
        mColorPressed = darken(mColorNormal);
        updateBackground();
    }

    void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed circle has to be
        // added before the empty state set, which matches every state.
        background.addState(new int[] {android.R.attr.state_pressed}, createCircle(mColorPressed));
        background.addState(new int[0], createCircle(mColorNormal));
        setBackgroundDrawable(background);
        setImageDrawable(getIconDrawable());
    }

    Drawable getIconDrawable() {
        return mIconDrawable;
    }

    private static Drawable createCircle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        circle.getPaint().setAntiAlias(true);
        return circle;
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales the HSV value by 0.9 and keeps hue, saturation and alpha: a colour with value 1.0
        // comes out with value 0.9.
        hsv[2] *= 0.9f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
