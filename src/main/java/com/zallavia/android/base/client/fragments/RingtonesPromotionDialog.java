/*
 * Shows a promotion dialog for medication ringtones and reports the user's choice to the hosting
 * activity. Its title, message and button label are Apptimize variables with string-resource
 * defaults, filled in by changeTexts, which SelectRingtonesDialog also calls with its own keys.
 * onAttach requires the activity to implement DialogListener and onDetach clears it, so the
 * callbacks go out only while the dialog is attached. The share button opens a share picker with
 * the texts from changeTexts, then notifies the listener and dismisses; the close button and a
 * cancel notify the listener without sharing.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeVar;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.pain.R;

public class RingtonesPromotionDialog extends DialogFragment {

	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	DialogListener mListener;  
	
    public interface DialogListener {
		public void onRingtonePositiveActionClicked();
		public void onRingtoneNegativeActionClicked();
		public void onRingtoneCancelActionClicked();
	}
    
	/**
	 * Reports a cancel of the dialog to the listener through its own callback, separate from the
	 * two button callbacks.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		mListener.onRingtoneCancelActionClicked();
	}
	
	
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        View v = inflater.inflate(R.layout.ringtones_promotion, null);
        ScrollView card = (ScrollView)v.findViewById(R.id.card);
        card.setBackgroundResource(R.drawable.popup_background);
        
        ImageButton cancelBtn = (ImageButton)v.findViewById(R.id.ringtones_promotion_cancel_btn);
        final Button actionBtn = (Button)v.findViewById(R.id.checkout_btn);
        // changeTexts fills the title, message and button from the variables and returns the
        // subject and the message with its link; the array is final so the click listener below
        // can read it.
        final String emailText[] = changeTexts("medtonesShareDialogTitle", 
        									"medtonesShareDialogMessage", 
        									"medtonesShareDialogButtonText", 
        									"medtonesEmailSubject", 
        									"medtonesEmailMessage", 
        									v, 
        									actionBtn, 
        									getActivity());
               
        // Cancel button
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Apptimize.track("med tones dialog dismiss button clicked");

            	mListener.onRingtoneNegativeActionClicked();
                dismiss();
            }

        });
        
        actionBtn.setText(getActivity().getApplicationContext().getString(R.string.ringtones_promotion_dialog_button));
        actionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Apptimize.track("med tones saved dialog share button clicked");

            	// Passes emailText[1], the message with link, and emailText[0], the variable
            	// subject, along with the resource subject; the listener is told after the picker
            	// is started.
            	GeneralHelper.openShareZallaViaPickerIntent(emailText[1], getActivity().getString(R.string.email_subject), emailText[0], null, getActivity());
            	
            	mListener.onRingtonePositiveActionClicked();
                dismiss();
            }

        });
    	
    	builder.setCancelable(false);
        builder.setView(v);
        
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        	        
        return dialog;
    }
    
    /**
     * When the title key is "medtonesFeedCardTitle" the defaults are the feed-card strings,
     * otherwise the dialog strings, and each variable falls back to its default when Apptimize
     * supplies no value. The full email message is the message value, a newline, then the link
     * value. Writes the title and message into v and the label into actionBtn, so v must contain
     * both text views; returns the subject and the full message, in that order.
     */
    public static String[] changeTexts(String stringKeyTitle, String stringKeyMessage, String stringKeybutton,
    		String stringKeyEmailSubject, String stringKeyEmailMessage, View v, Button actionBtn, Context context) {
    	
    	String defaultTitle = stringKeyTitle.equals("medtonesFeedCardTitle") ? context.getString(R.string.ringtones_promotion_feed_card_text1) : context.getString(R.string.ringtones_promotion_dialog_text1);
    	String defaultMessage = stringKeyTitle.equals("medtonesFeedCardTitle") ? context.getString(R.string.ringtones_promotion_feed_card_text2) : context.getString(R.string.ringtones_promotion_dialog_text2);
    	String  defaultButton = stringKeyTitle.equals("medtonesFeedCardTitle") ? context.getString(R.string.ringtones_promotion_feed_card_button) : context.getString(R.string.ringtones_promotion_dialog_button);
    	
    	ApptimizeVar<String> title = ApptimizeVar.createString(stringKeyTitle, defaultTitle);
        ApptimizeVar<String> message = ApptimizeVar.createString(stringKeyMessage, defaultMessage);
        ApptimizeVar<String> button = ApptimizeVar.createString(stringKeybutton, defaultButton);
        ApptimizeVar<String> emailSubject = ApptimizeVar.createString(stringKeyEmailSubject, context.getString(R.string.email_subject));
        ApptimizeVar<String> emailText = ApptimizeVar.createString(stringKeyEmailMessage, context.getString(R.string.email_message));
        ApptimizeVar<String> linkText = ApptimizeVar.createString("medtonesLink", context.getString(R.string.zallavia_medtones));
        
        String titleText = title.value();
        String messageText = message.value();
        String buttonText = button.value();
        String subjectText = emailSubject.value();
        String fullEmailMessage = emailText.value() + "\n" + linkText.value();
        
        TextView titleTV = (TextView)v.findViewById(R.id.ringtones_promotion_title);
        titleTV.setText(titleText);
        TextView messageTV = (TextView)v.findViewById(R.id.ringtones_promotion_message);
        messageTV.setText(messageText);
        actionBtn.setText(buttonText);
        
        return new String[] {subjectText, fullEmailMessage};
    }
	
	public RingtonesPromotionDialog() { }
	
	
	/**
	 * An activity that does not implement DialogListener fails here with ClassCastException, not
	 * later when a button is clicked.
	 */
	@Override  
    public void onAttach(Activity activity) {  
        super.onAttach(activity);  
        try {  
        	mListener = (DialogListener)activity;
        } catch (ClassCastException e) {  
            throw new ClassCastException(activity.toString()  
                    + " must implement OnFragmentInteractionListener");  
        }  
    }  
 
    @Override  
    public void onDetach() {  
        super.onDetach();  
        mListener = null;  
    } 

}
