/*
 * Shows the ringtone promotion layout as a prompt to open the sound settings, using the feed-card
 * Apptimize keys through RingtonesPromotionDialog.changeTexts. The action button stores a
 * preference flag, starts SoundActivity with a sound theme extra and dismisses; the close button
 * only records the click and dismisses. Each time the dialog is built it saves the current time
 * through Config.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.apptimize.Apptimize;
import com.zallavia.android.base.activities.SoundActivity;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.util.Calendar;

public class SelectRingtonesDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
        
        View v = inflater.inflate(R.layout.ringtones_promotion, null);
        
        ScrollView card = (ScrollView)v.findViewById(R.id.card);
        card.setBackgroundResource(R.drawable.popup_background);
        
        ImageButton cancelBtn = (ImageButton)v.findViewById(R.id.ringtones_promotion_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Apptimize.track("med tones dialog check button clicked");
                dismiss();
            }
        });
    	
        Button actionBtn = (Button)v.findViewById(R.id.checkout_btn);
        actionBtn.setText(getActivity().getApplicationContext().getString(R.string.ringtones_promotion_dialog_button));
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Apptimize.track("med tones dialog dismiss button clicked");
            	
            	// Stores true under show_ringtones_promotion before the sound screen is opened.
            	Config.saveBooleanPref("show_ringtones_promotion", true, getActivity());
            	
            	Intent intent = new Intent(getActivity(), SoundActivity.class);
        		intent.putExtra("sound_theme", true);
        		getActivity().startActivity(intent);
            	
                dismiss();
            }
        });
        
    	builder.setCancelable(false);
        builder.setView(v);
        
        AlertDialog dialog = builder.create();
        
        dialog.setCanceledOnTouchOutside(false);
        	
        // Runs after the button label was set from the resource, so the Apptimize or feed-card
        // button text is what shows; the returned email texts are ignored here.
        RingtonesPromotionDialog.changeTexts("medtonesFeedCardTitle", "medtonesFeedCardMessage", "medtonesFeedCardButtonText", "medtonesEmailSubject", "medtonesEmailMessage", v, actionBtn, getActivity());
        
        // Written in onCreateDialog, so the timestamp is saved whenever the dialog is built,
        // including when it is rebuilt after a configuration change.
        Config.saveRingtonesTimeStampDialog(getActivity(), Calendar.getInstance().getTimeInMillis());
 
        return dialog;
    }
}
