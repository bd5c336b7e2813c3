/*
 * Resolves pill color names to Android color resources and checks whether a color and shape pair
 * is known. getColorResource finds the name's position in the addmed_color_names string array. It
 * then reads the resource id at that same position in addmed_color_values, so the two arrays must
 * stay aligned index by index. isMedHasShapeAndColor matches names against addmed_color_names and
 * med_shapes, and treats "a_b" as two colors that must both be known.
 */
package com.zallavia.lib.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.zallavia.lib.R;

import java.util.HashMap;

public class PillColors {

    /**
     * Fixed list of the numbered color names plus white and black.
     */
    private static String[] colorsArr = new String[]{
            "blue1",
            "blue2",
            "blue3",
            "green1",
            "green2",
            "green3",
            "orange1",
            "orange2",
            "orange3",
            "white",
            "brown1",
            "brown2",
            "brown3",
            "red1",
            "red2",
            "red3",
            "salmon1",
            "salmon2",
            "salmon3",
            "salmon4",
            "purple1",
            "purple2",
            "purple3",
            "grey1",
            "grey2",
            "grey3",
            "grey4",
            "black"};

    /**
     * Name-to-color-resource map filled once when the class loads. A later put with the same key
     * replaces the earlier value, so "purple" ends up mapped to R.color.Purple, and the second
     * "white" put changes nothing.
     */
    private static final HashMap<String, Integer> colors = new HashMap<String, Integer>();

    static {
        colors.put("white", R.color.white);
        colors.put("yellow", R.color.yellow);
        colors.put("silver", R.color.silver);
        colors.put("gray", R.color.gray);
        colors.put("purple", R.color.purple);
        colors.put("gold", R.color.gold);
        colors.put("maroon", R.color.maroon);
        colors.put("green", R.color.green);
        colors.put("blue", R.color.blue);
        colors.put("orange", R.color.orange);
        colors.put("pink", R.color.Pink);
        colors.put("purple", R.color.Purple);

        colors.put("blue1", R.color.blue1);
        colors.put("blue2", R.color.blue2);
        colors.put("blue3", R.color.blue3);
        colors.put("green1", R.color.green1);
        colors.put("green2", R.color.green2);
        colors.put("green3", R.color.green3);
        colors.put("orange1", R.color.orange1);
        colors.put("orange2", R.color.orange2);
        colors.put("orange3", R.color.orange3);
        colors.put("brown1", R.color.brown1);
        colors.put("brown2", R.color.brown2);
        colors.put("brown3", R.color.brown3);
        colors.put("red1", R.color.red1);
        colors.put("red2", R.color.red2);
        colors.put("red3", R.color.red3);
        colors.put("salmon1", R.color.salmon1);
        colors.put("salmon2", R.color.salmon2);
        colors.put("salmon3", R.color.salmon3);
        colors.put("salmon4", R.color.salmon4);
        colors.put("purple1", R.color.purple1);
        colors.put("purple2", R.color.purple2);
        colors.put("purple3", R.color.purple3);
        colors.put("grey1", R.color.grey1);
        colors.put("grey2", R.color.grey2);
        colors.put("grey3", R.color.grey3);
        colors.put("grey4", R.color.grey4);

        colors.put("white", R.color.white);
        colors.put("black", R.color.black);
    }

    public static int getColorResource(String color, Context context) {
        // The names array is read from resources on every call. Entry i of this array must
        // describe entry i of addmed_color_values.
        String[] colorsArr = context.getResources().getStringArray(R.array.addmed_color_names);
        int colorIndex = getArrayIndexByShapeOrColor(colorsArr, color);
        // Unknown names fall back to index 0 instead of failing. For example, a name missing from
        // the list gets the resource at the first position of the values array.
        if (colorIndex == -1)
            colorIndex = 0;
        TypedArray colors = context.getResources().obtainTypedArray(R.array.addmed_color_values);
        // getResourceId gives -1 if the entry at that index is not a resource reference. The
        // TypedArray is recycled right after the read and must not be used again.
        int resId = colors.getResourceId(colorIndex, -1);
        colors.recycle();
        return resId;
    }

    /**
     * Linear scan that returns the last matching index, or -1 if there is none. A null value
     * simply never matches, because equals is called on the array element.
     */
    private static int getArrayIndexByShapeOrColor(String[] arr, String value) {

        int i;
        int index = -1;
        for (i = 0; i < arr.length; i++)
            if (arr[i].equals(value))
                index = i;

        return index;
    }

    public static boolean isMedHasShapeAndColor(String color, String shape, Context context) {

        boolean hasColor = true;
        boolean hasShape = true;
        String[] addmedColors = context.getResources().getStringArray(R.array.addmed_color_names);
        String[] addmedshape = context.getResources().getStringArray(R.array.med_shapes);
        String colorString = color;
        String colorString2 = null;
        // color must be non-null. If it contains '_', it needs text on both sides, since
        // twoColors[1] is read directly; for example, "red1_blue2" requires both red1 and blue2 to
        // be in the names list.
        if (colorString.contains("_")) {
            String[] twoColors = colorString.split("_");
            colorString = twoColors[0];
            colorString2 = twoColors[1];
            hasColor = (getArrayIndexByShapeOrColor(addmedColors, colorString) != -1 && getArrayIndexByShapeOrColor(addmedColors, colorString2) != -1);
        } else {
            hasColor = getArrayIndexByShapeOrColor(addmedColors, colorString) != -1;
        }

        // The shape must equal a name in med_shapes exactly. The result is true only when both the
        // color check and the shape check pass.
        hasShape = getArrayIndexByShapeOrColor(addmedshape, shape) != -1;

        if (!(hasColor && hasShape)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the shared static array itself, so a caller's changes are seen by every later
     * caller.
     */
    public static String[] getColorsArr() {
        return colorsArr;
    }

}
