/*
 * Extends a remote image view so that image loading errors are logged instead of thrown, and so
 * that each bitmap set on it fades in. loadUrl hands the URL, a fallback resource and the view to
 * a shared image loader; if that call throws, the fallback resource is set directly.
 * setImageBitmap attaches a 150 ms AnimFadeIn.
 */
package com.normezo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.normezo.network.image.RemoteImageView;
import java.lang.ref.WeakReference;

/**
 * Network image view that logs image loading failures instead of throwing them
 * and fades in every bitmap that is set on it.
 */
public final class NormeZoNetworkImageView extends RemoteImageView {
	
	public NormeZoNetworkImageView(Context context) {
		super(context, null);
	}
	
	public NormeZoNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
	
	public NormeZoNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void loadImageIfNecessary(boolean isInLayoutPass) {
		// Any Throwable from the base loading, including errors, is caught and logged, so it does
		// not propagate out of a layout pass.
		try {
			super.loadImageIfNecessary(isInLayoutPass);
		} catch(Throwable thr) {
			ErrorLogger.logError(thr);
		}
	}
	
	public void loadUrl(String imgUrl, int defaultImgRes) {
		try {
			ImageLoaderHolder.getInstance().getImageLoader().load(imgUrl, defaultImgRes, this);
		} catch(Throwable thr) {
			setDefaultImageResId(defaultImgRes);
			ErrorLogger.logError(thr);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		final Animation animation = new AnimFadeIn(this);
		animation.setDuration(150);
		setAnimation(animation);
	}

	/**
	 * Fades the wrapped image view in from a partial alpha of 100 up to full opacity.
	 */
	static class AnimFadeIn extends Animation {
		/**
		 * Held weakly so that a pending animation does not keep a detached view in memory.
		 */
		private WeakReference<View> viewWrapper;
		AnimFadeIn(View animThis) {
			viewWrapper = new WeakReference<View>(animThis);
		}
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	try {
	    		// Alpha on a 0 to 255 scale is round(155 * t) + 100: t = 0 gives 100, t = 0.5
	    		// gives 178, and t = 1 gives 255.
	    		if(viewWrapper != null && viewWrapper.get() != null) {
	        		((ImageView)viewWrapper.get()).setAlpha(Math.round(155 * interpolatedTime) + 100);
	        		viewWrapper.get().requestLayout();
	            	viewWrapper.get().getParent().requestLayout();
	        	}
	    	} catch(Throwable thr) {
	    		ErrorLogger.logError(thr);
	    	}
		}
	}
}
