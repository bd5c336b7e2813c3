/*
 * Builds Android property animators that show, hide, resize, recolour and cross-fade views,
 * returning them unstarted so the caller can add listeners, chain them and start them. Several
 * builders change the view as soon as they are called, setting alpha to 0, visibility to VISIBLE
 * or height to 0. A view built for but not yet animated stays in that changed state. The hiding
 * animators end by changing visibility: fade-out leaves the view INVISIBLE, keeping its space,
 * while collapse, cross-fade and popout leave it GONE.
 */
package com.zallavia.android.base.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

public class AnimationHelper {

    public static final int REMOVE_FRAGMENT_DURATION = 200;
    public static final int REMOVE_FRAGMENT_DURATION_FADEOUT = 100;

    /**
     * Runs a fraction from 0 to 1 and blends red, green and blue linearly. The alpha of both
     * colours is ignored, so every frame is opaque.
     */
    public static ValueAnimator getColorAnimation(final View view, final int startColor, final int endColor) {
        ValueAnimator v = ValueAnimator.ofFloat(0,1);
        v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Example: a start red of 200 and an end red of 40 give 0.25*40 + 0.75*200 = 160
                // at progress 0.25. The int cast truncates any fraction.
                int red = (int)Math.abs(progress*Color.red(endColor) + (1f-progress)*Color.red(startColor));
                int green = (int)Math.abs(progress*Color.green(endColor) + (1f - progress) * Color.green(startColor));
                int blue = (int)Math.abs(progress*Color.blue(endColor) + (1f - progress) * Color.blue(startColor));
                view.setBackgroundColor(Color.rgb(red, green, blue));
                view.requestLayout();
            }
        });
        return v;
    }

    /**
     * The animation starts from the height measured by the last layout, so a view that was never
     * measured starts at 0.
     */
    public static ValueAnimator getCollapseViewAnimation(final View view, Animator.AnimatorListener listener) {
        final int currentHeight = view.getMeasuredHeight();
        ValueAnimator v = ValueAnimator.ofInt(currentHeight,0);
        v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int h = (int)animation.getAnimatedValue();
                // On the last frame the view becomes GONE instead of getting height 0, so its
                // layout params keep the height from the previous frame.
                if(animation.getAnimatedFraction() == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = h;
                    view.requestLayout();
                }
            }
        });
        v.addListener(listener);
        return v;
    }

    /**
     * Measuring at the parent's inner width with an unbounded height finds the target height
     * before the view is shown.
     * The height is then forced to 0 and made VISIBLE, so the first frame does not flash at full
     * size.
     */
    public static ValueAnimator getExpandViewAnimation(final View view, Animator.AnimatorListener listener) {
        View parent = (View) view.getParent();
        // Example: a parent 400 wide with 16 of padding on each side gives an exact width of 368.
        // The parent must already have a width from layout.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int finalHeight = view.getMeasuredHeight();
        //Minimize layout size:
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        ValueAnimator v = ValueAnimator.ofInt(0,finalHeight);
        v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentHeight = (int)animation.getAnimatedValue();
                ViewGroup.LayoutParams lParams = view.getLayoutParams();
                // On the last frame the height returns to WRAP_CONTENT instead of staying at the
                // measured number, so the view can still grow or shrink with its content
                // afterwards.
                if(animation.getAnimatedFraction() == 1) {
                    lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                else {
                    lParams.height = currentHeight;
                }
                view.requestLayout();

            }
        });
        v.addListener(listener);
        return v;
    }

    /**
     * Only the end value is given, so the animation runs from the alpha of 0 set just above to 1.
     */
    public static ObjectAnimator getFadeInAnim(final View view, long duration) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1);
        anim.setDuration(duration);
        return anim;
    }

    public static ObjectAnimator getFadeOutAnim(final View view, long duration) {
        // The animation starts from whatever alpha the view has now.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        return anim;
    }

    /**
     * Each half gets duration/2 by integer division, so 301 ms gives 150 ms for fading out and 150
     * ms for fading in.
     */
    public static AnimatorSet getSwitchViewCrossFadeAnim(final View viewOut, final View viewIn, long duration){
        ObjectAnimator out = ObjectAnimator.ofFloat(viewOut, "alpha", 0);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                viewOut.setVisibility(View.GONE);
            }
        });
        out.setDuration(duration/2);
        ObjectAnimator in = ObjectAnimator.ofFloat(viewIn, "alpha", 1);
        in.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // viewIn becomes VISIBLE only when its half starts, after viewOut is already GONE,
                // so the two never take layout space together.
                viewIn.setAlpha(0);
                viewIn.setVisibility(View.VISIBLE);

            }
        });
        in.setDuration(duration/2);
        AnimatorSet out_in = new AnimatorSet();
        out_in.playSequentially(out, in);
        return out_in;
    }

    public static ObjectAnimator popup(final View view, long duration) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 0,1);
        PropertyValuesHolder pvhSx = PropertyValuesHolder.ofFloat("scaleX", 0,1);
        PropertyValuesHolder pvhSy = PropertyValuesHolder.ofFloat("scaleY", 0,1);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhA, pvhSx, pvhSy);
        anim.setDuration(duration);
        // OvershootInterpolator carries the scale past 1 before it settles back, giving a bounce.
        anim.setInterpolator(new OvershootInterpolator());
        return anim;
    }

    public static ObjectAnimator popout(final View view, long duration) {
        PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 1,0);
        PropertyValuesHolder pvhSx = PropertyValuesHolder.ofFloat("scaleX", 1,0);
        PropertyValuesHolder pvhSy = PropertyValuesHolder.ofFloat("scaleY", 1,0);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhA, pvhSx, pvhSy);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        // AnticipateOvershootInterpolator first moves the values slightly back past their start,
        // so the view swells a little before it shrinks to scale 0.
        anim.setInterpolator(new AnticipateOvershootInterpolator());
        return anim;
    }
}
