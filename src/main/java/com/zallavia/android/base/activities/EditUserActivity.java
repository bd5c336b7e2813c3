/*
 * Lets the user view, edit and delete one person's profile, which arrives as a serialized User in
 * the launching intent. onCreate fills the views from that User, and the name watcher, sync
 * checkbox and avatar picker write changes straight into the same object and raise dataDirty. On
 * save, a dirty non-default user is written to the database and handed to AlarmService with an
 * action chosen by relation type. Delete runs through a confirmation dialog, then either
 * AlarmService or a local database delete, and ends in onUserDeleted.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserDeletedEvent;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class EditUserActivity extends DefaultFragmentActivityActionBar implements AvatarPickerDialog.AvatarPickerCallback {

    /**
     * Read from the "existuser" extra in onCreate; every edit mutates this object, and it is what
     * gets saved or sent to AlarmService.
     */
    User user;
    private ImageView avatarView;
    /**
     * Set only for the INTERNAL_NOT_MINE relation; it disables the name field and the avatar.
     */
    private boolean internalReadOnly;
    /**
     * Raised by any accepted edit and read by onSaveClicked, so a user with no edits is never
     * written.
     */
    boolean dataDirty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableNormeZo();

        setContentView(R.layout.edit_user_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);

        getSupportActionBar().setTitle(getString(R.string.label_edituser));

        user = (User) getIntent().getSerializableExtra("existuser");

        TextView userType = (TextView) findViewById(R.id.edituser_usertype);
        TextView userName = (TextView) findViewById(R.id.edituser_username);
        TextView email = (TextView) findViewById(R.id.edituser_email_field);
        CheckBox defaultSyncTo = (CheckBox) findViewById(R.id.checkbox_defaultsyncto);
        avatarView =(ImageView) findViewById(R.id.edituser_avatar);

        // Hidden up front and shown again only in the MED_FRIEND case, so every other relation
        // keeps the checkbox out of view.
        findViewById(R.id.edituser_defaultsync_wrap).setVisibility(View.INVISIBLE);

        switch (user.getRelationType()) {
            case INTERNAL:
                userType.setTextColor(getResources().getColor(R.color.palette_text_primary));
                userType.setText(R.string.label_internal);
                break;
            case INTERNAL_NOT_MINE:
                internalReadOnly = true;
                userType.setText(getString(R.string.label_internal) + " (read only)");
                findViewById(R.id.edituser_email_wrap).setVisibility(View.GONE);
                break;
            case MED_FRIEND:
                userType.setText(R.string.label_sync);                           //blue
                userType.setTextColor(getResources().getColor(R.color.card_text_blue));
                findViewById(R.id.edituser_defaultsync_wrap).setVisibility(View.VISIBLE);
                findViewById(R.id.edituser_email_wrap).setVisibility(View.GONE);
                defaultSyncTo.setChecked(user.isDefaultSyncTo());
                break;
        }

        // Runs after the switch, so for the default user the "me" label replaces whatever relation
        // label was set.
        if (user.isDefaultUser()) {
            userType.setText(R.string.label_me);
        }

        // The text is set before the watcher is attached, so filling in the current name does not
        // mark the data dirty.
        userName.setText(user.getName());
        userName.addTextChangedListener(new TextWatcherAdapter() {


            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed first, so "  Ann " is stored as "Ann" and a field of only spaces counts
                // as empty.
                String userName = s.toString().trim();
                onNameChanged(userName);
            }

        });
        // Attached after setChecked in the MED_FRIEND case, so the initial check state does not
        // count as an edit.
        defaultSyncTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                user.setDefaultSyncTo(isChecked);
                dataDirty = true;
            }
        });
        setAvatarImage();
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AvatarPickerDialog dialog = AvatarPickerDialog.newInstance(user.getImageName(), AvatarPickerDialog.AVATAR_TYPE.USERS);
                dialog.show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
            }
        });
        if (internalReadOnly) {
            userName.setEnabled(false);
            avatarView.setEnabled(false);
        }
        // This can hide the email row again after the switch. It is shown only when an email
        // exists and the user is not an internal relation.
        if (TextUtils.isEmpty(user.getEmail()) || user.isInternalRelation()) {
            findViewById(R.id.edituser_email_wrap).setVisibility(View.GONE);
        } else {
            email.setText(user.getEmail());
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("restoreProgress", false)) {
                showProgress();
            }
        }
    }

    private void setAvatarImage() {
        avatarView.setImageDrawable(UIHelper.getAvatar(user, this));
    }

    /**
     * An empty name is ignored rather than stored, so clearing the field leaves the previous name
     * on the user and does not set dataDirty.
     */
    final void onNameChanged(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        user.setName(userName);
        dataDirty = true;
    }

    @Override
    public void onAvatarSet(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        user.setImageName(name);
        dataDirty = true;
        setAvatarImage();
    }

    @Override
    public void onAvatarChangeCancel() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        // The navigation button shows a cancel icon and closes the screen without saving, so
        // pending edits are dropped.
        case android.R.id.home:
            finish();
            break;
        case R.id.delete:
            onDeleteClicked();
            break;
        case R.id.save:
            onSaveClicked();
            break;
        }

        return true;
    }

    private void onDeleteClicked() {
        // show prompt and delete.
        ConfirmDeleteUserDialog df = new ConfirmDeleteUserDialog();

        // Internal and internal-not-mine users get one confirmation text; every other relation
        // gets the med-friend text.
        if (user.isInternalRelation() || user.isInternalNotmineRelation()) {
            df.setTextResId(R.string.msg_delete_intenral_sure);
        } else {
            df.setTextResId(R.string.msg_delete_medfriend_sure);
        }

        df.show(getFragmentManager(), "confirm_delete");
    }

    @SuppressLint("ValidFragment")
    public static class ConfirmDeleteUserDialog extends DialogFragment {

        private int textResId;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (savedInstanceState != null) {
                textResId = savedInstanceState.getInt("textResId");
            }
            builder.setTitle(R.string.msg_sure);
            builder.setMessage(textResId);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EditUserActivity) getActivity()).onDeleteUserConfirmed();

                }
            });
            return builder.create();

        }

        public void setTextResId(int textResId) {
            this.textResId = textResId;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("textResId", textResId);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Internal users are always deleted through the service. Med friends and internal-not-mine
     * users go through deleteMedFriend. Any other relation only shows a toast and leaves the
     * progress indicator that the delete paths would have shown unused.
     */
    final void onDeleteUserConfirmed() {
        if (user.isInternalRelation()) {
            deleteInternalUser();
        } else if (user.isMedFriendRelation() || user.isInternalNotmineRelation()) {
            deleteMedFriend();
        } else {
            Toast.makeText(this, "Error deleting user", Toast.LENGTH_SHORT).show();
        }

    }

    @Subscribe
    public void onUserDeleted(UserDeletedEvent event) {
        hideProgress();
        if (event.successs) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.message_error_delete_user));
            if (event.noConnection) {
                builder.setMessage(getString(R.string.no_internet_connection) + "\n\n" + getString(R.string.message_pleasetryagain));
            } else {
                builder.setMessage(getString(R.string.message_pleasetryagain));
            }
            builder.setPositiveButton(getString(R.string.button_ok), null);
            builder.show();
        }
    }

    private void onSaveClicked() {

        // The default user is never written, even when edited. A user that is neither a med friend
        // nor an internal relation is not written either, yet the screen still closes.
        if (dataDirty && !user.isDefaultUser()) {
            if (user.isMedFriendRelation()) {
                updateMedFriend();
                return;
            } else if (user.isInternalRelation()) {
                updateInternalUser();
                return;
            }
        }
        finish();
    }

    private void deleteMedFriend() {
        showProgress();
        // A server id above zero is taken to mean the server knows the user, so the service must
        // handle the delete.
        if (user.getServerId() > 0) {
            // known to the server - delete through the service
            Intent i = new Intent(EditUserActivity.this, AlarmService.class);
            i.putExtra("handledUser", user);
            i.setAction("delete_med_friend");
            startService(i);
        } else {
            // not on the server - just remove from local db
            try {
                DatabaseManager.getInstance().deleteUser(user);
            } catch (Exception e) {
                Mlog.e("edit user", "error deleting user from local DB", e);
                onUserDeleted(new UserDeletedEvent(false));
                return;
            }
            // A success event is passed only when the local delete did not throw.
            onUserDeleted(new UserDeletedEvent(true));
        }
    }

    private void deleteInternalUser() {
        showProgress();
        Intent i = new Intent(EditUserActivity.this, AlarmService.class);
        i.putExtra("handledUser", user);
        i.setAction("delete_user");
        startService(i);
    }

    private void updateMedFriend() {
        try {
            // The service below is started only if this database update succeeds.
            DatabaseManager.getInstance().updateUser(user);
        } catch (Exception e) {
            Mlog.e("edituser", "updateMedFriend", e);
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AlarmService.class);
        // The checkbox state picks the action: checked asks to sync all meds to the friend,
        // unchecked asks to unsync future meds.
        if (user.isDefaultSyncTo()) {
            intent.setAction("ACTION_SYNC_ALL_MEDS_TO_MEDFRIEND");
        } else {
            intent.setAction("ACTION_UNSYNC_FUTURE_MEDS_TO_MEDFRIEND");
        }
        intent.putExtra("medFriend", user);

        startService(intent);
        finish();
    }

    private void updateInternalUser() {
        try {
            // The service call sits inside the try, so a failed database update means the service
            // is never started.
            DatabaseManager.getInstance().updateUser(user);
            Intent i = new Intent(EditUserActivity.this, AlarmService.class);
            i.putExtra("handledUser", user);
            i.setAction("update_internal_user");
            startService(i);
            finish();

        } catch (Exception e) {
            Mlog.e("edituser", "updateMedFriend", e);
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edituser_menu_new, menu);

        // The default user cannot be deleted, so its delete item is both disabled and hidden.
        if (user.isDefaultUser()) {
            MenuItem deleteItem = menu.findItem(R.id.delete);
            deleteItem.setEnabled(false);
            deleteItem.setVisible(false);
        }

        return true;
    }

}
