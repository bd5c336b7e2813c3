/*
 * Lays out an EcoGallery over five adapter items in a 1000 by 100 box and checks selection
 * reporting and tap-to-select. The selection set before the first layout is reported once layout
 * runs, and the selected child is centred. A tap on the next child selects it, reports it and
 * centres it.
 */
package com.zallavia.android.base.client.views.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EcoGalleryTest {

    @Test
    public void selectionIsReportedAfterLayoutAndATapSelectsTheItem() {
        EcoGallery gallery = new EcoGallery(RuntimeEnvironment.getApplication());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d", "e"});
        gallery.setAdapter(adapter);
        gallery.setSelection(2);
        final List<Integer> selected = new ArrayList<Integer>();
        gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                selected.add(position);
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
            }
        });
        layout(gallery);
        // setSelection(2) ran before the listener was set, yet position 2 is reported, so the
        // report comes from layout.
        assertEquals("[2]", selected.toString());
        View centre = gallery.getSelectedView();
        // Centred means its midpoint is 500, half of the 1000 pixel width given by layout().
        assertEquals(500, (centre.getLeft() + centre.getRight()) / 2);

        View next = gallery.getChildAt(3);
        // One pixel inside the left edge of child index 3, which the test expects to hold adapter
        // position 3.
        float x = next.getLeft() + 1;
        long now = SystemClock.uptimeMillis();
        gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        gallery.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 10, 0));
        // Idling up to a second lets the work the tap posted to the main looper run before the
        // next layout.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        layout(gallery);
        assertEquals(3, gallery.getSelectedItemPosition());
        assertEquals("[2, 3]", selected.toString());
        assertSame(next, gallery.getSelectedView());
        assertEquals(500, (next.getLeft() + next.getRight()) / 2);
    }

    /**
     * Measures exactly 1000 by 100 and lays out at the origin, so centre positions can be checked
     * against 500.
     */
    private static void layout(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 100);
    }
}
