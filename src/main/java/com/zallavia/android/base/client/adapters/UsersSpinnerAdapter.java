/*
 * Shows users in a spinner with a name and an avatar, plus a check mark in the closed view.
 * getView and getDropDownView both inflate the caller-supplied layout and choose the label the
 * same way: the first name for the default user, the full name for others, and a guest label when
 * the first name is null or empty. The closed view also switches between checked and unchecked
 * icons by membership in selectedUsers, while drop-down rows leave the icons as the layout defines
 * them. Each view kind uses its own text color, passed to the constructor.
 */
package com.zallavia.android.base.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.List;
import java.util.Set;

public class UsersSpinnerAdapter extends ArrayAdapter<User> {

    /**
     * Inflated for both the closed view and the drop-down rows. It must contain text1 and
     * person_spinner_avatar, and, for the closed view, the checked and unchecked icons, or the
     * findViewById results are null.
     */
    private int layoutId;
    /**
     * holds the users that are shown as selected
     *
     */
    private Set<User> selectedUsers;
    private int dropdownViewNameTextColor;
    private int spinnerViewNameTextColor;

    /**
     * Without a selection set, selectedUsers stays null, so every closed view shows the unchecked
     * icon.
     */
    public UsersSpinnerAdapter(Context context, List<User> objects, int layoutId, int dropdownViewNameTextColor, int spinnerViewNameTextColor){
        super(context, layoutId, objects);
        this.layoutId = layoutId;
        this.dropdownViewNameTextColor = dropdownViewNameTextColor;
        this.spinnerViewNameTextColor = spinnerViewNameTextColor;
    }

    /**
     * The set is stored by reference, so caller changes appear on the next getView. Membership is
     * decided by the set's own equality for User.
     */
    public UsersSpinnerAdapter(Context context, List<User> objects, int layoutId, Set<User> selectedUsers, int dropdownViewNameTextColor, int spinnerViewNameTextColor) {
        super(context, layoutId, objects);
        this.layoutId = layoutId;
        this.selectedUsers = selectedUsers;
        this.dropdownViewNameTextColor = dropdownViewNameTextColor;
        this.spinnerViewNameTextColor = spinnerViewNameTextColor;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutId, null);
        }

        User user = getItem(position);

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        // For example, a user whose first name is "" gets the guest label, whatever getName would
        // return.
        if(user.getFirstName() != null && !user.getFirstName().isEmpty()) {
            if (user.isDefaultUser()) {
                textView.setText(user.getFirstName());
            } else {
                textView.setText(user.getName());
            }
        }else{
            textView.setText(R.string.label_guest);
        }
        textView.setTextColor(spinnerViewNameTextColor);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.person_spinner_avatar);
        imageView.setImageDrawable(UIHelper.getAvatar(user, getContext()));

        View checked = convertView.findViewById(R.id.person_spinner_ic_checked);
        View unchecked = convertView.findViewById(R.id.person_spinner_ic_unchecked);
        // Both icons are reset first because a recycled view may have been checked for a different
        // user.
        unchecked.setVisibility(View.VISIBLE);
        checked.setVisibility(View.GONE);
        if(selectedUsers != null && selectedUsers.contains(user)){
            unchecked.setVisibility(View.GONE);
            checked.setVisibility(View.VISIBLE);
        }


        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutId, null);
        }

        User user = getItem(position);

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        if(user.getFirstName() != null && !user.getFirstName().isEmpty()) {
            if (user.isDefaultUser()) {
                textView.setText(user.getFirstName());
            } else {
                textView.setText(user.getName());
            }
        }else{
            textView.setText(R.string.label_guest);
        }
        // Drop-down rows use the drop-down color and never touch the check icons.
        textView.setTextColor(dropdownViewNameTextColor);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.person_spinner_avatar);
        imageView.setImageDrawable(UIHelper.getAvatar(user, getContext()));

        return convertView;
    }

}
