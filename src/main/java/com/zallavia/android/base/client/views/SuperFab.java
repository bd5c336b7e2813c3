/*
 * Builds a floating action button that opens into a tinted overlay, a main label and a column of
 * extra action lines, and closes back. Constructors inflate the layout and look up the child
 * views. The first measure pass then builds one expand and one collapse AnimatorSet from measured
 * sizes, adding scale animators for each line. expand, collapse and specialCollapse cancel one
 * set, start the other and flip isExpanded; the main button, its label and the overlay drive them
 * through click listeners. A hosting context that implements onFabClickListener is told about
 * every main button or label click.
 */
package com.zallavia.android.base.client.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.client.views.fab.FabButton;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public class SuperFab extends RelativeLayout {
	
	ImageButton fabIconCollapsed;
    ImageButton fabIconExpanded;
    RelativeLayout tintOverlay;
    TextView mainFabLabel;
    ViewGroup dynamicLinseContainer;
    private FabButton mainButton;
    /**
     * Built once in initAnim, so expand, collapse and specialCollapse depend on the first measure
     * pass having run.
     */
    private AnimatorSet expandAnimation;
    private AnimatorSet collapseAnimation;
    /**
     * Fraction of a label's measured width used as its scale pivot, so labels grow from a point
     * 70% across their bottom edge.
     */
    private final static float LABEL_X_PIVOT_PERCENT = 0.7F;
    private final static int ICON_ROTATE_ANGLE = 90;
    
    /**
     * Logical state, flipped as soon as an animation starts rather than when it ends.
     */
    boolean isExpanded = false;
    private boolean isInitialized = false;
    boolean isExpandableModeEnable = true; //when disabled, behaves just like a normal fab
    /**
     * Set in init only when the hosting context implements onFabClickListener; otherwise the
     * failed cast is caught and it stays null.
     */
    onFabClickListener listener = null;
    
    public interface onFabClickListener {
    	/**
    	 * Called on main fab clicks, only if the context hosting the fab implements this listener.
    	 */
    	void onFabClickListener();
    }
    
    public SuperFab(Context context) {
        super(context);
        init(context);
    }

    public SuperFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuperFab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public SuperFab(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Pivots need measured sizes, which is why the animations are built here; the
		// isInitialized guard makes later measure passes do nothing.
		initAnim();
	}
	
	private void initAnim(){
		if(isInitialized)return;
		isInitialized = true;
        expandAnimation = new AnimatorSet();
        collapseAnimation = new AnimatorSet();

        List<TextView> labels = new ArrayList<TextView>();
        List<ImageButton> buttons = new ArrayList<ImageButton>();
             

        // Fills both lists from the line container, last child first, so index 0 is the bottom
        // line.
        loadDynamicLines(labels, buttons);
        mainFabLabel.setPivotX(mainFabLabel.getMeasuredWidth() * LABEL_X_PIVOT_PERCENT);
        mainFabLabel.setPivotY(mainFabLabel.getMeasuredHeight());

        ObjectAnimator labelsShow = ObjectAnimator.ofPropertyValuesHolder(mainFabLabel,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));

        ObjectAnimator labelsHide = ObjectAnimator.ofPropertyValuesHolder(mainFabLabel,
                PropertyValuesHolder.ofFloat("scaleX", 0f),
                PropertyValuesHolder.ofFloat("scaleY", 0f));

        ObjectAnimator tintIn = ObjectAnimator.ofFloat(tintOverlay, "alpha", 0f, 1f);

        ObjectAnimator tintOut = ObjectAnimator.ofFloat(tintOverlay, "alpha", 1f, 0f);

        // Rotation has only an end value, so it animates from the icon's current rotation to 90
        // degrees.
        ObjectAnimator collapseClose = ObjectAnimator.ofPropertyValuesHolder(fabIconCollapsed,
        		PropertyValuesHolder.ofFloat("rotation", ICON_ROTATE_ANGLE),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));

        ObjectAnimator expandedOpen = ObjectAnimator.ofPropertyValuesHolder(fabIconExpanded,
                PropertyValuesHolder.ofFloat("rotation", -ICON_ROTATE_ANGLE, 0f),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        
        
        ObjectAnimator expandedClose = ObjectAnimator.ofPropertyValuesHolder(fabIconExpanded,
                PropertyValuesHolder.ofFloat("rotation", -ICON_ROTATE_ANGLE),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        
        
        ObjectAnimator collapseOpen = ObjectAnimator.ofPropertyValuesHolder(fabIconCollapsed,
        		PropertyValuesHolder.ofFloat("rotation", -ICON_ROTATE_ANGLE, 0f),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        

        // Initialize Expand Animation
        expandAnimation.play(tintIn).with(collapseClose).with(expandedOpen).with(labelsShow);
        expandAnimation.setInterpolator(new DecelerateInterpolator(3f));
        // Zero duration lets the expand() and collapse() calls below settle the views without
        // visible motion; the duration goes up to 300 afterwards.
        expandAnimation.setDuration(0);
        expandAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                tintOverlay.setVisibility(View.VISIBLE);
                fabIconExpanded.setVisibility(View.VISIBLE);
                dynamicLinseContainer.setVisibility(View.VISIBLE);
                mainFabLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tintOverlay.setAlpha(1f);
                // The collapsed icon is hidden only after the fade, so the two icons cross-fade.
                fabIconCollapsed.setVisibility(View.GONE);
            }
        });

        // Initialize Collapse Animation
        collapseAnimation.play(tintOut).with(expandedClose).with(collapseOpen).with(labelsHide);
        collapseAnimation.setInterpolator(new DecelerateInterpolator(3f));
        collapseAnimation.setDuration(0);
        collapseAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fabIconCollapsed.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // These views are hidden only at the end, so they stay visible while they fade or
                // shrink.
                tintOverlay.setVisibility(View.GONE);
                fabIconExpanded.setVisibility(View.GONE);
                dynamicLinseContainer.setVisibility(View.GONE);
                mainFabLabel.setVisibility(View.GONE);
            }

        });
        

        // Both lists were filled together, so their indexes match; the index sets each line's
        // start delay.
        for (int i = 0; i < buttons.size(); i++) {
            setLineAnimations(labels.get(i), buttons.get(i), expandAnimation, collapseAnimation, i);
        }
        
        // init the fab state
        expand();
        collapse();
        
        expandAnimation.setDuration(300);
        collapseAnimation.setDuration(300);
        
        // The views are also hidden directly, except in the layout editor, where they stay visible
        // for preview.
        if (!isInEditMode()) {
            tintOverlay.setVisibility(View.GONE);
            fabIconExpanded.setVisibility(View.GONE);
            dynamicLinseContainer.setVisibility(View.GONE);
            mainFabLabel.setVisibility(View.GONE);
        }
	}
	
	private void loadDynamicLines(List<TextView> labels, List<ImageButton> buttons){
		
        // Each child must be a LinearLayout with a TextView at child 0 and a FabButton at child 1,
        // or the casts throw ClassCastException.
        for (int i = dynamicLinseContainer.getChildCount() - 1; i >= 0; i--) {
            LinearLayout lineContainer = (LinearLayout) dynamicLinseContainer.getChildAt(i);
            TextView label = (TextView) lineContainer.getChildAt(0);
            FabButton button = (FabButton) lineContainer.getChildAt(1);
               
            labels.add(label);
            buttons.add(button);
        }

	}
    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Only the opening path sends an analytics event, and only when the context is a MainActivity.
     */
    public void toggle() {
        if (!isExpanded) {
            expand();
            if (getContext() instanceof MainActivity) AnalyticsHelper.sendGA("App usage", "Main superFAB", "Clicked");
        } else {
            collapse();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void init(Context context) {
        // A context that does not implement onFabClickListener makes this cast throw; the
        // exception is printed and listener stays null.
        try {
            listener = (onFabClickListener) context;
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The findViewById lookups below work only after R.layout.super_fab has been inflated into
        // this view.
        inflate(getContext(), R.layout.super_fab, this);
        

        mainButton = (FabButton) findViewById(R.id.superfab_main_button);
        tintOverlay = (RelativeLayout) findViewById(R.id.superfab_overlay);

        fabIconCollapsed = (ImageButton) findViewById(R.id.superfab_icon_collapsed);
        fabIconExpanded = (ImageButton) findViewById(R.id.superfab_icon_expanded);
        dynamicLinseContainer = (ViewGroup) findViewById(R.id.super_fab_lines_container);
        mainFabLabel = (TextView) findViewById(R.id.super_fab_main_btn_label);
        
        

        // Tapping the tinted overlay closes the menu.
        tintOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
            }
        });
        
        // fab click listeners
      
        mainButton.setOnClickListener(mainFabClickListener);
        mainFabLabel.setOnClickListener(mainFabClickListener);
    }

    public void expand() {
        if (!isExpanded) {
            // The opposite set is cancelled first, so the two sets never animate the same
            // properties at the same time.
            collapseAnimation.cancel();
            expandAnimation.start();
            isExpanded = true;
        }
    }

    public void collapse() {
        if (isExpanded) {
            expandAnimation.cancel();
            collapseAnimation.start();
            isExpanded = false;
        }
    }
    
    /**
     * Closes with no animation: the duration drops to 0 for this start and goes back to 300 right
     * after. Used once a line or main action has run.
     */
    public void specialCollapse() {
        if (isExpanded) {
        	collapseAnimation.setDuration(0);
            expandAnimation.cancel();
            collapseAnimation.start();
            isExpanded = false;
            collapseAnimation.setDuration(300);
            
        }
    }

    private void setLineAnimations(TextView label, ImageButton button, AnimatorSet expandAnimation, AnimatorSet collapseAnimation, int fabNum) {
        // Show animators start 20 ms later for each index, so index 3 waits 60 ms and the lines
        // appear one after another; hide animators have no delay.
        final int xOffset = 20 * fabNum;

        // Buttons scale from the bottom centre, which needs measured sizes.
        button.setPivotX(button.getMeasuredWidth() / 2);
        button.setPivotY(button.getMeasuredHeight());

        label.setPivotX(label.getMeasuredWidth() * LABEL_X_PIVOT_PERCENT);
        label.setPivotY(label.getMeasuredHeight());

        ObjectAnimator buttonShow = ObjectAnimator.ofPropertyValuesHolder(button,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));

        buttonShow.setStartDelay(xOffset);

        ObjectAnimator buttonHide = ObjectAnimator.ofPropertyValuesHolder(button,
                PropertyValuesHolder.ofFloat("scaleX", 0f),
                PropertyValuesHolder.ofFloat("scaleY", 0f));

        ObjectAnimator labelShow = ObjectAnimator.ofPropertyValuesHolder(label,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));

        labelShow.setStartDelay(xOffset);

        ObjectAnimator labelHide = ObjectAnimator.ofPropertyValuesHolder(label,
                PropertyValuesHolder.ofFloat("scaleX", 0f),
                PropertyValuesHolder.ofFloat("scaleY", 0f));

        // Adds this line's animators to the shared sets with no ordering against other entries, so
        // they start with the set and are delayed only by xOffset.
        expandAnimation.play(buttonShow).with(labelShow);
        collapseAnimation.play(buttonHide).with(labelHide);
    }
    
    
    /**
     * Set by setMainFabClickListener. While the menu is open, a main click runs this listener and
     * closes the menu instead of toggling.
     */
    OnClickListener customFabClickListener;
    private OnClickListener mainFabClickListener =  new OnClickListener() {     
		@Override
       public void onClick(View v) {
			// In expandable mode, the custom action runs only while the menu is open and the
			// custom listener is set; otherwise the click toggles. With the mode off, the click
			// goes straight to customFabClickListener.
			if(isExpandableModeEnable){
				if(customFabClickListener != null && isExpanded) {
					customFabClickListener.onClick(v);
					specialCollapse();
				} else {
            		toggle();
            	}
			} else {
				customFabClickListener.onClick(v);
			}
			// The host is notified after whichever branch ran.
			if (listener != null) listener.onFabClickListener();
       }
   };
    
    /**
     * The title becomes the text of the main label shown while the menu is open.
     */
    public void setMainFabClickListener(OnClickListener listener, String title) {
    	customFabClickListener = listener;
    	mainFabLabel.setText(title);
    }
    
    public void setLineClickListener(int lineIndex, final OnClickListener listener) {
    	// lineIndex is used as a view id, not a position, and must name a LinearLayout line with a
    	// label at child 0 and a FabButton at child 1.
    	LinearLayout lineContainer = (LinearLayout) findViewById(lineIndex);
    	
        TextView label = (TextView) lineContainer.getChildAt(0);
        FabButton button = (FabButton) lineContainer.getChildAt(1);
        
        // One listener serves the row, its label and its button, and it closes the menu without
        // animation after the action runs.
        OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				specialCollapse();
			}
		};
        lineContainer.setOnClickListener(clickListener);
        label.setOnClickListener(clickListener);
        button.setOnClickListener(clickListener);
    }
    
    
    /**
     * When disabled, main clicks skip toggling and go straight to the custom listener.
     */
    public void setExpandableModeEnable(boolean enabled){
    	isExpandableModeEnable = enabled;
    }
	

}
