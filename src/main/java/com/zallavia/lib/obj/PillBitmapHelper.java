/*
 * Builds a tinted pill image. It loads a white shape drawable by name, or a default one when the
 * name is not found. It then draws that shape onto a new ARGB bitmap of the same size through a
 * lighting filter, which multiplies the white pixels by the chosen color. A color string of the
 * form "a_b" splits the pill: the left half takes the first color and the right half the second.
 * Color names are resolved to color resources through PillColors.
 */
package com.zallavia.lib.obj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.zallavia.lib.util.PillColors;

public class PillBitmapHelper {
	
	/**
	 * The drawable from getShapeDrawable must be a BitmapDrawable, because the cast here throws
	 * for any other type.
	 */
	public static Bitmap createPillBitmap(String shape, String color, Context context)
	{
		BitmapDrawable shapeDrawable = (BitmapDrawable) getShapeDrawable(shape, context);
		Bitmap pillShapeBitmap = shapeDrawable.getBitmap();
		int shapeWidth = pillShapeBitmap.getWidth();
		Bitmap resultBitmap = Bitmap.createBitmap(shapeWidth , shapeDrawable.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		String colorString2 = null;
		
		// A null or empty color becomes white, so color is non-null from here on.
		if (TextUtils.isEmpty(color))
			color = "white";
		if (color != null) {
			// Only an underscore after the first character splits the string. For example,
			// "red1_blue2" gives red1 and blue2, while "red1_" or "red1_null" leave the single
			// color red1. If the first part is empty or "null", the whole original string stays as
			// the first color.
			if (color.indexOf('_') > 0){
				String[] twoColors = color.split("_");
				color = !TextUtils.isEmpty(twoColors[0]) && !"null".equals(twoColors[0]) ? twoColors[0] : color;
				colorString2 = twoColors.length > 1 && !TextUtils.isEmpty(twoColors[1]) && !"null".equals(twoColors[1]) ? twoColors[1] : null;
			}
		}
		String colorString = color;
		
		if (colorString != null) {
			int colorRes = PillColors.getColorResource(colorString, context);
			int color1 = context.getResources().getColor(colorRes);
			// Multiplying the white shape's channels by color1 turns white areas into that color.
			LightingColorFilter colorFilter = new LightingColorFilter(color1,1);
			Paint colorP = new Paint();
			colorP.setColorFilter(colorFilter);
			
			Canvas atachmentCanvas = new Canvas(resultBitmap);
			
			if (colorString2 != null) {
			
				int colorRes2 = PillColors.getColorResource(colorString2, context);
				int color2 = context.getResources().getColor(colorRes2);
				LightingColorFilter colorFilter2 = new LightingColorFilter(color2,1);
				Paint colorP2 = new Paint();
				colorP2.setColorFilter(colorFilter2);
			
				// Width is halved with integer division, so a 101-pixel shape splits into columns
				// 0-49 and 50-100. The source and destination rects are the same, so each half
				// stays in place.
				Rect src1 = new Rect(0, 0, (shapeWidth /2), pillShapeBitmap.getHeight());
				atachmentCanvas.drawBitmap(pillShapeBitmap, src1, src1, colorP);

				Rect src2 = new Rect((shapeWidth /2), 0, shapeWidth , pillShapeBitmap.getHeight());
				atachmentCanvas.drawBitmap(pillShapeBitmap, src2, src2, colorP2);
			} else {
				atachmentCanvas.drawBitmap(pillShapeBitmap, 0, 0, colorP);
			}

		}
		
		return resultBitmap;
	}

	public static Drawable getShapeDrawable(String shape, Context context) 
	{
		// Shapes are stored as drawables named with a "_white" suffix; for example, "round" is
		// looked up as round_white. This white base is what the tint recolors.
		String shapeRes = shape + "_white";
		int shapeResource = context.getResources().getIdentifier(shapeRes, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, and that case falls back to
		// default_default.
		if (shapeResource == 0)
		{
			Log.w("constants", "shape [" + shape + "] not found, replacing with default= 'default_default'");
			shapeResource = context.getResources().getIdentifier("default_default", "drawable", context.getPackageName());
		}
		
		Drawable shapeDrawable = context.getResources().getDrawable(shapeResource);
		return shapeDrawable;
	}

	
	

}
