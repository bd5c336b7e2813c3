package com.zallavia.android.base.activities;

/**
 * The family profile screen the drawer and ManageUsersActivity open for an internal user: it edits
 * and deletes the profile passed as "existuser" (EditUserActivity). Adding a profile goes through
 * AddUserScreen.
 */
public class AddDependentActivity extends EditUserActivity {
}
