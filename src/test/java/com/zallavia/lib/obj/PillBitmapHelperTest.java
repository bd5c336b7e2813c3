/*
 * Robolectric tests render pill bitmaps from a shape name and a colour name and check the colours
 * of chosen pixels. They also check the text labels that RoundVitalData.round makes for graph
 * values.
 */
package com.zallavia.lib.obj;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zallavia.android.base.helpers.vitals.RoundVitalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric really draw the bitmaps, so getPixel returns the colours
 * that were painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class PillBitmapHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pillIsTintedWithItsColourAndSplitForTwoColours() {
        Bitmap one = PillBitmapHelper.createPillBitmap("capsule", "red2", context);
        // The centre pixel lies inside the pill, where the tint shows; only its red and green
        // channels are asserted.
        int centre = one.getPixel(one.getWidth() / 2, one.getHeight() / 2);
        assertEquals(0xE5, Color.red(centre));
        assertEquals(0x39, Color.green(centre));

        Bitmap two = PillBitmapHelper.createPillBitmap("capsule", "black_white", context);
        // With a two-colour name the pill is split at its horizontal midpoint: the pixel just left
        // of centre takes the first colour and the one just right takes the second.
        int y = two.getHeight() / 2;
        assertEquals(Color.BLACK | 0x000001, two.getPixel(two.getWidth() / 2 - 1, y));
        assertEquals(Color.WHITE, two.getPixel(two.getWidth() / 2 + 1, y));
    }

    @Test
    public void unknownShapeAndHalfColourFallBack() {
        // "blue_" has no second colour, and "no_such" no drawable: the default shape is drawn.
        Bitmap b = PillBitmapHelper.createPillBitmap("no_such", "blue2_", context);
        int centre = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertEquals(0x1E, Color.red(centre));
        assertEquals(0x88, Color.green(centre));
    }

    @Test
    public void graphLabelsRoundToNearestFive() {
        // Here 19.4 and 17 are expected to give the nearest multiple of five, while 9.9 is
        // expected to give "9".
        RoundVitalData r = new RoundVitalData();
        assertEquals("20", r.round(19.4));
        assertEquals("15", r.round(17));
        assertEquals("9", r.round(9.9));
    }
}
