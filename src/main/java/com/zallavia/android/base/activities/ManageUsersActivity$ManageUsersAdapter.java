/*
 * Adapter that draws two kinds of rows in one list: type 0 user lines, built from the configured
 * row layout, and type 1 header lines that show a text label. getItemViewType returns each line's
 * type field, and getView picks the builder from it. Because of this, ListView only hands back
 * recycled views of the same type. Header rows are disabled, so they never receive clicks.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.managerobjects.UsersManager;
import com.zallavia.android.pain.R;

import java.util.List;

public class ManageUsersActivity$ManageUsersAdapter extends ArrayAdapter<UsersManager.UsersListAdapterLine> {

    private int layoutRes;
    public ManageUsersActivity$ManageUsersAdapter(Context context, int layoutRes, List<UsersManager.UsersListAdapterLine> objects) {
        super(context, layoutRes, objects);
        this.layoutRes = layoutRes;
    }

    @Override
    public int getViewTypeCount(){
        // This must match the number of distinct type values. ListView expects getItemViewType to
        // return a value below this count, so every line's type has to be 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position){
        return this.getItem(position).type;
    }

    // type 1 is a header line, which is not clickable
    @Override
    public boolean isEnabled(int position) {
        return this.getItem(position).type != 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UsersManager.UsersListAdapterLine line = this.getItem(position);

        // type 0 is a user line
        return getItemViewType(position) == 0
                ? createDataView(convertView, parent, line)
                : createHeaderView(convertView, parent, line);

    }

    private View createDataView(View convertView, ViewGroup parent, UsersManager.UsersListAdapterLine line){
        // A view is inflated only when none is recycled. A recycled view is already a user row,
        // because the two view types are kept apart.
        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutRes, parent, false);
        }


        User user = line.user;

        //init
        TextView tvUserName = (TextView) convertView.findViewById(R.id.user_line_name);
        ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.user_line_avatar);
        TextView tvUserType = (TextView) convertView.findViewById(R.id.user_line_usertype);

        //name
        if (user.isDefaultUser()){
            tvUserName.setText(R.string.label_me);
            tvUserType.setVisibility(View.GONE);
        } else if (user.isPendingUser()) {
            tvUserName.setText(user.getName());
            tvUserType.setVisibility(View.VISIBLE);
        } else {
            tvUserName.setText(user.getName());
            tvUserType.setVisibility(View.GONE);
        }

        //avatar
        Drawable drawable = UIHelper.getAvatar(user, getContext());
        ivAvatar.setImageDrawable(drawable);

        //userType
        if (user.isInternalRelation()){
            tvUserType.setText(R.string.label_internal);
            tvUserType.setTextColor(getContext().getResources().getColor(R.color.palette_text_primary));
        } else if (user.isMedFriendRelation()){
            if (user.isPendingUser()){
                tvUserType.setText(R.string.label_not_registered);
                tvUserType.setTextColor(getContext().getResources().getColor(R.color.palette_text_primary));
            } else {
                tvUserType.setText(R.string.label_sync);
                tvUserType.setTextColor(getContext().getResources().getColor(R.color.card_text_blue));
            }

        }

        return convertView;
    }

    private View createHeaderView(View convertView, ViewGroup parent, UsersManager.UsersListAdapterLine user){
        // Headers use their own layout rather than layoutRes. The parameter named user is the
        // whole line, and its header text fills the view.
        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.manage_users_header_line, parent, false);
        }

        TextView tvHeader = (TextView) convertView.findViewById(R.id.header);
        tvHeader.setText(user.header);
        return convertView;
    }
}
