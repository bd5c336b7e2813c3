/*
 * A collapsible card for a vertical form that stacks a title, a one-line summary and a content
 * area, inflated from layout ids the subclass sets in setLayoutResources. Tapping the title
 * switches between expanded and collapsed. Collapsing fades the content out and shows the summary
 * if it has text, and tapping the summary expands the card again. Error mode marks the title
 * selected and fades in a red hint. Subclasses supply validation and refreshing, and reach the
 * host through listener, which is the Context cast to ViewCardListener.
 */
package com.zallavia.android.base.client.views.addmed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.PreDefinedMedicineOld;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.pain.R;

public abstract class ViewCard extends LinearLayout {

    /**
     * Set in initOnCreate by casting the Context; it stays null in layout-editor edit mode, where
     * the cast is skipped.
     */
    protected ViewCardListener listener;

    TextView summaryView;
    /**
     * Flipped before each animation starts, so animator callbacks can check it and drop work that
     * a later toggle has made stale.
     */
    boolean isCollapsed;
    TextView hintView;

    private View titleView;

    private View contentView;

    private int contentLayoutId;

    private boolean isErrorMode;
    private int titleLayoutId;
    private ImageView titleIcon;

    /**
     * Read only once, during initOnCreate, so a subclass must call setSummaryLayoutId inside
     * setLayoutResources for it to take effect.
     */
    private int summaryLayoutId = R.layout.card_summary_generic;


    /**
     * Runs from the ViewCard constructor, before subclass field initializers have run; it must set
     * the content layout id (no default) and may set title and summary ids, because inflation
     * follows right after.
     */
    public abstract void setLayoutResources();

    /**
     * Responsible for the overall validation with all required
     * tests being performed against underlying data.
     *
     * @param updateHintText
     * @return true if data in this specific card passed validation rules, otherwise false.
     */
    public abstract boolean validate(boolean updateHintText);

    /**
     * When some changes were made, you might want to update the views again.
     * an example was when using AutoConfig then setting name, type, and interval
     * then we want all the cards to be refreshed.
     */
    public abstract void refreshViews();

    /**
     * Returns a {@link android.view.View} instance of the Title layout that is used in this the card
     *
     * @return instance of the Title view of this object.
     */
    public View getTitleView() {
        return titleView;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Validate data against required conditions of this card.
     *
     * @return null if no errors found, otherwise will return a string with details.
     */
    public abstract String getValidationFailedMessage();


    public ViewCard(Context context) {
        super(context);
        initOnCreate();
    }

    public ViewCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOnCreate();
    }

    /**
     * Collapses the current view using an animation.
     * This will set the card visibility to {@link android.view.View#GONE}
     */
    public void collapse() {
        // The guard makes a second collapse a no-op, so it cannot restart the fade.
        if (!isCollapsed) {
            isCollapsed = true;

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(getContentView(), "alpha", 1f, 0f);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // If expand ran before this fade ended, isCollapsed is false again, so this
                    // returns instead of hiding content that is being shown.
                    if (!isCollapsed)
                        return;
                    getContentView().setVisibility(View.GONE);
                    // A card with empty summary text collapses down to just its title.
                    if (!TextUtils.isEmpty(summaryView.getText()))
                        summaryView.setVisibility(View.VISIBLE);
                }
            });

            animatorSet.play(alphaAnimation); //add all other animation here
            animatorSet.start();

            if (isHintVisible())
                hideHint();

            if (titleIcon != null)
                titleIcon.setImageResource(R.drawable.big_arrow_down);
        }
    }

    /**
     * Expands the current View, This will set the card visibility to {@link android.view.View#VISIBLE}
     */
    public void expand() {
        if (isCollapsed) {
            isCollapsed = false;
            // Content is left at alpha 0 by collapse; INVISIBLE keeps it unseen until the fade
            // starts and makes it VISIBLE.
            getContentView().setVisibility(INVISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(getContentView(), "alpha", 0f, 1f);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    getContentView().setVisibility(View.VISIBLE);
                    // The summary is hidden at once when the fade starts, with no fade of its own.
                    summaryView.setVisibility(GONE);
                }
            });
            animatorSet.play(alphaAnimation); //add all other animation here
            animatorSet.start();

            if (titleIcon != null)
                titleIcon.setImageResource(R.drawable.big_arrow_up);
        }
    }

    /**
     * Highlight the text view with an error indication, usually that will be done
     * with changing the color of the text.
     */
    public void highlightOnerror() {
        if (!isErrorMode) {
            isErrorMode = true;
            // Only the selected state is toggled here; any visual change comes from the title
            // layout's drawables.
            titleView.setSelected(true);
            hintView.setTextColor(0xFFE36C6C);

            showHint();
        }
    }

    /**
     * Clears the error color indication on this view.
     */
    public void clearHighlightOnError() {
        if (isErrorMode) {
            isErrorMode = false;
            titleView.setSelected(false);
            hintView.setTextColor(0xFF686868);

            hideHint();
        }

        // Runs on every call, even when not in error mode, leaving a single space rather than
        // empty text.
        getHintView().setText(" ");
    }

    protected void initOnCreate() {
        // Skipped in edit mode so the card can render in the layout preview; any cast failure is
        // rethrown as ClassCastException with a clearer message.
        try {
            if (!isInEditMode())
                listener = (ViewCardListener) getContext();
        } catch (Exception e) {
            throw new java.lang.ClassCastException("Context must implement ViewCardListener");
        }
        // Must come before the inflations below, which read the ids this call sets.
        setLayoutResources();
        setOrientation(VERTICAL);

        isCollapsed = false;

        // Inflated with a null root, so the layout's root params are ignored and addView applies
        // LinearLayout defaults; the title is added first, so it sits on top.
        titleView = LayoutInflater.from(getContext()).inflate(getTitleLayoutId(), null);
        addView(titleView);

        titleView.setClickable(true);
        titleView.setFocusable(true);
        titleView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Toggling on ACTION_UP means one tap equals one toggle; returning false leaves
                // the event unconsumed, so normal click handling still runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isCollapsed)
                        expand();
                    else
                        collapse();
                }
                return false;
            }
        });

        // The hint lives inside the title layout and starts hidden when that layout has one.
        hintView = (TextView) getTitleView().findViewById(R.id.card_title_hint);
        if (hintView != null)
            hintView.setVisibility(GONE);

        // The summary layout's root must itself be a TextView because of this cast.
        summaryView = (TextView) LayoutInflater.from(getContext()).inflate(summaryLayoutId, null);
        summaryView.setVisibility(GONE);
        addView(summaryView);
        summaryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });

        contentView = LayoutInflater.from(getContext()).inflate(getContentLayoutId(), null);
        addView(contentView);

        // Searched across the whole card and may be null; collapse and expand check for null
        // before swapping the arrow drawable.
        titleIcon = (ImageView) findViewById(R.id.card_title_icon);
    }

    /**
     * Fades the title hint from 0 to 1, going INVISIBLE first so it is never seen at full alpha
     * before the animation begins.
     */
    public void showHint() {
        if (!isHintVisible()) {
            // For the med-friend content layout, its inline hint is hidden while the title hint
            // shows.
            if(contentLayoutId == R.layout.cardview_medfriend){
                contentView.findViewById(R.id.med_friend_hint).setVisibility(GONE);
            }
            hintView.setVisibility(INVISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(hintView, "alpha", 0f, 1f);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    hintView.setVisibility(View.VISIBLE);
                }
            });
            animatorSet.play(alphaAnimation); //add all other animation here
            animatorSet.start();
        }
    }

    public void hideHint() {
        if (isHintVisible()) {
            // The inline med-friend hint comes back only when the user list's adapter is empty.
            if(contentLayoutId == R.layout.cardview_medfriend && ((ListView) contentView.findViewById(R.id.cardview_medfriend_userlist)).getAdapter().isEmpty())
                contentView.findViewById(R.id.med_friend_hint).setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(hintView, "alpha", 1f, 0f);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hintView.setVisibility(View.GONE);
                }
            });
            animatorSet.play(alphaAnimation); //add all other animation here
            animatorSet.start();
        }
    }

    protected void setSummaryText(String summary) {
        summaryView.setText(summary);
    }

    public void showSummary() {
        // Any state other than VISIBLE, including GONE, starts a fade-in from alpha 0.
        if (summaryView.getVisibility() != VISIBLE) {
            summaryView.setVisibility(INVISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(summaryView, "alpha", 0f, 1f);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    summaryView.setVisibility(View.VISIBLE);
                }
            });
            animatorSet.play(alphaAnimation); //add all other animation here
            animatorSet.start();
        }
    }

    public void hideSummary() {
        if (summaryView.getVisibility() == VISIBLE) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(summaryView, "alpha", 1f, 0f);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    summaryView.setVisibility(View.GONE);
                }
            });
            animatorSet.play(alphaAnimation); //add all other animation here
            animatorSet.start();
        }
    }

    /**
     * Only VISIBLE counts, so a hint still INVISIBLE just before its fade starts reports false.
     */
    public boolean isHintVisible() {
        return hintView.getVisibility() == VISIBLE;
    }

    public TextView getHintView() {
        return hintView;
    }

    public interface ViewCardListener {

        public void refreshCards();

        public void autoConfigureGroup(PreDefinedMedicineOld predefined);

        public boolean validateData();

        public void hideKeyboard();

        public void showPredefinedScheduleDialog(PreDefinedMedicineOld predefined);

        public void onDataChangedByUser(boolean isChanged, String name);

        public boolean isEditMedicineMode();

        public boolean isMedNameAutocompleteEnabled();

        public boolean isFirstTimeLaunched();

        public void addMixpanelProperty(String property, String param);

        public void addNewDoctor();

        public ScheduleGroup getGroup();
    }

    public void setTitleLayoutId(int resourceId) {
        this.titleLayoutId = resourceId;
    }

    public void setSummaryLayoutId(int resourceId) {
        this.summaryLayoutId = resourceId;
    }

    public void setContentLayoutId(int resourceId) {
        this.contentLayoutId = resourceId;
    }

    public int getTitleLayoutId() {
        // An unset id (0) falls back to the generic title layout and is stored for later calls.
        if (titleLayoutId == 0)
            titleLayoutId = R.layout.card_title_generic;
        return titleLayoutId;
    }

    public int getContentLayoutId() {
        return contentLayoutId;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public boolean isErrorMode() {
        return isErrorMode;
    }

    public View getSummaryView() {
        return summaryView;
    }

    /**
     * Forwards to the host, so it needs listener to be set and cannot work in edit mode.
     */
    public ScheduleGroup getGroup() {
        return listener.getGroup();
    }
}
