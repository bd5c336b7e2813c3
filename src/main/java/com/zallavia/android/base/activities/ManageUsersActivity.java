/*
 * Shows the account's users in a list divided by header rows, and opens a different screen
 * depending on which kind of user is tapped. onCreate checks AuthHelper.isAllowUserActions; if it
 * refuses, the screen shows a toast and finishes without building the list. Otherwise onCreate
 * attaches an empty ManageUsersAdapter to the ListView. onStart then refills that adapter from
 * UsersManager.getUsers, so the list is rebuilt each time the screen comes back to the foreground.
 * onItemClick reads the tapped line's User and routes it by whether it is the default user,
 * whether it is pending, and which relation it has.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.managerobjects.UsersManager;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public final class ManageUsersActivity extends DefaultFragmentActivityActionBar implements AdapterView.OnItemClickListener {

    private ManageUsersAdapter adapter;
    private final String TAG = "ManageUsersActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manageusers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        getSupportActionBar().setTitle(getString(R.string.settings_title_manageusers));

        if (!AuthHelper.isAllowUserActions(this)){
            GeneralHelper.showUserActionNotAvailableToast(this);
            finish();
        } else {
            final ListView listView = (ListView) findViewById(R.id.usersList);
            // The row layout passed here is used only for user rows; header rows inflate their own
            // layout inside the adapter.
            adapter = new ManageUsersAdapter(this, R.layout.manageusers_user_line, new ArrayList<UsersManager.UsersListAdapterLine>());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {

            // Clearing first stops rows from piling up, because onStart runs on every return to
            // this screen. Any exception while loading is only logged, and the list is left as it
            // stands.
            adapter.clear();
            List<UsersManager.UsersListAdapterLine> users = UsersManager.getUsers(this);
            adapter.addAll(users);

            adapter.notifyDataSetChanged();
        } catch (Exception e){
            Mlog.e(TAG, "Error loading users");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // Header rows are disabled in the adapter, so clicks only arrive for user lines, which
        // carry a User.
        User user = adapter.getItem(position).user;

        if (user.isDefaultUser()){ //Default users
            UninstallIoWrapper uninstallIoWrapper = new UninstallIoWrapper(this);
            uninstallIoWrapper.trackEvent("edit profile");

            Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
            intent.putExtra("existuser", user);
            startActivity(intent);
            return;
        }

        if (user.isPendingUser()){ // pending user
            // A pending user without an invite code is ignored, and the tap opens nothing.
            if (user.getInviteCode() != null){
                Intent intent = new Intent(this, SendInviteCodeScreen.class);
                intent.putExtra("user", user);
                intent.putExtra("inviteCode", user.getInviteCode());
                startActivity(intent);
            }
        } else {//active user
            // Internal relations reopen AddDependentActivity with isAddDependent set to false and
            // the whole User. Any other active user is treated as a MedFriend and passed to
            // EditMedFriendActivity by id only.
            if (user.isInternalRelation()){
                Intent intent = new Intent(this, AddDependentActivity.class);
                intent.putExtra("isAddDependent", false);
                intent.putExtra("existuser", user);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the target activity
                // and closes those above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {//medfriends
                Intent intent = new Intent(this, EditMedFriendActivity.class);
                intent.putExtra("user", user.getId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manageusers_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                super.onBackPressed();
                break;

        }

        // Every item counts as handled. Only the home (back arrow) button has an action, and it
        // behaves like the back key.
        return true;
    }

    /*
     * Adapter that draws two kinds of rows in one list: type 0 user lines, built from the configured
     * row layout, and type 1 header lines that show a text label. getItemViewType returns each line's
     * type field, and getView picks the builder from it. Because of this, ListView only hands back
     * recycled views of the same type. Header rows are disabled, so they never receive clicks.
     */
    public static class ManageUsersAdapter extends ArrayAdapter<UsersManager.UsersListAdapterLine> {

        private int layoutRes;
        public ManageUsersAdapter(Context context, int layoutRes, List<UsersManager.UsersListAdapterLine> objects) {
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
            return this.getItem(position).type != UsersManager.TYPE_HEADER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UsersManager.UsersListAdapterLine line = this.getItem(position);

            // type 0 is a user line
            return getItemViewType(position) == UsersManager.TYPE_DATA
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

        private View createHeaderView(View convertView, ViewGroup parent, UsersManager.UsersListAdapterLine line){
            // Headers use their own layout rather than layoutRes. The line's header text fills the
            // view.
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.manage_users_header_line, parent, false);
            }

            TextView tvHeader = (TextView) convertView.findViewById(R.id.header);
            tvHeader.setText(line.header);
            return convertView;
        }
    }
}
