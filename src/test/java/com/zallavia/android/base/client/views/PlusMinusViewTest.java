/*
 * Builds a PlusMinusView from layout attributes and clicks its plus and minus buttons. It checks
 * that the value moves by step and is held between min and max, both in getValue and in the number
 * text.
 */
package com.zallavia.android.base.client.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavia.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application is used, so the manifest's application class is not created for this view
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlusMinusViewTest {

    @Test
    public void stepsStayWithinTheLimitsFromTheLayoutAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.value, "2")
                .addAttribute(R.attr.min, "1")
                .addAttribute(R.attr.max, "3")
                .addAttribute(R.attr.step, "1")
                .build();
        PlusMinusView view = new PlusMinusView(RuntimeEnvironment.getApplication(), attrs);
        TextView number = (TextView) view.findViewById(com.zallavia.android.pain.R.id.plus_minus_widget_number);
        assertEquals("2", number.getText().toString());

        view.findViewById(com.zallavia.android.pain.R.id.plus_minus_widget_plus).performClick();
        view.findViewById(com.zallavia.android.pain.R.id.plus_minus_widget_plus).performClick();
        // From 2 with step 1, the first plus gives 3 and the second is held at max 3.
        assertEquals(3f, view.getValue(), 0f);

        for (int i = 0; i < 3; i++)
            view.findViewById(com.zallavia.android.pain.R.id.plus_minus_widget_minus).performClick();
        // Three minus clicks go 3, 2, 1 and then stay at min 1.
        assertEquals(1f, view.getValue(), 0f);
        assertEquals("1", number.getText().toString());
    }
}
