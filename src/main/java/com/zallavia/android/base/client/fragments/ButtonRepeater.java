/*
 * Runnable that adds the dialog's interval to its dose, floors the result at zero, refreshes the
 * views and reposts itself every 100 ms.
 */
package com.zallavia.android.base.client.fragments;

class ButtonRepeater implements Runnable {
    final DosageDialog dialog;

    ButtonRepeater(DosageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.doseValue += dialog.interval;
        if (dialog.doseValue <= 0) {
            dialog.doseValue = 0;
        }
        dialog.updateViews();
        dialog.mRepeatHandler.postDelayed(dialog.repeater, 100);
    }
}
