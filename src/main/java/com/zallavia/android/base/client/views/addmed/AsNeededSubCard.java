/*
 * Sub-card for the as-needed reminder option: it keeps the owning fragment, inflates its layout,
 * and leaves its listener and view setup hooks empty.
 */
package com.zallavia.android.base.client.views.addmed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;

import com.zallavia.android.base.client.fragments.MedReminderCardFragment;
import com.zallavia.android.pain.R;

public class AsNeededSubCard extends BaseReminderSubCard {

    MedReminderCardFragment fragment;
    View subCard;

    public AsNeededSubCard(MedReminderCardFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @SuppressLint("InflateParams")
    public View inflate(LayoutInflater inflater) {
        // With a null root the layout's root layout params are not applied; the view is returned
        // unattached.
        subCard = inflater.inflate(R.layout.reminder_card_as_needed, null, false);
        setClickListeners();
        return subCard;
	}
    
    public void setClickListeners() {
        
    }
    
    public void setViews() {
        
    }
}
