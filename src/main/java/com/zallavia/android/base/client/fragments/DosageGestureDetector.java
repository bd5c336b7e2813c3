/*
 * Turns gestures on the plus and minus buttons into dose changes. A single or double tap steps the
 * dose by 1 through doUpdateView. A long press sets the interval to plus or minus REPEAT_INTERVAL
 * and starts the repeater after 100 ms.
 */
package com.zallavia.android.base.client.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zallavia.android.base.helpers.Mlog;

class DosageGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

    final DosageDialog dialog;

    DosageGestureDetector(DosageDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        // Any button other than PLUS counts as minus, so a long press on minus gives interval -10,
        // and each tick lowers the dose by 10.
        if (dialog.button == DosageDialog.ButtonEnum.PLUS) {
            dialog.interval = dialog.REPEAT_INTERVAL;
        } else {
            dialog.interval = -dialog.REPEAT_INTERVAL;
        }
        dialog.mRepeatHandler.postDelayed(dialog.repeater, 100);
        Mlog.d("plus long press", "long press");

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        dialog.doUpdateView(1);
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        dialog.doUpdateView(1);
        return super.onDoubleTap(e);
    }

}
