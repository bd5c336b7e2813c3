/*
 * Holds one row's child views so a recycled row skips repeated view lookups.
 */
package com.zallavia.android.base.activities;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    TextView medName;
    TextView createdAt;
    ImageView medIcon;
    CheckBox checkBox;
}
