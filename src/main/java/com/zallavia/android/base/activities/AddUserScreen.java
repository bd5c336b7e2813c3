/*
 * Screen for adding a person either as a med friend, who gets an invite code, or as an internal
 * user, chosen with two action-bar tabs. The name field, avatar picker and tabs all write into one
 * User held in the user field. The add button, or the landscape menu item, checks the name and
 * hands that User to AlarmService with an action string. Progress stays visible until
 * onMedFriendAdded or onInternalUserAdded receives the result event; it then either opens
 * SendInviteCodeScreen or returns the new user to the caller. The User and the progress state
 * survive recreation through the saved instance Bundle.
 */
package com.zallavia.android.base.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.AddMyNameFragment;
import com.zallavia.android.base.client.fragments.AddMyNameFragment.OnNameInputListener;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog.AvatarPickerCallback;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.InternalUserAddedEvent;
import com.zallavia.android.base.eventbus.UserInvitedEvent;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class AddUserScreen extends DefaultFragmentActivity implements ActionBar.TabListener, OnNameInputListener, AvatarPickerCallback {
    /**
     * Extra key that carries the sync checkbox state in the add_med_friend intent sent to
     * AlarmService.
     */
    public static final String SYNC_ALL_MEDS = "syncAllMeds";

    /**
     * Tags attached to the two tabs; onTabSelected compares them to decide which mode to show.
     */
    private static final String TAB_MEDFRIEND = "TAB_MEDFRIEND";
    private static final String TAB_INTERNAL = "TAB_INTERNAL";

    private TextView explainText;
    private CheckBox syncMedsCheck;
    private ImageView avatarView;
    EditText nameText;

    /**
     * The User being built; every input writes into it directly, and it is the object sent to the
     * service and saved on recreation.
     */
    User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.add_user_screen);

        // restore the user or start a new med friend
        if (savedInstanceState != null) {
            // A restored User keeps its name, avatar and relation type, so the matching tab is
            // selected again below.
            user = (User) savedInstanceState.getSerializable("user");
        } else {
            user = new User();
            user.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        }

        // A random avatar is assigned only when none exists, so a restored or picked avatar is
        // never replaced.
        if (user.getImageName() == null) {
            user.setImageName(UIHelper.getRandomAvatarName());
        }

        // A name passed from the invite dialog overrides the restored one and reaches the field
        // through the setText below.
        if (getIntent().hasExtra("launchFromInviteDialog")) {
            user.setName(getIntent().getStringExtra("preSetName"));
        }

        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_invite);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        explainText = (TextView) findViewById(R.id.add_user_explain_text);
        syncMedsCheck = (CheckBox) findViewById(R.id.add_user_sync_checkbox);
        avatarView = (ImageView) findViewById(R.id.add_user_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarPickerDialog.newInstance(user.getImageName(), AvatarPickerDialog.AVATAR_TYPE.USERS).show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
            }
        });

        setAvatarImage();

        nameText = (EditText) findViewById(R.id.add_user_name);
        // Every edit trims the text and stores it in user without showing an error, so
        // onAddBtnClick validates user.getName() rather than reading the field.
        nameText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                nameText.setError(null);
                String name = s.toString().trim();
                onNameChanged(name, false);
            }
        });

        // The watcher is registered first, so this setText also sends the name back through
        // onNameChanged.
        if (!TextUtils.isEmpty(user.getName())) {
            nameText.setText(user.getName());
        }

        View navigateBtn = findViewById(R.id.add_user_btn_add);
        navigateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddBtnClick();
            }
        });

        ActionBar.Tab medfriendTab = ab.newTab().setText(R.string.label_sync).setTabListener(this);
        medfriendTab.setTag(TAB_MEDFRIEND);

        ActionBar.Tab internalTab = ab.newTab().setText(R.string.label_internal).setTabListener(this);

        internalTab.setTag(TAB_INTERNAL);



        // Selecting a tab calls onTabSelected, which sets the relation type and the explanation
        // text, so the views above must already be bound. The tab selected last matches the user's
        // existing relation type.
        if (user.isInternalRelation()) {
            ab.addTab(medfriendTab);
            ab.addTab(internalTab, true);


        } else {
            ab.addTab(medfriendTab, true);
            ab.addTab(internalTab);

        }

        // Shows progress again if it was visible when state was saved, since a request sent to the
        // service before recreation may still be running.
        boolean showProgress = (savedInstanceState != null && savedInstanceState.getBoolean("restoreProgress", false));
        // show progress dialog
        if (showProgress) showProgress();


    }

    /**
     * Checks the name with the error shown, then branches on the relation type set by the current
     * tab; nothing is sent when the name is empty.
     */
    final void onAddBtnClick() {
        if (onNameChanged(user.getName(), true)) {
            if (user.isInternalRelation()) {
                onAddInternalUserClick();
            } else {
                onAddMedfriendClick();
            }

        }
    }

    private void onAddMedfriendClick() {
        // make sure the user has a name
        if (getApplicationContext().getDefaultUser().isNameEmpty()) {
            AddMyNameFragment fragment = AddMyNameFragment.newInstance(true);
            fragment.show(getFragmentManager(), AddMyNameFragment.class.getSimpleName());
            return;
        }

        // The service receives the whole User plus the sync flag; the result comes back as a
        // UserInvitedEvent handled in onMedFriendAdded.
        Intent serviceIntent = new Intent(this, AlarmService.class);
        serviceIntent.putExtra("user", user);
        serviceIntent.putExtra(SYNC_ALL_MEDS, syncMedsCheck.isChecked());
        serviceIntent.setAction("add_med_friend");
        startService(serviceIntent);

        showProgress();

        AnalyticsHelper.sendGA("User", "Add Med-Friend", "invite new user");

    }

    @Override
    public void onNameInput(String firstName, String lastName) {
        if (!TextUtils.isEmpty(firstName)) {
            // update user
            User myUser = getApplicationContext().getDefaultUser();
            myUser.setName(firstName);

            // A failed local save is only logged: the service update is skipped, but the invite
            // retry below still runs, with the name already set on myUser.
            try {
                DatabaseManager.getInstance().updateUser(myUser);

                Intent updateService = new Intent(AddUserScreen.this, AlarmService.class);
                updateService.putExtra("handledUser", myUser);
                updateService.setAction("update_my_user");
                startService(updateService);

            } catch (Exception e) {
                Mlog.e("adduser", "onNameInput", e);
            }
        }

        onAddMedfriendClick();

    }

    @Override
    public void onNameInputCancelled() {
        // do nothing
    }

    /**
     * No check of the user's own name is needed here; the result comes back as an
     * InternalUserAddedEvent.
     */
    private void onAddInternalUserClick() {
        Intent serviceIntent = new Intent(this, AlarmService.class);
        serviceIntent.putExtra("user", user);
        serviceIntent.setAction("add_internal_user");
        startService(serviceIntent);

        showProgress();

        AnalyticsHelper.sendGA("User", "Add Med-Friend", "add internal user");

    }

    @Subscribe
    public void onMedFriendAdded(UserInvitedEvent event) {
        Mlog.v("alarmservice.", "got UserInvitedEvent");
        hideProgress();
        if (!event.successs) {
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
        } else {
            // open the invite send activity
            Intent intent = new Intent(AddUserScreen.this, SendInviteCodeScreen.class);
            intent.putExtra("user", user);
            intent.putExtra("inviteCode", event.inviteCode);
            intent.putExtra("sentFromAddUser", true);

                    startActivity(intent);


            finish();
        }
    }

    @Subscribe
    public void onInternalUserAdded(InternalUserAddedEvent event) {
        Mlog.v("alarmservice.", "got InternalUserAddedEvent");
        hideProgress();
        if (!event.successs) {
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
        } else {
            Intent data = new Intent();
            data.putExtra("internalUser", event.user);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        if (TAB_MEDFRIEND.equals(tab.getTag())) {
            setUiToMedfriend();
        } else if (TAB_INTERNAL.equals(tab.getTag())) {
            setUiToInternalUser();
        }

    }

    /**
     * Hides the sync checkbox, which only applies to med friends, and redraws the avatar from the
     * updated User.
     */
    private void setUiToInternalUser() {
        explainText.setText(R.string.msg_explain_internal);
        syncMedsCheck.setVisibility(View.GONE);
        user.setRelationType(User.RELATION_TYPE.INTERNAL);
        setAvatarImage();
    }

    private void setUiToMedfriend() {
        explainText.setText(R.string.addmed_med_friend_hint);
        syncMedsCheck.setVisibility(View.VISIBLE);
        user.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        setAvatarImage();
    }

    @Override
    public void onAvatarSet(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            user.setImageName(fileName);
            setAvatarImage();
        }
    }

    private void setAvatarImage() {
        Drawable image = UIHelper.getAvatar(user, this);
        avatarView.setImageDrawable(image);
    }

    @Override
    public void onAvatarChangeCancel() {

    }

    /**
     * Stores the name in user and reports whether it is non-empty. With setError true, an empty
     * name shows the error on the field; with setError false, as from the text watcher, any error
     * is cleared. For example, typing "  " stores "" and returns false with no error, while
     * pressing add then marks the field.
     */
    final boolean onNameChanged(String name, boolean setError) {
        user.setName(name);

        boolean isNameOk = !TextUtils.isEmpty(name);

        if (setError) {
            nameText.setError((isNameOk) ? null : getString(R.string.err_first_name_not_empty));
        }

        if (isNameOk || !setError) {
            nameText.setError(null);
        }

        return isNameOk;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // do nothing
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // do nothing
    }


    @Override
	protected void onSaveInstanceState(Bundle outState) {
        boolean wasShowing = hideProgress();
        outState.putBoolean("restoreProgress", wasShowing);
        outState.putSerializable("user", user);
		super.onSaveInstanceState(outState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The Add menu action appears in any orientation other than portrait and runs the same
        // onAddBtnClick path as the button.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            MenuItem menuIt = menu.add(R.string.button_add);
            menuIt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuIt.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onAddBtnClick();
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow only finishes this screen, with no result set.
            case android.R.id.home:
                // app icon in action bar clicked; close this screen
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


}
