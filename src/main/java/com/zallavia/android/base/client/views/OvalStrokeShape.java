/*
 * An oval shape that paints its fill with the supplied paint, then traces its outline in a fixed
 * colour.
 */
package com.zallavia.android.base.client.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.OvalShape;

public class OvalStrokeShape extends OvalShape {
	
	private Paint strokePaint = new Paint();
	
	public OvalStrokeShape(int strokeColor) {
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws a hairline, one pixel wide at any scale.
		strokePaint.setStrokeWidth(0);
		strokePaint.setColor(strokeColor);
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		canvas.drawOval(rect(), paint);
		// The outline is drawn second so it stays on top of the fill.
		canvas.drawOval(rect(), strokePaint);
	}

}
