/*
 * Caches the three views of one coupon row so getView skips lookups.
 */
package com.zallavia.android.base.client.fragments;

import android.widget.Button;
import android.widget.TextView;

class GoodRxViewHolder {
    TextView medName;
    TextView price;
    Button getCouponBtn;
}
