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

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.managerobjects.UsersManager;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public final class ManageUsersActivity extends DefaultFragmentActivityActionBar implements AdapterView.OnItemClickListener {

    private ManageUsersActivity$ManageUsersAdapter adapter;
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
            adapter = new ManageUsersActivity$ManageUsersAdapter(this, R.layout.manageusers_user_line, new ArrayList<UsersManager.UsersListAdapterLine>());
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



}
