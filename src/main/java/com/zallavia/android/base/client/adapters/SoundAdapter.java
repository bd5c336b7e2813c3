/*
 * Renders a list of Sound entries of three kinds: section headers, sound themes and single sounds.
 * Each row is inflated once from sound_line, and its child views are cached in a ViewHolder stored
 * as the view's tag. getView then restyles every field on each call, because a recycled row may
 * have last shown a different kind. Headers are disabled through isEnabled, and theme rows take
 * their text and picture from the SoundThemesManager created in the constructor.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zallavia.android.base.activities.SoundActivity.Sound;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.managerobjects.SoundThemesManager;
import com.zallavia.android.pain.R;

public class SoundAdapter extends ArrayAdapter<Sound>
{
	private LayoutInflater inflater;
	private SoundThemesManager stManager ;
	
	public SoundAdapter (Context context)
	{
		// No items are passed here, so the caller must add Sound entries through ArrayAdapter
		// methods; getView inflates sound_line itself.
		super (context, R.layout.sound_line);
		inflater = LayoutInflater.from (context);
		stManager = new SoundThemesManager ();
	}
	
	@Override
	public boolean isEnabled(int position)
	{
        // Header rows report false, so the list treats them as non-clickable section titles.
        // getItem must return a non-null Sound here, or reading isHeader throws.
        Sound sound = getItem (position);
        boolean res = true;
        if (sound.isHeader)
        	res = false;
        
        return res;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    View v = convertView;

        if (v == null)
        {
            v = inflater.inflate(R.layout.sound_line, parent, false);
            
            ViewHolder holder = new ViewHolder ();
            holder.mRadioButton = (RadioButton) v.findViewById (R.id.radioButtonSoundTheme);
            holder.mImageView = (ImageView) v.findViewById (R.id.imageViewSoundTheme);
            holder.mTextView = (TextView) v.findViewById (R.id.textViewSoundThemeDescription);
            holder.mLinearLayoutMain = (LinearLayout) v.findViewById (R.id.linearLayoutSoundThemeMain);
            holder.mLinearLayoutText = (LinearLayout) v.findViewById (R.id.linearLayoutSoundThemeText);
            
            v.setTag (holder);
        }
        
        ViewHolder holder = (ViewHolder) v.getTag ();
        
        Sound sound = getItem (position);
        
        // 16 dp converted to pixels for the screen density. Headers and non-header main rows get
        // half of it, 8 dp, above and below; non-header text gets the full 16 dp on the left and
        // right.
        int padding = UIHelper.getDP (getContext (), 16);
        
        if (sound.isHeader)
        {
        	holder.mTextView.setText (sound.name);
        	holder.mTextView.setTextAppearance(getContext (), R.style.sgTextBody2) ;
        	holder.mTextView.setTextColor (getContext ().getResources ().getColor (R.color.sgColorSecondaryText));
        	// Headers hide the radio button and image, so the header text fills the row.
        	holder.mRadioButton.setVisibility (View.GONE);
        	holder.mImageView.setVisibility (View.GONE);
            holder.mLinearLayoutText.setPadding (0, padding / 2, 0, padding / 2);
        }
        else
        {
        	// Both views are made visible again because a recycled row may have been a header that
        	// hid them.
        	holder.mRadioButton.setVisibility (View.VISIBLE);
        	holder.mImageView.setVisibility (View.VISIBLE);
        	holder.mLinearLayoutText.setPadding (padding, 0, padding, 0);
        	
        	if (sound.isTheme)
        	{
        		// The theme is looked up by the Sound's name on every bind; its description and
        		// image resource replace the raw name.
        		SoundThemesManager.SoundTheme st = stManager.getTheme (getContext (), sound.name);
        		
            	holder.mTextView.setText (st.getDescription ());
            	holder.mTextView.setTextAppearance(getContext (), R.style.sgTextBody1) ;
            	holder.mTextView.setTextColor (getContext ().getResources ().getColor (R.color.sgColorSecondaryText));
            	holder.mImageView.setImageDrawable (getContext ().getResources ().getDrawable (st.getImageResource ()));
            	holder.mImageView.setVisibility (View.VISIBLE);
            	holder.mLinearLayoutMain.setPadding (0, padding / 2, 0, padding / 2);
                // The radio button's gravity is set to top for theme rows, whose text is a
                // description with an image beside it, and to center for plain sound rows below.
                holder.mRadioButton.setGravity (Gravity.TOP);
        	}
        	else
        	{
            	holder.mTextView.setText (sound.name);
            	holder.mTextView.setTextAppearance(getContext (), R.style.sgTextSubhead) ;
            	holder.mTextView.setTextColor (getContext ().getResources ().getColor (R.color.sgColorPrimaryText));
            	// Plain sounds have no picture, so the image view is hidden and only the name
            	// shows.
            	holder.mImageView.setVisibility (View.GONE);
            	holder.mLinearLayoutMain.setPadding (0, padding / 2, 0, padding / 2);
                holder.mRadioButton.setGravity (Gravity.CENTER);
        	}
        	
        	// The checked state is set both ways because a recycled row may still carry the
        	// previous item's check.
        	if (sound.isSelected)
        		holder.mRadioButton.setChecked (true);
        	else
        		holder.mRadioButton.setChecked (false);
        }
	        
        return v;
	}
	
	public static class ViewHolder
	{
		public RadioButton mRadioButton;
		public ImageView mImageView;
		public TextView mTextView;
		public LinearLayout mLinearLayoutMain;
		public LinearLayout mLinearLayoutText;
	}
}
