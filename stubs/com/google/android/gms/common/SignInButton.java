/*
 * Stand-in for Play services' Google sign-in button (com.google.android.gms.common.SignInButton):
 * a plain button that keeps the size and colour scheme it is given.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    private final Button button;
    private int size = SIZE_STANDARD;
    private int colorScheme = COLOR_DARK;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateText();
    }

    public void setSize(int size) {
        this.size = size;
        updateText();
    }

    public void setColorScheme(int colorScheme) {
        // In this stub the scheme is only stored and the button's look stays the same; in Play
        // services it switches the dark or light styling.
        this.colorScheme = colorScheme;
    }

    public int getSize() {
        return size;
    }

    public int getColorScheme() {
        return colorScheme;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        button.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                performClick();
            }
        });
    }

    private void updateText() {
        button.setText(size == SIZE_ICON_ONLY ? "G" : size == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }
}
