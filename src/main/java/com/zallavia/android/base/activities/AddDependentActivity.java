package com.zallavia.android.base.activities;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.eventbus.UserDeletedEvent;

/**
 * The family profile screen the drawer and ManageUsersActivity open for an internal user: it edits
 * and deletes the profile passed as "existuser" (EditUserActivity). Adding a profile goes through
 * AddUserScreen.
 */
public class AddDependentActivity extends EditUserActivity {

    /** The bus finds only this class's own subscribers, not those it inherits. */
    @Subscribe
    @Override
    public void onUserDeleted(UserDeletedEvent event) {
        super.onUserDeleted(event);
    }
}
