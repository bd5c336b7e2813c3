/*
 * Draws a circular progress gauge with a faint outline ring, a coloured arc that sweeps clockwise
 * from the top in proportion to a 0–100 value, and the value with a percent sign in the centre.
 * animateToPercentage starts a loop on animHandler that raises animationPercentage one message at
 * a time and redraws after each step. While that loop runs, onDraw shows animationPercentage;
 * otherwise it shows percentage. cancelAnimation stops the loop, and setOnDemandMode sets the
 * value to -1 so that only the outline is drawn.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zallavia.android.pain.R;

public class AdherenceCircle extends View{

	private RectF valueArcOval;
	private Paint circleOutlinePaint;
	private Paint circleValuePaint;
	private TextPaint textPaint;
	int percentage;
	private float density;
	boolean isAnimationRunning;
	int animationPercentage;
	private static final int MSG_START_ANIM = 0;
	/**
	 * Each message adds 1 to animationPercentage, or 2 when the target is above 40, then redraws
	 * and posts the next message at once with no delay. When the count reaches or passes the
	 * target, it is set to percentage and the loop ends. For a target of 75 the steps run 2, 4,
	 * ... 76, then settle at 75.
	 */
	Handler animHandler = new Handler(new  Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (isAnimationRunning) {
				if (animationPercentage < percentage) {
					animationPercentage++;
					if (percentage > 40) {
						animationPercentage ++;
					}
					invalidate();
					animHandler.sendEmptyMessage(MSG_START_ANIM);
				} else {
					isAnimationRunning = false;
					animationPercentage = percentage;
					invalidate();
				}
			}
			return true;
		}
	});
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x = canvas.getWidth()/2;
		float y = canvas.getHeight()/2;
		float radius = canvas.getWidth()*0.8f/2; // The radius of the widget minus the padding
		
		canvas.drawCircle(x, y, radius, circleOutlinePaint);
		// The oval is built from the size at the first draw and reused on every later draw.
		if (valueArcOval == null) {
			valueArcOval = new RectF(x - radius, y - radius, x + radius, y + radius);
		}
		
		int drawPercentage = percentage;
		
		if (isAnimationRunning) {
			drawPercentage = animationPercentage;
		}
		
		// Draw the arc
		if (drawPercentage > 0) {
			// A start angle of -90 is twelve o'clock, and a value of 25 gives a sweep of 90
			// degrees that ends at three o'clock.
			canvas.drawArc(valueArcOval, -90, Float.valueOf(360*(drawPercentage/100.0f)), false, circleValuePaint);
		}
		
		// Draw the percentage value
		if(drawPercentage >= 0)
		{
			// The baseline sits 8dp below the centre so the digits look roughly centred
			// vertically.
			float textPosY = y + 8*density;
			
			String text = String.valueOf(drawPercentage) + "%";
			// Centring assumes about 12dp per character: "75%" has 3 characters, so the text
			// starts 18dp left of the centre.
			canvas.drawText(text, x - 12*text.length()*density/2 , textPosY, textPaint);
		}
	}
	
	public void animateToPercentage(int percentage) {
		// Pending messages are cleared first, so two step loops never run at once.
		cancelAnimation(); 
		this.percentage = percentage;
		animationPercentage = 0;
		isAnimationRunning = true;
		animHandler.sendEmptyMessage(MSG_START_ANIM);
	}
	
	public void cancelAnimation() {
		animHandler.removeMessages(MSG_START_ANIM);
		isAnimationRunning = false;
		animationPercentage = -1;
		invalidate();
	}
	
	public void setOnDemandMode(){
		cancelAnimation();
		// A negative value fails both drawing checks in onDraw, so neither the arc nor the text
		// appears.
		this.percentage = -1;
		invalidate();
	}
	
	public AdherenceCircle(Context context) {
		super(context);
		init();
	}

	public AdherenceCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdherenceCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		if (isInEditMode()) {
			// A fixed value gives the layout editor preview something to draw.
			percentage = 75;
		}
		
		// density converts dp to pixels for stroke widths and text offsets.
		density = this.getResources().getDisplayMetrics().density;
		
		circleOutlinePaint = new Paint();
		circleOutlinePaint.setAntiAlias(true);
		circleOutlinePaint.setStyle(Paint.Style.STROKE);
		circleOutlinePaint.setStrokeWidth(1*density);
		circleOutlinePaint.setColor(0x19000000);
		
		circleValuePaint = new Paint();
		circleValuePaint.setAntiAlias(true);
		circleValuePaint.setStyle(Paint.Style.STROKE);
		circleValuePaint.setStrokeWidth(3*density);
		circleValuePaint.setColor(getResources().getColor(R.color.sgColorPrimary));
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFF4C4C4C);
		float textSize = this.getContext().getResources().getDimension(R.dimen.report_widget_text_size);
		textPaint.setTextSize(textSize);
	}
}
