/*
 * Shows an edit screen for an existing med friend, loaded by the int id in the "user" extra,
 * themed with that user's colour and filled from the stored record. Field watchers, the avatar
 * picker, the contact picker and the sync switch write into the in-memory user and set dataDirty.
 * Done saves only when that flag is set, then finishes. Delete asks for confirmation, then removes
 * the user through a background service or the local database, and ends in onUserDeleted, which
 * either returns a delete result to the caller or shows an error dialog.
 */
package com.zallavia.android.base.activities;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog.AVATAR_TYPE;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog.AvatarPickerCallback;
import com.zallavia.android.base.client.fragments.ConfirmationDeleteDialogFragment;
import com.zallavia.android.base.client.fragments.ConfirmationDeleteDialogFragment.ConfirmDeleteDialogListener;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserDeletedEvent;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.PickContactsHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class EditMedFriendActivity extends DefaultFragmentActivityActionBar implements AvatarPickerCallback, ConfirmDeleteDialogListener {

    public static final String ARG_USER = "user";
	public static final String ARG_OPERATION = "operation";
	public static final int ARG_OPERATION_UPDATE = 0;
    public static final int ARG_OPERATION_DELETE = 1;

    User user;
    /**
     * Set by every edit path: typing, the avatar picker, the contact picker and the sync switch.
     * onDoneClicked reads it to decide whether updateMedFriend runs; it is only reset to false
     * after the stored values are filled in.
     */
    boolean dataDirty = false;

	private RelativeLayout editeUserBackground;

	private ImageView userAvatar;
	
	EditText nameText;
	private EditText phoneText;
	private EditText emailText;
	
	private SwitchCompat syncMedsCheck;
	
	private ImageButton picContactIc;

    /**
     * Starts the delete flow only; the dialog calls back onConfirmDeleteClicked or
     * onConfirmCancelClicked, so nothing is removed until the user confirms.
     */
    final void onDeleteClicked() {
        ConfirmationDeleteDialogFragment.newInstance(getString(R.string.msg_delete_med_friend_sure), getString(R.string.msg_delete_medfriend_sure)).show(getFragmentManager(), "confirm_delete");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        enableNormeZo();

		// A missing extra gives id 0, and the looked-up user is used straight away for theming, so
		// callers must pass a valid id.
		final int userId = getIntent().getIntExtra(ARG_USER, 0);
		user = DatabaseManager.getInstance().getUserById(userId);

        // The theme is applied before setContentView so the inflated layout picks up the user's
        // colour style.
        setTheme(UIHelper.getUserBackgroundStyle(this, user.getColorId()));

        setContentView(R.layout.add_med_friend_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(R.string.edit_med_friend);

		setStatusBarColorCompat(getResources().getColor(UIHelper.getUserStatusBarColor(this, user.getColorId())));

        editeUserBackground = (RelativeLayout)findViewById(R.id.add_med_friend_background);
		editeUserBackground.setBackgroundResource(UIHelper.getUserBackgroundColor(this, user.getColorId()));

		// In portrait the header shows the user's colour; in landscape it is transparent.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			editeUserBackground.setBackgroundResource(UIHelper.getUserBackgroundColor(this, user.getColorId()));
		} else {
			editeUserBackground.setBackgroundResource(R.color.transparent);
		}
		
		editeUserBackground.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AvatarPickerDialog.newInstance(user.getImageName(), AVATAR_TYPE.USERS).show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
				
			}
		});

		View shadow = findViewById(R.id.barShadow);
		// On API 21 and above the bar shadow takes the user's colour; older versions get a fixed
		// shadow colour.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			shadow.setBackgroundResource(UIHelper.getUserBackgroundColor(this, user.getColorId()));
		}else{
			shadow.setBackgroundResource(R.color.sgShadowColor);
		}
		
		TextView subHeader = (TextView) findViewById(R.id.add_user_explain_text);
		subHeader.setVisibility(View.GONE);
		
		nameText = (EditText) findViewById(R.id.med_friend_name);
		nameText.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void afterTextChanged(Editable s) {
				nameText.setError(null);
				
				// The trimmed name is written into user at once, but it is only persisted if Done
				// later runs updateMedFriend.
				final String name = s.toString().trim();
				onNameChanged(name, false);

                dataDirty = true;
			}
			
		});
		// The watcher is attached before the stored name is filled in, so this setText also runs
		// it; dataDirty is cleared again afterwards.
		if (!TextUtils.isEmpty(user.getName())) {
			nameText.setText(user.getName());
		}
		dataDirty = false;

		phoneText = (EditText) findViewById(R.id.med_friend_phone);
		{
			if (!TextUtils.isEmpty(user.getPhone())) {
				phoneText.setText(user.getPhone());
			}

			TextWatcherAdapter phoneEmailWatcher = new TextWatcherAdapter() {

				@Override
				public void afterTextChanged(Editable s) {

					// Only non-empty text marks the data dirty; clearing the field alone does not
					// set the flag.
					if (!TextUtils.isEmpty(s)) {
                        dataDirty = true;
					}
				}

			};
			
			phoneText.addTextChangedListener(phoneEmailWatcher);
		}

		emailText = (EditText) findViewById(R.id.med_friend_email);
		{
			if (!TextUtils.isEmpty(user.getMedFriendEmail())) {
				emailText.setText(user.getMedFriendEmail());
			}

			TextWatcherAdapter emailWatcher = new TextWatcherAdapter() {

				@Override
				public void afterTextChanged(Editable s) {
					if (!TextUtils.isEmpty(s)) {
                        dataDirty = true;
					}
				}
			};
			emailText.addTextChangedListener(emailWatcher);
		}
		
		userAvatar = (ImageView) editeUserBackground.findViewById(R.id.user_avatar);
		setAvatarImage();
		userAvatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AvatarPickerDialog.newInstance(user.getImageName(), AVATAR_TYPE.USERS).
                show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
			}
		});

		Button deleteBtn = (Button)findViewById(R.id.delete_user);
        deleteBtn.setVisibility(View.VISIBLE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });
		
		syncMedsCheck = (SwitchCompat) findViewById(R.id.add_user_sync_switch);
		// Toggling writes straight into user; updateMedFriend later turns this flag into a sync or
		// unsync service action.
		syncMedsCheck.setChecked(user.isDefaultSyncTo());
		syncMedsCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				user.setDefaultSyncTo(isChecked);
				dataDirty = true;
			}
		});
		
		
		picContactIc = (ImageButton) findViewById(R.id.pic_contact);
		final TypedArray imgs = getResources().obtainTypedArray(R.array.pickIcons);
		// The user's colour id is used as an index into the pickIcons array; an index with no
		// resource yields -1.
		picContactIc.setImageResource(imgs.getResourceId(user.getColorId(), -1));
		imgs.recycle();
		picContactIc.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PickContactsHelper.pickContactIntent(EditMedFriendActivity.this);
			}
		});
		
		
	}

	private void setAvatarImage() {
        userAvatar.setImageDrawable(UIHelper.getAvatar(user, this));
	}

	/**
	 * With showError false the error is always cleared. With it true, an empty name such as ""
	 * sets the not-empty message and a name like "Ann" clears it. Returns whether the name is
	 * non-empty.
	 */
	final boolean onNameChanged(String name, boolean showError) {
		
		user.setName(name);
		boolean nameOK = !TextUtils.isEmpty(name);

		if (showError) {
			nameText.setError(nameOK ? null: getString(R.string.err_med_friend_not_empty));
		} 
		if (nameOK || !showError) {
			nameText.setError(null);
		}
		
		return nameOK;
	}
	
	@Override
	public void onAvatarSet(String imagename) {
		// An empty image name is ignored, so the avatar and dirty flag stay unchanged.
		if (!TextUtils.isEmpty(imagename)) {
			user.setImageName(imagename);
            dataDirty = true;
			setAvatarImage();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // The home button finishes without saving, discarding any edits held only in user.
            case android.R.id.home:
                this.finish();
                break;

            case R.id.done:
                onDoneClicked();
                break;

            default:
                break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	public void onAvatarChangeCancel() {
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called both by the delete service path and directly by deleteMedFriend for local-only users.
	 * In both cases it closes the progress shown there.
	 */
	@Subscribe
	public void onUserDeleted(UserDeletedEvent event) {
		hideProgress();
		if (event.successs) {
          Intent returnIntent = new Intent();
          // The caller learns what happened through the ARG_OPERATION extra, here
          // ARG_OPERATION_DELETE with RESULT_OK.
          returnIntent.putExtra(ARG_OPERATION, ARG_OPERATION_DELETE);
          setResult(Activity.RESULT_OK, returnIntent);
          finish();	
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.message_error_delete_user));

			// A connection failure adds the no-internet line ahead of the retry prompt; other
			// failures show the retry prompt alone.
			if (event.noConnection) {
				builder.setMessage(getString(R.string.no_internet_connection) + "\n\n" + getString(R.string.message_pleasetryagain));
			} else {
				builder.setMessage(getString(R.string.message_pleasetryagain));
			}
			builder.setPositiveButton(getString(R.string.button_ok), null);

			builder.show();
		}
	}
	
	private void onDoneClicked() {

        // Without any edits the screen closes with no database write and no service call.
        if (dataDirty) {
            if (!onNameChanged(nameText.getText().toString().trim(), true)) {
                return;
            }
		    updateMedFriend();
		    return;
        }

		finish();
	}

    private void deleteMedFriend() {

        showProgress();

        // Users with no positive server id exist only locally, so they are deleted from the
        // database directly.
        if (user.getServerId() > 0) {
            // Known to the server: the service deletes it and reports back through onUserDeleted
            final Intent intent = new Intent(this, AlarmService.class);
            intent.putExtra("handledUser", user);
            intent.setAction("delete_med_friend");
            startService(intent);
        } else {
            try {
                DatabaseManager.getInstance().deleteUser(user);
            } catch (Exception e) {
                Mlog.e("edit user", "error deleting user from local DB", e);
                onUserDeleted(new UserDeletedEvent(false));
                return;
            }
            // With no server round trip, the result is reported at once; success finishes the
            // screen with the delete result.
            onUserDeleted(new UserDeletedEvent(true));
        }
    }


    private void updateMedFriend() {
        // Empty phone and email fields are stored as null rather than as empty strings.
        if (!TextUtils.isEmpty(phoneText.getText())) {
            user.setPhone(phoneText.getText().toString());
        } else {
            user.setPhone(null);
        }


        if (!TextUtils.isEmpty(emailText.getText())) {
            user.setMedFriendEmail(emailText.getText().toString());
        } else {
            user.setMedFriendEmail(null);
        }

        // A database failure keeps the screen open; the sync service is started only after a
        // successful write.
        try {
            DatabaseManager.getInstance().updateUser(user);
        } catch (final Exception e) {
            Mlog.e("edituser", "updateMedFriend", e);
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent intent = new Intent(this, AlarmService.class);

        // For example, a user with default sync on starts ACTION_SYNC_ALL_MEDS_TO_MEDFRIEND; one
        // with it off starts ACTION_UNSYNC_FUTURE_MEDS_TO_MEDFRIEND.
        if (user.isDefaultSyncTo()) {
            intent.setAction("ACTION_SYNC_ALL_MEDS_TO_MEDFRIEND");
        } else {
            intent.setAction("ACTION_UNSYNC_FUTURE_MEDS_TO_MEDFRIEND");
        }
        intent.putExtra("medFriend", user);
        startService(intent);
        finish();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_med_friend_menu, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any OK result is treated as a picked contact.
		if (resultCode == RESULT_OK) {

			User contact = PickContactsHelper.onPickContactResult(data, this);

			// Setting the fields runs their watchers, so the picked name is also written into
			// user.
			nameText.setText(contact.getName());
			phoneText.setText(contact.getPhone());
			emailText.setText(contact.getMedFriendEmail());

            dataDirty = true;
		}
	}

    @Override
    public void onConfirmDeleteClicked() {
        // Confirmation runs the actual deletion, which shows progress until onUserDeleted handles
        // the outcome.
        deleteMedFriend();
    }

    @Override
    public void onConfirmCancelClicked() {

    }
}
