/*
 * Builds a new med-friend `User` from a name, phone and email form plus an avatar, then starts
 * `AlarmService` with action "add_med_friend" to invite it. Tapping the invite menu item validates
 * the name. `onAddMedfriendClick` copies the phone and email into the user and starts the service
 * only when the default user already has a name. Otherwise `AddMyNameFragment` asks for one, and
 * `onNameInput` saves it and retries. The outcome arrives as a `UserInvitedEvent` in
 * `onMedFriendAdded`, which opens `SendInviteCodeScreen` with the invite code. A shared
 * `dataChanged` flag decides whether leaving the screen asks for confirmation first.
 */
package com.zallavia.android.base.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.AddMyNameFragment;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog.AVATAR_TYPE;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog.AvatarPickerCallback;
import com.zallavia.android.base.client.fragments.ConfirmationExitDialogFragment;
import com.zallavia.android.base.client.fragments.ConfirmationExitDialogFragment.DialogListener;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.User.RELATION_TYPE;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserInvitedEvent;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.PickContactsHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.pain.R;

public class AddMedFriendActivity extends DefaultFragmentActivityActionBar implements AddMyNameFragment.OnNameInputListener,
        AvatarPickerCallback, DialogListener {

    /**
     * Extra key under which the sync switch's checked state is passed to the service.
     */
    public static final String SYNC_ALL_MEDS = "syncAllMeds";

    /**
     * The med friend being built. It is saved under "user" in `onSaveInstanceState` and restored
     * in `onCreate`, so edits survive recreation.
     */
    User user;
    EditText nameText;
    private EditText phoneText;
    private EditText emailText;
    /**
     * Set by edits, avatar taps and contact picks. It is cleared just before the exit dialog
     * shows, so a second back press after dismissing that dialog exits without asking again.
     */
    boolean dataChanged;
    private SwitchCompat syncMedsCheck;
    private ImageView userAvatar;
    /**
     * Read only on a fresh start and not saved. After recreation it stays null, and the analytics
     * labels then omit the " (from ...)" suffix.
     */
    private String activityInitiator;
    private RelativeLayout addMedFriendBackground;
    private ImageButton picContactIc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable("user");
        }
        else {
            user = new User();
            user.setRelationType(RELATION_TYPE.MED_FRIEND);
            // One index feeds both background and color ids, so the theme, background, status bar
            // and pick-contact icon all use the same palette entry.
            int defaultIndex = UIHelper.getNextColorIndex(this);
            user.setBackgroundId(defaultIndex);
            user.setColorId(defaultIndex);

            if (getIntent().hasExtra("INITIATOR"))
                activityInitiator = getIntent().getStringExtra("INITIATOR");
        }
        
        // Runs on both paths, so a restored user without an image also gets a random avatar.
        if (user.getImageName() == null) {
            user.setImageName(UIHelper.getRandomAvatarName());
        }

        // The theme must be set before `setContentView` so the inflated views pick it up.
        setTheme(UIHelper.getUserBackgroundStyle(this, user.getColorId()));
        setContentView(R.layout.add_med_friend_screen);

        addMedFriendBackground = (RelativeLayout) findViewById(R.id.add_med_friend_background);
        
        // Portrait shows the user's color behind the avatar; landscape keeps the background
        // transparent.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            addMedFriendBackground.setBackgroundResource(UIHelper.getUserBackgroundColor(this, user.getColorId()));
        }
        else {
            addMedFriendBackground.setBackgroundResource(R.color.transparent);
        }

        addMedFriendBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AvatarPickerDialog pickAvatar = AvatarPickerDialog.newInstance(user.getImageName(), AVATAR_TYPE.USERS);
                pickAvatar.show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
                // Marked as changed as soon as the picker opens, even if the user later cancels
                // it.
                dataChanged = true;
            }
        });
        
        userAvatar = (ImageView) addMedFriendBackground.findViewById(R.id.user_avatar);
        setAvatarImage();

        View barShadow = findViewById(R.id.barShadow);
        // From Lollipop on, the shadow strip takes the user's color; older versions use a fixed
        // shadow color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            barShadow.setBackgroundResource(UIHelper.getUserBackgroundColor(AddMedFriendActivity.this, user.getColorId()));
        }
        else {
            barShadow.setBackgroundResource(R.color.sgShadowColor);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(R.string.invite_med_friend);

        // Tint the status bar according to the user's color
        setStatusBarColorCompat(getResources().getColor(UIHelper.getUserStatusBarColor(AddMedFriendActivity.this, user.getColorId())));
        
        syncMedsCheck = (SwitchCompat) findViewById(R.id.add_user_sync_switch);
        
        nameText = (EditText) findViewById(R.id.med_friend_name);
        // Every edit stores the trimmed name into `user` without validating it, so
        // `user.getName()` always tracks the field, and any old error is cleared while typing.
        nameText.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                nameText.setError(null);
                String username = s.toString().trim();
                onNameChanged(username, false);
                dataChanged = true;
            }
        });

        // `setText` fires the watcher above, so restoring a saved name also sets `dataChanged`.
        if (!TextUtils.isEmpty(user.getName())) {
            nameText.setText(user.getName());
        }

        phoneText = (EditText) findViewById(R.id.med_friend_phone);

        if (!TextUtils.isEmpty(user.getPhone())) {
            phoneText.setText(user.getPhone());
        }

        // Shared by the phone and email fields. It counts only non-empty text as a change, so
        // clearing a field alone does not trigger the exit prompt.
        TextWatcherAdapter dataChangeWatcher = new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    dataChanged = true;
                }

            }
        };

        phoneText.addTextChangedListener(dataChangeWatcher);

        emailText = (EditText) findViewById(R.id.med_friend_email);

        if (!TextUtils.isEmpty(user.getMedFriendEmail())) {
            emailText.setText(user.getMedFriendEmail());
        }

        emailText.addTextChangedListener(dataChangeWatcher);

        picContactIc = (ImageButton) findViewById(R.id.pic_contact);
        TypedArray pickContactDrawables = getResources().obtainTypedArray(R.array.pickIcons);
        // The icon is chosen from the `pickIcons` array by the same color index used for the
        // theme.
        int drawableResId = pickContactDrawables.getResourceId(user.getColorId(), -1);
        pickContactDrawables.recycle();
        picContactIc.setImageResource(drawableResId);

        picContactIc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PickContactsHelper.pickContactIntent(AddMedFriendActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_med_friend_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same rule as `onBackPressed`: the first exit with changes shows the confirmation
                // dialog instead of finishing.
                if (dataChanged) {
                    dataChanged = false;

                    DialogFragment confirmExit = ConfirmationExitDialogFragment.newInstance();
                    confirmExit.show(getFragmentManager(), "confirm_exit");
                }
                else {
                    finish();
                }
                break;

            case R.id.invite:
                // Re-checks the name stored by the watcher with validation on. An empty name puts
                // an error on the field and no invite is sent.
                if (onNameChanged(user.getName(), true)) {
                    onAddMedfriendClick();
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("user", user);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAvatarSet(String newAvatar) {
        if (!TextUtils.isEmpty(newAvatar)) {
            user.setImageName(newAvatar);
            setAvatarImage();
        }
    }

    @Override
    public void onAvatarChangeCancel() {
    }

    private void setAvatarImage() {
        userAvatar.setImageDrawable(UIHelper.getAvatar(user, this));
    }

    /**
     * Stores the name and returns whether it is non-empty. For example, typing "  " is trimmed to
     * "", so this returns false; with validate true the field shows the empty-name error, and with
     * validate false any error is cleared.
     */
    final boolean onNameChanged(String name, boolean validate) {
        user.setName(name);

        boolean nameChanged = !TextUtils.isEmpty(name);
        if (validate) {
            nameText.setError(nameChanged ? null : getString(R.string.err_med_friend_not_empty));
        }

        // Together with the branch above, the error stays only when validating an empty name;
        // every other case clears it.
        if (nameChanged || false == validate) {
            nameText.setError(null);
        }

        return nameChanged;
    }

    @Subscribe
    public void onMedFriendAdded(UserInvitedEvent event) {
        Mlog.v("alarmservice.", "got UserInvitedEvent");

        hideProgress();

        // On failure the screen stays open with the form intact, so the user can tap invite again.
        if (!event.successs) {
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
            return;
        }

        AnalyticsHelper.sendGA("User", "Add Med-Friend", "send link to MF" 
                + (activityInitiator != null ? " (from " + activityInitiator + ")" : "" ));
        
        // `FLAG_ACTIVITY_CLEAR_TOP` plus `finish` removes this form from the back stack once the
        // invite code screen opens.
        Intent i = new Intent(AddMedFriendActivity.this, SendInviteCodeScreen.class);
        i.putExtra("isMedFriendInvited", true);
        i.putExtra("user", user);
        i.putExtra("inviteCode", event.inviteCode);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onNameInput(String firstName, String lastName) {
        // An empty first name skips saving but still continues to the invite, which shows the name
        // dialog again if the default user still has no name.
        if (!TextUtils.isEmpty(firstName)) {
            User mainUser = getApplicationContext().getDefaultUser();
            mainUser.setFirstName(firstName);
            mainUser.setLastName(lastName);

            // A failed save or request is only logged; the invite attempt below still runs.
            try {
                DatabaseManager.getInstance().updateUser(mainUser);

                // update UI
                GeneralHelper.postOnEventBus(new UserUpdatedEvent(true));
                // send update to server
                UserResponseHandler.createUpdateMyUserRequest(mainUser, this).enqueueAndRun(this);

            }
            catch (Exception ex) {
                Mlog.e("adduser", "onNameInput", ex);
            }
        }

        onAddMedfriendClick();

    }

    @Override
    public void onNameInputCancelled() {
        // don't add any med friend
    }
    
    /**
     * Copies the phone and email fields into `user`, storing null rather than an empty string for
     * blank fields, then either sends the invite or asks for the sender's own name.
     */
    private void onAddMedfriendClick() {
        // track to Uninstall.io
        UninstallIoWrapper uninstall = new UninstallIoWrapper(this);
        uninstall.trackEvent("add med friend");

        User me = getApplicationContext().getDefaultUser();

        // the current user needs a name before a med friend can be invited
        if (!TextUtils.isEmpty(phoneText.getText())) {
            user.setPhone(phoneText.getText().toString());
        }
        else {
            user.setPhone(null);
        }

        if (!TextUtils.isEmpty(emailText.getText())) {
            user.setMedFriendEmail(emailText.getText().toString());
        }
        else {
            user.setMedFriendEmail(null);
        }

        // The invite is sent only when the default user has a name; the name dialog's answer comes
        // back through `onNameInput`, which calls this method again.
        if (!me.isNameEmpty()) {
            Intent i = new Intent(AddMedFriendActivity.this, AlarmService.class);
            i.putExtra("user", user);
            i.putExtra(SYNC_ALL_MEDS, syncMedsCheck.isChecked());
            i.setAction("add_med_friend");
            startService(i);
            // The progress indicator stays up until `onMedFriendAdded` hides it, on success or
            // failure.
            showProgress();

            AnalyticsHelper.sendGA("User", "Add Med-Friend", "invite new user" 
                    + (activityInitiator != null ? " (from " + activityInitiator + ")" : ""));

        	new LiftOffWrapper(this).recordEvent("added-medfriend");
        	new FacebookWrapper(this).logEvent("added-medfriend");

        } else {
            DialogFragment addMyName = AddMyNameFragment.newInstance(true);
            addMyName.show(getFragmentManager(), AddMyNameFragment.class.getSimpleName());
        }
    }

    @Override
    public void onBackPressed() {

        if (dataChanged) {
            // Cleared before showing the dialog so that dismissing it and pressing back again
            // leaves the screen.
            dataChanged = false;

            DialogFragment confirmExit = ConfirmationExitDialogFragment.newInstance();
            confirmExit.show(getFragmentManager(), "confirm_exit");
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfirmExitClicked() {
        // Confirming exit discards the form and reports `RESULT_CANCELED` to the caller.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is treated as a picked contact. Setting the fields fires their watchers,
        // so the name watcher also updates `user`'s name.
        if (resultCode == Activity.RESULT_OK) {
            User contactUser = PickContactsHelper.onPickContactResult(data, this);
            nameText.setText(contactUser.getName());
            phoneText.setText(contactUser.getPhone());
            emailText.setText(contactUser.getMedFriendEmail());
            dataChanged = true;
        }
    }
    
}
