/*
 * Robolectric tests of UIHelper, run with native graphics. They cover time formats that follow the
 * system 12/24-hour setting, pill bitmaps, dp conversion at xhdpi, the status-badge map and the
 * helpers for cycle strings.
 */
package com.zallavia.android.base.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;

import com.zallavia.android.pain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class UIHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeFormatFollowsClockSettingAndKeepsSuffix() {
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 5, 13, 7);
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // With the 24-hour setting the time reads 13:07, and the pattern suffix follows it as ",
        // 05-Mar".
        assertEquals("13:07, 05-Mar", UIHelper.createTimeFormat(context, ", dd-MMM").format(cal.getTime()));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        // With the 12-hour setting, 13:07 becomes 01:07 PM, and a null suffix adds nothing.
        assertEquals("01:07 PM", UIHelper.createTimeFormat(context, null).format(cal.getTime()));
    }

    @Test
    public void placeboPillIsDrawnWhite() {
        Bitmap pill = UIHelper.createPillBitmap("capsule", "red2", false, context);
        Bitmap placebo = UIHelper.createPillBitmap("capsule", "red2", true, context);
        // The centre pixel of the normal pill has a red channel of 0xE5. The placebo flag makes
        // the same pixel plain white.
        assertEquals(0xE5, Color.red(pill.getPixel(pill.getWidth() / 2, pill.getHeight() / 2)));
        assertEquals(Color.WHITE, placebo.getPixel(placebo.getWidth() / 2, placebo.getHeight() / 2));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpScalesWithDensity() {
        // At xhdpi the density is 2, so 16 dp is 32 px, and -4 dp keeps its sign as -8.
        assertEquals(32, UIHelper.getDP(context, 16));
        assertEquals(-8, UIHelper.getDP(context, -4));
    }

    @Test
    public void statusBadgesAndCycleValues() {
        assertEquals(Integer.valueOf(R.drawable.ic_badge_taken), UIHelper.getResourceMap().get("TAKEN"));
        // A status with no badge maps to null.
        assertNull(UIHelper.getResourceMap().get("PENDING"));
        // "21,7" is split at the comma into the ints 21 and 7, while createCycleString turns
        // "24,4" into "24/4".
        assertArrayEquals(new int[]{21, 7}, UIHelper.parseCycleValues("21,7"));
        assertEquals("24/4", UIHelper.createCycleString("24,4"));
    }
}
