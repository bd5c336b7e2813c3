/*
 * Draws one quarter of a round pillbox: a filled quarter disc inside an outer rim in the stroke
 * color, plus two straight divider strips along its inner edges. The geometry is worked out once,
 * in initArcBox, from the first bounds or canvas size it sees, and reused after that. Each quarter
 * places an oval twice the drawable's size so that only one quarter of it lies within the
 * drawable. The constructor reads the fill color, stroke color and stroke widths from resources.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.zallavia.android.pain.R;

/**
 * Represents one quarter of a pillbox.
 */

public class QuarterDrawable extends Drawable {
		
	/**
	 * The fill color, and the only paint that setAlpha changes.
	 */
	private final Paint primaryPaint;
	private final Paint strokePaint;
	
	/**
	 * Truncated to int. It is the inset of the fill oval inside the rim oval, so the rim shows as
	 * a band this wide.
	 */
	private final int circularStrokeWidth;
	/**
	 * Half the divider width. Each quarter draws a half strip on its own inner edge, and the
	 * neighbouring quarter draws the other half: TOP_LEFT covers width minus half to width, and
	 * TOP_RIGHT covers 0 to half.
	 */
	private final float sideStrokeHalfWidth;

	/**
	 * These stay null until initArcBox runs. A null fillBox is the test for whether the geometry
	 * has been computed yet.
	 */
	private RectF fillBox = null;
	private RectF circularStrokeBox = null;
	private RectF horizStrokeBox = null;
	private RectF vertStrokeBox = null;

	
	private PillBoxQuarter.QUARTER quarter;
	
	/**
	 * drawArc takes a start angle and a sweep, and endAngle is passed as the sweep. So each arc
	 * covers 180 degrees, and only the quarter within the drawable shows.
	 */
	int startAngle = 0;
	int endAngle = 0;
	
	/**
	 * Constructs a QuarterDrawable drawable and prepares to draw on a canvas.
	 * 
	 * @param quarter Which quarter of the pillbox this is. (top_left, top_right, bottom_left, bottom_right)
	 * @param fillColor The fill color for the inside circular area of this quarter.
	 * @param context A context of the caller.
	 */
	public QuarterDrawable(PillBoxQuarter.QUARTER quarter, int fillColor, final Context context) {

		this.quarter = quarter;
		
		primaryPaint = new Paint();
		primaryPaint.setAntiAlias(true);
		primaryPaint.setStyle(Paint.Style.FILL);
		primaryPaint.setColor(fillColor);
		
		circularStrokeWidth = (int) context.getResources().getDimension(R.dimen.pillbox_stroke_width);
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setColor(context.getResources().getColor(R.color.pillboxColorStroke));
		
		sideStrokeHalfWidth = context.getResources().getDimension(R.dimen.pillbox_divider_stroke_width) / 2;
	}
		
	@Override
	public void draw(Canvas canvas) {
		
		// The rim arc is drawn first and the inset fill over it, leaving the rim as a visible
		// band. The dividers go on last, over both. After the first call, the stored boxes are
		// reused whatever the canvas size.
		initArcBox(canvas.getWidth(), canvas.getHeight());

		// --------
		// DRAW the filled arc segment:
		// --------
		
		// Circular stroke
		canvas.drawArc(circularStrokeBox, startAngle, endAngle, false, strokePaint);
		
		// main quarter
		canvas.drawArc(fillBox, startAngle, endAngle, false, primaryPaint);
		
		// --------
		// Draw the separating straight lines:
		// --------
		canvas.drawRect(vertStrokeBox, strokePaint);
		canvas.drawRect(horizStrokeBox, strokePaint);
	}
	
	private void initArcBox(int width, int height) {
		if (fillBox == null) {

			switch (this.quarter) {
			case TOP_LEFT:
				startAngle = 180;			// start at 9 o'clock position
				endAngle = 360;
				
				// Circular stroke
				circularStrokeBox = new RectF(0, 0, width * 2, height * 2);
				
				// main quarter
				fillBox = new RectF(circularStrokeBox);
				fillBox.left += circularStrokeWidth;
				fillBox.top += circularStrokeWidth;
				
				// Vertical stroke
				vertStrokeBox = new RectF(width - sideStrokeHalfWidth, circularStrokeWidth / 2, width, height);

				// Horizontal stroke				
				horizStrokeBox = new RectF(circularStrokeWidth / 2, height - sideStrokeHalfWidth, width, height);
				break;

			case TOP_RIGHT:
				startAngle = 180;			// start at 9 o'clock position
				endAngle = 360;
				
				// Circular stroke
				circularStrokeBox = new RectF(-width, 0, width, height * 2);
				
				// main quarter
				fillBox = new RectF(circularStrokeBox);
				fillBox.right -= circularStrokeWidth;
				fillBox.top += circularStrokeWidth;

				// Vertical stroke
				vertStrokeBox = new RectF(0, circularStrokeWidth / 2, sideStrokeHalfWidth, height);
				
				// Horizontal stroke
				horizStrokeBox = new RectF(0, height - sideStrokeHalfWidth, width - circularStrokeWidth / 2, height);				
				break;

			case BOTTOM_LEFT:
				startAngle = 0;			// start at 3 o'clock position
				endAngle = 180;
				
				// Circular stroke
				circularStrokeBox = new RectF(0, -height, width * 2, height);
				
				// main quarter
				fillBox = new RectF(circularStrokeBox);
				fillBox.left += circularStrokeWidth;
				fillBox.bottom -= circularStrokeWidth;

				// Vertical stroke
				vertStrokeBox = new RectF(width - sideStrokeHalfWidth, 0, width, height - circularStrokeWidth / 2);
				
				// Horizontal stroke
				horizStrokeBox = new RectF(circularStrokeWidth / 2, 0, width, sideStrokeHalfWidth);				
				break;
				
			case BOTTOM_RIGHT:
				startAngle = 0;			// start at 3 o'clock position
				endAngle = 180;
				
				// Circular stroke
				circularStrokeBox = new RectF(-width, -height, width, height);
				
				// main quarter
				fillBox = new RectF(circularStrokeBox);
				fillBox.right -= circularStrokeWidth;
				fillBox.bottom -= circularStrokeWidth;

				// Vertical stroke
				vertStrokeBox = new RectF(0, 0, sideStrokeHalfWidth, height - circularStrokeWidth / 2);

				// Horizontal stroke
				horizStrokeBox = new RectF(0, 0, width - circularStrokeWidth / 2, sideStrokeHalfWidth);

				break;
			}
			
		}
	}
	
	/**
	 * Only the fill changes; the rim and dividers keep full alpha.
	 */
	@Override
	public void setAlpha(int alpha) {
	    if (primaryPaint != null) {
	        primaryPaint.setAlpha(alpha);
	    }
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// not implemented
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	/**
	 * Computes the geometry from the new bounds. Since initArcBox fills the boxes only once,
	 * whichever of this call or draw comes first sets the geometry.
	 */
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		initArcBox(bounds.width(), bounds.height());
	}

}
