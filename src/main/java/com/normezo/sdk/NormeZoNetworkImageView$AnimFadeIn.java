package com.normezo.sdk;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Fades the wrapped image view in from a partial alpha of 100 up to full opacity.
 */
class NormeZoNetworkImageView$AnimFadeIn extends Animation {
	/**
	 * Weak so the animation does not keep a detached view alive.
	 */
	private WeakReference<View> viewWrapper;
	NormeZoNetworkImageView$AnimFadeIn(View animThis) {
		viewWrapper = new WeakReference<View>(animThis);
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
    	try {
    		if(viewWrapper != null && viewWrapper.get() != null) {
        		((ImageView)viewWrapper.get()).setAlpha(Math.round(155 * interpolatedTime) + 100);
        		viewWrapper.get().requestLayout();
            	// Throws if the view has no parent; the catch logs that case.
            	viewWrapper.get().getParent().requestLayout();
        	}
    	} catch(Throwable thr) {
    		ErrorLogger.logError(thr);
    	}
	}
}
