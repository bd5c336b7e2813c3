/*
 * A floating action button that holds two rotating icons and shows the expand icon or the collapse
 * icon depending on isShowExpandedIcon. showExpandedIcon and showCollapsedIcon spin the current
 * icon between 0 and 135 degrees with an overshoot over 300 ms. When the spin ends, each flips the
 * flag, resets the newly chosen icon to 0 degrees and calls updateBackground, so the other icon is
 * displayed.
 */
package com.zallavia.android.base.client.views.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.OvershootInterpolator;

import com.zallavia.android.base.client.views.fab.FloatingActionsMenu.RotatingDrawable;
import com.zallavia.android.pain.R;

public class AddFabButton extends FabButton {
    public RotatingDrawable expandIconDrawable;
    public RotatingDrawable collapseIconDrawable;

    /**
     * False by default, so the collapse icon is drawn first.
     */
    boolean isShowExpandedIcon;

    public AddFabButton(Context context, int expandResourceId, int collapsResourceId) {
        super(context, null);

        expandIconDrawable = new RotatingDrawable(getResources().getDrawable(expandResourceId));
        collapseIconDrawable = new RotatingDrawable(getResources().getDrawable(collapsResourceId));

    }

    public void setAddButtonColors(int colorNormal, int colorPressed) {
        // Colors are stored only when they differ, but updateBackground runs on every call either
        // way.
        if (mColorNormal != colorNormal) {
            mColorNormal = colorNormal;

        }
        if (mColorPressed != colorPressed) {
            mColorPressed = colorPressed;

        }

        updateBackground();
    }


    @Override
    RotatingDrawable getIconDrawable() {
        // When the chosen icon is null, a new ic_add_white drawable is built on each call.
        return  isShowExpandedIcon ? (expandIconDrawable == null ? new RotatingDrawable(getResources().getDrawable(R.drawable.ic_add_white))
                : expandIconDrawable) : (collapseIconDrawable == null ? new RotatingDrawable(getResources().getDrawable(R.drawable.ic_add_white))
                : collapseIconDrawable);
    }

    public void showCollapsedIcon(){
        RotatingDrawable icon =  getIconDrawable();
        Animator collapseAnimator;
        OvershootInterpolator interpolator = new OvershootInterpolator();
        long duration = 300;
        // Turns the displayed icon from 135 degrees back to 0; the overshoot swings briefly past 0
        // before it settles.
        ObjectAnimator collapseRotationAnimator = ObjectAnimator.ofFloat(icon, "rotation", 135f, 0f);
        collapseRotationAnimator.setDuration(duration);
        collapseRotationAnimator.setInterpolator(interpolator);
        collapseAnimator = collapseRotationAnimator;
        collapseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isShowExpandedIcon = false;
                // The flag has just flipped, so this resets the other icon; for example, after
                // showExpandedIcon the collapse icon has turned 0 to 135, then the expand icon is
                // shown at 0.
                getIconDrawable().setRotation(0f);
                updateBackground();

            }
        });
        collapseAnimator.start();
    }

    public void showExpandedIcon(){
        RotatingDrawable icon =  getIconDrawable();
        Animator expandAnimator;
        OvershootInterpolator interpolator = new OvershootInterpolator();
        long duration = 300;
        ObjectAnimator expandRotationAnimator = ObjectAnimator.ofFloat(icon, "rotation", 0f, 135f);
        expandRotationAnimator.setDuration(duration);
        expandRotationAnimator.setInterpolator(interpolator);
        expandAnimator = expandRotationAnimator;
        expandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isShowExpandedIcon = true;
                getIconDrawable().setRotation(0f);
                updateBackground();

            }
        });
        expandAnimator.start();
    }
}
