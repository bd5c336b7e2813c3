package com.normezo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.normezo.network.image.RemoteImageView;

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
		// Errors while loading are logged and swallowed so a failed image never breaks layout.
		try {
			super.loadImageIfNecessary(isInLayoutPass);
		} catch(Throwable thr) {
			ErrorLogger.logError(thr);
		}
	}
	
	/**
	 * On any loader failure, the default resource is shown instead.
	 */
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
		// Each new bitmap replaces any running animation with a fresh 150 ms fade in.
		final Animation animation = new NormeZoNetworkImageView$AnimFadeIn(this);
		animation.setDuration(150);
		setAnimation(animation);
	}
}
