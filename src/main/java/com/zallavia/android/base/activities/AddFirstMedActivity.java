/*
 * Shows a screen inviting the user to add a first medicine, with an intro animation and two exits.
 * onAddMedClicked runs an on-boarding experiment, and the chosen variant sets the action string
 * passed to openAddMed. openAddMed records analytics events and opens WizardActivity flagged with
 * ADD_FIRST_MED. Skipping or pressing back opens MainActivity instead, and each exit finishes this
 * activity. Each time the window gains focus, a delayed call shrinks the image area to half its
 * height and then fades in the add-medicine text.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.pain.R;

public class AddFirstMedActivity extends DefaultFragmentActivityActionBar
{
    /**
     * Intent extra key, set to true when WizardActivity is opened from this screen.
     */
    public static final String ADD_FIRST_MED = "ADD_FIRST_MED";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_first_med);
        setStatusBarColorCompat(getResources().getColor(R.color.sgColorAccent));

    }

    public void onAddMedClicked(View v)
    {
        Apptimize.track("Add 1st med screen - add med clicked");

        // The two branches differ only in the action string, which WizardActivity receives as
        // "ON_BOARDING_EXPERIMENT".
        Apptimize.runTest("On-Boarding flow experiment V3", new ApptimizeTest() {
            @Override
            public void baseline() {
                openAddMed("ON_BOARDING_EXPERIMENT_NO_INSTRUCTIONS");
            }

            public void variation1() {
                openAddMed("ON_BOARDING_EXPERIMENT_3_TOOLTIPS");

            }
        });
    }


    final void openAddMed(String action){
        MixpanelWrapper mixpanelWrapper;
        AloomaWrapper aloomaWrapper = new AloomaWrapper();
        aloomaWrapper.trackEvent("add medicine", "add 1st med screen");

        mixpanelWrapper = new MixpanelWrapper(AddFirstMedActivity.this);
        mixpanelWrapper.addProperty("_Source", "instructions screen");
        mixpanelWrapper.trackEvent("Add Medicine");


        UninstallIoWrapper wrapper = new UninstallIoWrapper(this);
        wrapper.addProperty("come from", "tour");
        wrapper.trackEvent("add first medicine");

        Intent intent = new Intent(AddFirstMedActivity.this, WizardActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing WizardActivity in the
        // task instead of stacking a new copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ADD_FIRST_MED, true);
        intent.putExtra("ON_BOARDING_EXPERIMENT", action);
        intent.putExtra("INITIATOR", "add first med");
        startActivity(intent);
        finish();

    }

    public void onNoThanksClicked(View v)
    {
        Apptimize.track("Add 1st med screen - go to app clicked");

        AloomaWrapper aloomaWrapper = new AloomaWrapper();
        aloomaWrapper.trackEvent("add 1st med skip");

        MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(AddFirstMedActivity.this);
        mixpanelWrapper.trackEvent("Skip Add 1st Med");

        openMain();
    }

    @Override
    public void onBackPressed()
    {
        // Back runs the default handling and then opens MainActivity, so leaving this screen
        // always ends on the main screen.
        super.onBackPressed();
        openMain();
    }

    private void openMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Set on the first run so that later focus gains do not restart the animation.
     */
    private boolean isAnimationStarted = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus can be gained many times, and each gain schedules a call 500 ms later; the flag in
        // startAnimationsDelayed keeps the animation to one run.
        if (hasFocus)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        startAnimationsDelayed();
                    } catch (Exception ex)
                    {

                    }
                }
            }, 500);
        }


    }

    final void startAnimationsDelayed()
    {

        final View imageContainer = findViewById(R.id.add_first_med_image_container);
        View contentContainer = findViewById(R.id.add_first_med_content_container);
        final TextView textAddMed = (TextView) findViewById(R.id.textAddMed);

        if (isAnimationStarted == false)
        {
            isAnimationStarted = true;

            // Sizes come from the laid-out image container, and the target is half of it, e.g. 600
            // px shrinks to 300 px.
            final int maxHeight = imageContainer.getHeight();
            final int minHeight = maxHeight / 2;

            contentContainer.getLayoutParams().height = maxHeight;
            imageContainer.getLayoutParams().height = maxHeight;
            // New wrap_content params with zero weight replace the container's old params, and the
            // animator then sets its height directly.
            imageContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            final ValueAnimator anim = ValueAnimator.ofInt(imageContainer.getMeasuredHeight(), minHeight);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int currentValue = (Integer) animation.getAnimatedValue();

                    // The final frame is skipped, so the height stays at the value of the frame
                    // before the end.
                    if (animation.getAnimatedFraction() != 1)
                    {
                        imageContainer.getLayoutParams().height = currentValue;
                        imageContainer.requestLayout();
                    }
                }
            });

            anim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    textAddMed.setVisibility(View.VISIBLE);
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(textAddMed, "alpha", 0f, 1f);
                    fadeIn.setDuration(1000);
                    fadeIn.start();
                }
            });

            // The shrink lasts 1.4 s, so with the 500 ms delay the text starts fading in about 1.9
            // s after focus.
            anim.setDuration(1400);
            anim.start();
        }

    }
}
