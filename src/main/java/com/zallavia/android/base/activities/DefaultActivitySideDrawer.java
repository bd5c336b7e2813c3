/*
 * Builds the navigation side drawer that drawer-based activities inherit. The drawer panel swaps
 * between two panes: a list of screen entries and a list of user profiles to switch between. A
 * subclass calls initNavigationDrawer with its toolbar and the DrawerNavigationScreen it
 * represents, and it must do so before onPostCreate and onStart, because both use the toggle and
 * header views created there. That screen value picks the highlighted entry and decides whether
 * navigating away finishes this activity. User rows are rebuilt from UsersManager on start, on
 * results from profile screens and on UserUpdatedEvent. The pane choice is kept in leftDrawerState
 * and saved across recreation.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.fragments.ConnectUserProgressDialog;
import com.zallavia.android.base.client.fragments.InsertInviteCodeFragment;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.feed.FeedHelper;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.CompatMenuItem;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.base.managerobjects.FloatingTipsManager;
import com.zallavia.android.base.managerobjects.UsersManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DefaultActivitySideDrawer extends DefaultFragmentActivityActionBar implements InsertInviteCodeFragment.InsertInviteListener, FloatingTipsManager.onTipPrefsReqListener {

	/**
	 * Bundle key under which the ordinal of leftDrawerState is saved in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String DRAWER_STATE = "drawerState";
	private static final String TAG = DefaultActivitySideDrawer.class.getSimpleName();
	
	public static final int REQUEST_ADD_MED = 4;
	public static final int REQUEST_INSTRUCTIONS = 5;
	public static final int REQUEST_MED_INFO = 6;

	/**
	 * Request codes given to startActivityForResult; onActivityResult acts only on ADD_USER,
	 * EDIT_USER and EDIT_MED_FRIEND.
	 */
	private static final int REQUEST_ADD_USER = 2;
	private static final int REQUEST_EDIT_USER = 8;
	private static final int REQUEST_REGISTER = 3;
	private static final int REQUEST_EDIT_MED_FRIEND = 10;

	private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer panel passed to every open, close and isDrawerOpen call on mDrawerLayout.
     */
    ViewGroup leftDrawer;
    /**
     * Rebuilt by refreshUserLayoutsAndReload: active users that are neither med friends nor
     * internal-not-mine, sorted by name, with the default user inserted at index 0.
     */
    List<User> internalProfiles;
	/**
	 * Active users with a med friend or internal-not-mine relation, sorted by name;
	 * hideControlsByUserType reads its size.
	 */
	List<User> medFriends;
    /**
     * Menu pane and profiles pane; toggleLeftDraweUi cross-fades them so that only one stays
     * visible once the animations end.
     */
    LinearLayout leftDrawerButtons;
    LinearLayout leftDrawerUsers;
	private MyApplication app;
	private ImageView arrow;
	private RelativeLayout userProfileBackground;
	/**
	 * Screen this activity stands for, set in initNavigationDrawer. It is compared against each
	 * target to skip reopening the same screen and to decide whether to finish on navigation.
	 */
	private DrawerNavigationScreen currentNavScreen;
	/**
	 * Pane currently shown; restored from the saved state, toggled by switchDrawerSides and reset
	 * to the menu pane whenever the drawer closes.
	 */
	private LeftDrawerState leftDrawerState;

    /**
     * Created in onCreate with this activity as its prefs listener; the tip for a drawer entry is
     * dismissed when that entry is used.
     */
    FloatingTipsManager floatingTipsManager;

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		User user;
		switch (requestCode) {
		// An "internalUser" extra means a profile was created, so the lists are rebuilt and the
		// drawer is opened to show the new row.
		case REQUEST_ADD_USER:
			User newProfileUser = data != null ? (User)data.getSerializableExtra("internalUser") : null;
			if (newProfileUser != null) {
				refreshUserLayoutsAndReload();
				openLeftDrawer();
			} else {
				user = app.getDefaultUser();
				
				if ((user.getName() == null || (user.getEmail() != null && user.getEmail().contains(user.getName())) || TextUtils.isEmpty(user.getName().trim()))) {
				}
			}
			break;
			
		// Rebuilds on any result code, since the edit screen may have renamed or removed the
		// profile.
		case REQUEST_EDIT_USER:
			refreshUserLayoutsAndReload();
			break;
		case REQUEST_EDIT_MED_FRIEND:
			if (resultCode == RESULT_OK) {
				// Only operation 1 switches back to the default user; an absent extra reads as 0
				// and does nothing.
				int operation = data.getExtras().getInt("operation", 0);
				if (operation == 1) {
					onUserSelected(app.getDefaultUser());
				}
			}
			break;
		
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	app = getApplicationContext();
    	// The lists start empty here so that refreshUserLayoutsAndReload can always clear and
    	// refill them.
    	internalProfiles = new ArrayList<User>();
    	medFriends = new ArrayList<User>();
    	
		if (savedInstanceState != null) {
			// The saved ordinal indexes values(), so reordering LeftDrawerState would change what
			// is restored; for example, a saved 1 restores USERS_DRAWER_OPEN.
			leftDrawerState = LeftDrawerState.values()[savedInstanceState.getInt(DRAWER_STATE)];
		} else {
			leftDrawerState = LeftDrawerState.BUTTONS_DRAWER_OPEN;
		}

        floatingTipsManager = new FloatingTipsManager(this, 0);
    }

    @Override
    protected void onStart() {
    	super.onStart();
		// Runs on every start so that profile changes made while another activity was in front
		// show up. It uses userProfileBackground, which initNavigationDrawer must already have
		// set.
		refreshUserLayoutsAndReload();
        // Runs after the refresh because the refresh may have replaced the current user with the
        // default one.
        hideControlsByUserType(app.getCurrentUser());
    }

    public User getCurrentUser() {
		return app.getCurrentUser();
    }
    
	/**
	 * Looks up the drawer views, attaches a click listener to every entry, creates the toggle and
	 * highlights the entry of navScreen. The content view must already contain all the ids looked
	 * up here, since the results are used without null checks.
	 */
	public void initNavigationDrawer(Toolbar mToolbar, DrawerNavigationScreen navScreen) {
		// One wrapper is shared by all the listeners created below.
		final AloomaWrapper mAloomaWrapper = new AloomaWrapper();
		this.currentNavScreen = navScreen;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		leftDrawer = (ViewGroup) findViewById(R.id.main_left_drawer_scroll);
		
		leftDrawer.setOnTouchListener(null);
		
		userProfileBackground = (RelativeLayout) findViewById(R.id.main_left_drawer_profile);
		userProfileBackground.setBackgroundResource(UIHelper.getUserBackgroundDrawable(this, getCurrentUser().getBackgroundId()));
		
		//set semi transparent status bar on top of background for Lollipop.
        setStatusBarTransparent(mToolbar, userProfileBackground);
		
		// Tapping the header area opens the drawer when it is closed and closes it when it is
		// open.
		RelativeLayout main_left_drawer_profile_container = (RelativeLayout)mDrawerLayout.findViewById(R.id.main_left_drawer_background);
		main_left_drawer_profile_container.setClickable(true);
		main_left_drawer_profile_container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleLeftDrawer();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setCurrentUserAvatarAndName();
        arrow = (ImageView) userProfileBackground.findViewById(R.id.arrow);
		
		leftDrawerButtons = (LinearLayout) findViewById(R.id.main_left_menu_drawer);
		leftDrawerUsers = (LinearLayout) findViewById(R.id.main_left_users_drawer);
		
		// Applies the current leftDrawerState to the panes. It needs arrow, leftDrawerButtons and
		// leftDrawerUsers, so it must stay after their lookups.
		toggleLeftDraweUi();
		
		LinearLayout add_profile_layout = (LinearLayout) findViewById(R.id.add_profile_layout);
		LinearLayout add_med_friend_layout = (LinearLayout) findViewById(R.id.add_med_friend_layout);
		
		add_profile_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAddUserScreen();
                new MixpanelWrapper(DefaultActivitySideDrawer.this).trackConversion();
                mAloomaWrapper.trackEvent("Pressed add profile");
			}
		});
		
		add_med_friend_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAddMedFriendScreen("Sidedrawer");
				mAloomaWrapper.trackEvent("Pressed add med friend");
				AnalyticsHelper.sendGA("App usage", "Side drawer", "Add MedFriend");	
			}
		});
		
		LinearLayout manage_profiles_layout = (LinearLayout) findViewById(R.id.manage_users_layout);
		manage_profiles_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Manage profiles switches the pane inside the drawer instead of opening a screen.
				switchDrawerSides();
			}
		});
		
		LinearLayout invite_code_layout = (LinearLayout) findViewById(R.id.invite_code_layout);
		invite_code_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startInviteCodeFragment();
			}
		});
		
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {

                // In an InternalMainActivity the drawer is not used as a menu: it shows the popup
                // menu, resets the arrow, and closes the drawer again at once.
                if (!(DefaultActivitySideDrawer.this instanceof InternalMainActivity)) {
                    onLeftDrawerOpened();
                } else {
                    //for the pillbox open the system popup menu
                    ((InternalMainActivity)DefaultActivitySideDrawer.this).showPopupMenu();
                    //change arrow direction, so it do the opposite animation when drawer is closing
                    arrow.animate().rotation(0);
                    arrow.invalidate();
                    mDrawerLayout.closeDrawer(leftDrawer);
                }
                // The flag is set to true even on the path that just asked the drawer to close;
                // onDrawerClosed sets it back to false.
                if (DefaultActivitySideDrawer.this instanceof InternalMainActivity) ((InternalMainActivity)DefaultActivitySideDrawer.this).setIsLeftDrawerOpen(true);
            }

            @Override
            public void onDrawerClosed(View view) {
                // Closing always resets to the menu pane, so the next opening starts on the screen
                // entries.
                onLeftDrawerClosed();
                if (DefaultActivitySideDrawer.this instanceof InternalMainActivity) ((InternalMainActivity)DefaultActivitySideDrawer.this).setIsLeftDrawerOpen(false);
            }

            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Only forwards to super, which animates the toggle icon as the drawer slides.
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		LinearLayout edit_profile = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_profiles_edit_profile);
		edit_profile.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				
				openEditProfileScreen();
			}
		});
		
		ImageView avatar = (ImageView) mDrawerLayout.findViewById(R.id.main_left_drawer_avatar);
		avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The header avatar switches to the default user and then closes the drawer.
				onUserSelected(app.getDefaultUser());
				closeLeftDrawer();
			}
		});

		LinearLayout pillbox = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_pillbox);
		pillbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMainScreen();
			}
		});
		
		LinearLayout medications = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_medications);
		medications.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMedicationListScreen();
				mAloomaWrapper.trackEvent("Open Medication List");
				AnalyticsHelper.sendGA("App usage", "Side drawer", "Medications");			
			}
		});
		
		LinearLayout feed = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_feed);
		feed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				openFeedScreen();
				mAloomaWrapper.trackEvent("pressed Updates");
			}
		});
		
		LinearLayout measurements = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_measurements);
		measurements.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMeasurementsClicked();
				mAloomaWrapper.trackEvent("Pressed Measurements");
			}
		});
			
		LinearLayout appointments = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_appointments);
		appointments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAppointmentScreen();
				mAloomaWrapper.trackEvent("Pressed Appointments");
			}
		});

		LinearLayout status_report = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_status_report);
		status_report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openReportScreen(v);
                mAloomaWrapper.trackEvent("Pressed Status Report");
            }
        });

		LinearLayout status_doctors = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_status_doctors);
		status_doctors.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDoctorsScreen();
                mAloomaWrapper.trackEvent("Pressed Doctors");
            }
        });

		LinearLayout settings = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_settings);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSettingsScreen(v);
				mAloomaWrapper.trackEvent("Pressed Settings");
			}
		});

		LinearLayout faq = (LinearLayout) mDrawerLayout.findViewById(R.id.main_left_drawer_feedback);
		faq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFeedbackClicked();
				mAloomaWrapper.trackEvent("Pressed FAQ");
			}
		});

		// The loop index equals the enum ordinal and is passed to setTextSelected as the colour
		// index. For example, with currentNavScreen APPOINTMENTS (index 4), its text is marked
		// selected, but no colour case matches.
		for (int i = 0; i < DrawerNavigationScreen.values().length; i++) {
			DrawerNavigationScreen mScreen = DrawerNavigationScreen.values()[i];
			View currentScreenView = findViewById(mScreen.getLayoutResId());
			
			// Screens are matched by container id; every other entry is explicitly deselected.
			if (mScreen.getLayoutResId() == this.currentNavScreen.getLayoutResId()) {
				setTextSelected(mScreen, i, true);
				currentScreenView.setSelected(true);
			} else {
				setTextSelected(mScreen, i, false);
				currentScreenView.setSelected(false);
			}
		}
	}

	/**
	 * Unselected text gets the primary text colour. Selected text gets a per-screen colour only
	 * for indexes 0 to 3 (PILLBOX, MED_LIST, FEED, VITALS); any higher index keeps its current
	 * colour.
	 */
	private void setTextSelected(DrawerNavigationScreen mScreen, int index, boolean isSelected) {
		TextView textView = (TextView) findViewById(mScreen.getLayoutTextResId());
		textView.setSelected(isSelected);
		if (!isSelected) {
			textView.setTextColor(getResources().getColor(R.color.sgColorPrimaryText));
		} else {
			switch (index) {
			case 0:
				textView.setTextColor(getResources().getColor(R.color.sgListLinePillboxSelected));
				break;
			case 1:
				textView.setTextColor(getResources().getColor(R.color.sgListLineMedicationsSelected));
				break;
			case 2:
				textView.setTextColor(getResources().getColor(R.color.sgListLineUpdatesSelected));
				break;
			case 3:
				textView.setTextColor(getResources().getColor(R.color.sgListLineMeasurementsSelected));
				break;
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored as an ordinal, matching the lookup in onCreate.
		outState.putInt(DRAWER_STATE, leftDrawerState.ordinal());
		super.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.syncState();
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
        CompatMenuItem compatMenuItem = CompatMenuItem.convertMenuItem(item);

        // The toggle consumes the home button; any other item closes the drawer first and then
        // goes to super.
        if (mDrawerToggle.onOptionsItemSelected(compatMenuItem)) {
          return true;
        }

        closeLeftDrawer();
		// Handle your other action bar items...
		return super.onOptionsItemSelected(item);
    }

	public void onLeftDrawerOpened() {
		AnalyticsHelper.sendGA("App usage", "Side drawer", "Open");	
	}
	
	public void onLeftDrawerClosed() {
		// Reset before redrawing, so toggleLeftDraweUi fades the menu pane back in.
		leftDrawerState = LeftDrawerState.BUTTONS_DRAWER_OPEN;
		toggleLeftDraweUi();
	}

	/**
	 * No intent is started. Leaving a non-pillbox screen just finishes this activity so that the
	 * activity below it shows; on the pillbox itself, only the drawer closes.
	 */
	final void openMainScreen() {
		closeLeftDrawer();
		if (DrawerNavigationScreen.PILLBOX != currentNavScreen) {
			this.finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Finishes every screen except the pillbox after it starts another one. Moving between two
	 * non-pillbox screens therefore replaces the first rather than stacking it.
	 */
	private void closePreviousActivityIfNeeded() {
		if (currentNavScreen != DrawerNavigationScreen.PILLBOX) {
			this.finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Like the other open methods below, it closes the drawer and starts nothing when the target
	 * is already the current screen.
	 */
	final void openMedicationListScreen() {
		closeLeftDrawer();
		if (DrawerNavigationScreen.MED_LIST != currentNavScreen) {
			Intent intent = new Intent(this, MedListActivity.class);
			startActivityWithTransitions(intent);
		}
	}

	final void openFeedScreen() {
		closeLeftDrawer();
		if (DrawerNavigationScreen.FEED != currentNavScreen) {
			// FeedHelper is told about the click before FeedsActivity starts.
			new FeedHelper(this).onFeedIconClicked(false);
			
			Intent intent = new Intent(this, FeedsActivity.class);
			startActivityWithTransitions(intent);
			
			AnalyticsHelper.sendGA("App usage", "Side drawer", "Updates");	
		}
	}

	final void onMeasurementsClicked() {
		closeLeftDrawer();
		if (DrawerNavigationScreen.VITALS != currentNavScreen) {
			Intent intent = new Intent(this, VitalsListActivity.class);
			startActivityWithTransitions(intent);
		}
	}

	final void openAppointmentScreen() {
		closeLeftDrawer();
		if (DrawerNavigationScreen.APPOINTMENTS != currentNavScreen) {
			Intent intent = new Intent(this, AppointmentsListActivity.class);
			startActivityWithTransitions(intent);
		}
	}

    public void openReportScreen(View v) {
        // Opening the status report also dismisses its floating tip, if the manager exists.
        if (floatingTipsManager != null) floatingTipsManager.dismiss(FloatingTipsIds.STATUS_REPORT.getId());
        closeLeftDrawer();
        if (DrawerNavigationScreen.REPORT != currentNavScreen) {
            Intent intent = new Intent(getApplicationContext(), ReportScreen.class);
            startActivityWithTransitions(intent);
        }
    }
	
	final void openDoctorsScreen() {
        if (floatingTipsManager != null) floatingTipsManager.dismiss(FloatingTipsIds.MANAGE_DOCTORS.getId());
		closeLeftDrawer();
		if (DrawerNavigationScreen.DOCTORS != currentNavScreen) {
			Intent intent = new Intent(getApplicationContext(), DoctorListActivity.class);
			startActivityWithTransitions(intent);
		}
	}

	/**
	 * Unlike the other entries, it neither closes the drawer nor skips when already current. It
	 * passes this activity's class as the "class" extra and finishes this activity even on the
	 * pillbox screen.
	 */
	public void openSettingsScreen(View v) {
        if (floatingTipsManager != null) floatingTipsManager.dismiss(FloatingTipsIds.SETTINGS.getId());
		Intent intent = new Intent(getApplicationContext(), PreferencesScreenActivity.class);
		intent.putExtra("class", getClass());
		startActivityWithTransitions(intent);
		this.finish();

	}

	public void onAddAppointmentClicked() {
		Intent intent = new Intent(this, EditAppointmentActivity.class);
		// Extras marking the opening animation and the source of the request, read by
		// EditAppointmentActivity.
		intent.putExtra("slideFromBottom", true);
		intent.putExtra("INITIATOR", "superFAB");
        startActivityWithTransitions(intent);
	}

	final void onFeedbackClicked() {
		Intent intent = new Intent(this, FAQsActivity.class);
        startActivityWithTransitions(intent);
	}

	final void openEditProfileScreen() {
		// Does nothing but show a toast when AuthHelper disallows user actions.
		if(false == AuthHelper.isAllowUserActions(this)){
			GeneralHelper.showUserActionNotAvailableToast(this);
			return;
		}
		User mUser = getCurrentUser();

		// The default user edits in MyProfileActivity, and a pending user gets no screen at all.
		// Among the others, internal relations open the dependent editor and every remaining
		// relation opens the med friend editor; for example, an internal-not-mine user goes to
		// EditMedFriendActivity.
		if (mUser.isDefaultUser()) {
			AnalyticsHelper.sendGA("App usage", "Side drawer", "Edit profile - default user");
			
			new AloomaWrapper().trackEvent("edit profile - default user");
			new UninstallIoWrapper(DefaultActivitySideDrawer.this).trackEvent("edit profile");
			Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
			intent.putExtra("existuser", mUser);
			startActivityForResult(intent, REQUEST_EDIT_USER);
			closePreviousActivityIfNeeded();
		} else if (!mUser.isPendingUser()) {
			if(mUser.isInternalRelation()) {
				AnalyticsHelper.sendGA("App usage", "Side drawer", "Edit profile - internal");				
			}else if(mUser.isInternalNotmineRelation()) {
				AnalyticsHelper.sendGA("App usage", "Side drawer", "Edit profile - internal not mine");				
			}else if (mUser.isMedFriendRelation()) {
				AnalyticsHelper.sendGA("App usage", "Side drawer", "Edit profile - MedFriend");				
			}
		
			if (mUser.isInternalRelation()) {
				openAddDependentScreen(false);
	        } else {
				openEditMedFriendScreen();
	        }
		}
	}

	/**
	 * Makes mUser current. Off the pillbox, the activity finishes to reveal the screen beneath. On
	 * the pillbox, it swaps the header background and logs the switch by relation type. It always
	 * returns true.
	 */
	public boolean onUserSelected(User mUser) {
		this.app.setCurrentUser(mUser);

		if (DrawerNavigationScreen.PILLBOX != currentNavScreen) {
			openMainScreen();
			this.finish();
		} else {
			int res = UIHelper.getUserBackgroundDrawable(this, mUser.getBackgroundId());
			
			userProfileBackground.setBackgroundResource(res);
			
			if (!mUser.isDefaultUser()) {
				if (mUser.isMedFriendRelation()) {
					AnalyticsHelper.sendGA("App usage", "Switch User", "medfriend");
				} else if (mUser.isInternalRelation()) {
					AnalyticsHelper.sendGA("App usage", "Switch User", "internal");
				} else {
					AnalyticsHelper.sendGA("App usage", "Switch User", "internal not mine");
				}
			}
		}
		// Runs on both paths so the drawer entries match the new user's access.
		hideControlsByUserType(mUser);
		return true;
	}

	/**
	 * Shows the invite-code dialog when the launch intent carries "showInviteCodeFragment" true.
	 * The extra is removed and the intent is re-set so that later calls on this instance return
	 * false. The return value tells whether the dialog was shown.
	 */
	public boolean showInviteCodeFragment() {
		boolean hasInivteCode = false;
		final Intent actionIntent = getIntent();
		
		if (actionIntent.getExtras() != null) {
			hasInivteCode = getIntent().getBooleanExtra("showInviteCodeFragment", false);
			if (hasInivteCode) {
				actionIntent.removeExtra("showInviteCodeFragment");
				setIntent(actionIntent);
				startInviteCodeFragment();
			}
			
		}
		return hasInivteCode;
	}

	final void startInviteCodeFragment() {
		InsertInviteCodeFragment fragment = new InsertInviteCodeFragment();
        fragment.show(getFragmentManager(), InsertInviteCodeFragment.class.getSimpleName());
	}
	

	/**
	 * Reloads all users, names a nameless default user as guest, fills default names, and splits
	 * active users into internal profiles and med friends. It then re-resolves the current user by
	 * id and redraws the header and rows. Inactive users appear in neither list.
	 */
	public void refreshUserLayoutsAndReload() {
		User mLastSelected = null;
		User guestUser = null;

		int index = -1;
		
		List<User> users = UsersManager.getUsersSorted();		
		
		internalProfiles.clear();
		medFriends.clear();
		
		User currentUser = getCurrentUser();
		
		if (users != null) {
			int i = 0;
			for (User user : users) {
				if (user.isDefaultUser()) {
					
					if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
						user.setFirstName(getString(R.string.label_guest));
						// The last name is set to a single space, not left empty, alongside the
						// guest first name.
						user.setLastName(" ");
					}
					guestUser = user;
				} else if (user.isActive()) {
		            GeneralHelper.setDefaultNameIfEmpty(user, this);
					if (user.isMedFriendRelation() || user.isInternalNotmineRelation()) {
						medFriends.add(user);	
					} else {
						internalProfiles.add(user);
					}
				}

				// Only active users can stay selected; an inactive current user leaves index at -1
				// and so falls back to the default user.
				if (currentUser.getId() == user.getId() && user.isActive())
        			{
					index = i;
					mLastSelected = user;
        			}
				
        			i++;
			}	
		}

		// index is the position of the current user in the sorted list, -1 when not found.
		if (index == -1) {//current user not found, switch to default user
			app.setCurrentUser(app.getDefaultUser());
		} else {
			app.setCurrentUser(mLastSelected);
		}
		
		// Read after the reassignment above, so the background follows a fallback to the default
		// user.
		int res = UIHelper.getUserBackgroundDrawable(this, getCurrentUser().getBackgroundId());
		
		userProfileBackground.setBackgroundResource(res);
		
		Collections.sort(internalProfiles, new UsersComparator());
		Collections.sort(medFriends, new UsersComparator());
		
		//add the default user as first in the internal profiles list
		internalProfiles.add(0, guestUser);
		
		inflateUsers();
	}

	/**
	 * Fills the header: the guest label when the first name is empty, only the first name for the
	 * default user, and the full name otherwise. A tap on the avatar then toggles the drawer.
	 */
	public void setCurrentUserAvatarAndName() {
		//set current user avatar and name
		User currentUser = getCurrentUser();
		ImageView avatar = (ImageView) userProfileBackground.findViewById(R.id.main_left_drawer_avatar);
        avatar.setImageDrawable(UIHelper.getAvatar(currentUser, this));
		
		TextView name = (TextView) userProfileBackground.findViewById(R.id.main_left_drawer_name);

		if (currentUser.getFirstName() == null || currentUser.getFirstName().isEmpty()) {
			name.setText(R.string.label_guest);
		} else {
			if (currentUser.isDefaultUser()) {
				name.setText(currentUser.getFirstName());
			} else {
				name.setText(currentUser.getName());
			}
			
		}

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLeftDrawer();
			}
		});
		
	}
	
	final void switchDrawerSides() {
		Apptimize.track("Left drawer - switch sides");
		AnalyticsHelper.sendGA("App usage", "Side drawer", "Switch tab");
		//for new users only
		long timeFromFirstLaunch = GeneralHelper.getTimeFromFirstLaunchInMillis(getApplicationContext());
		// The pref is written once the event is tracked, so the event fires at most once per
		// install, and only during the first 14 hours.
		boolean isSwitchedOnce = Config.loadBooleanPref("PREF_KEY_SIDE_DRAWER_TOGGLED_ONCE", getApplicationContext());
		// Hours since the first launch. Example: 10 hours is 36000000 ms, giving 10, which is
		// under 14.
		if (((int)(timeFromFirstLaunch/DateUtils.HOUR_IN_MILLIS)) < 14 && !isSwitchedOnce) {	
			MixpanelWrapper mMixpanelWrapper = new MixpanelWrapper(getApplicationContext());
			mMixpanelWrapper.trackEvent("Switch side drawer tab");
			Config.saveBooleanPref("PREF_KEY_SIDE_DRAWER_TOGGLED_ONCE", true, getApplicationContext());
		}
		
		// Flips between the two panes and redraws.
		if (leftDrawerState == LeftDrawerState.BUTTONS_DRAWER_OPEN) {
			leftDrawerState = LeftDrawerState.USERS_DRAWER_OPEN;
		} else {
			leftDrawerState = LeftDrawerState.BUTTONS_DRAWER_OPEN;
		}
		toggleLeftDraweUi();
	}
	
	/**
	 * Cross-fades to the pane given by leftDrawerState and turns the arrow to 180 degrees for
	 * profiles or 0 for the menu. The incoming pane becomes VISIBLE when its fade starts; the
	 * outgoing one becomes GONE when its fade ends. A new listener is set each time because a
	 * view's ViewPropertyAnimator keeps its last listener for later animations.
	 */
	public void toggleLeftDraweUi() {
        if (floatingTipsManager != null) floatingTipsManager.dismiss(FloatingTipsIds.PROFILES.getId());
		if (leftDrawerState == LeftDrawerState.USERS_DRAWER_OPEN) {
			// hide the menu buttons and show the internal profiles and med friends profiles
			arrow.animate().rotation(180);
			leftDrawerButtons.animate().alpha(0).setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					leftDrawerButtons.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			leftDrawerUsers.animate().alpha(1).setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					leftDrawerUsers.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
		} else {
			arrow.animate().rotation(0);
			leftDrawerButtons.animate().alpha(1).setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					leftDrawerButtons.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			leftDrawerUsers.animate().alpha(0).setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					leftDrawerUsers.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
		}
	
	
	}


	/**
	 * Clears and refills both row containers, leaving out the current user, who is shown in the
	 * header instead; then it refreshes the header.
	 */
	private void inflateUsers() {
		LinearLayout profilesContainer = (LinearLayout)findViewById(R.id.internal_profiles_container);
		profilesContainer.removeAllViews();
		LinearLayout medFriendsContainer = (LinearLayout)findViewById(R.id.med_friends_container);
		medFriendsContainer.removeAllViews();
		User currentUser = getCurrentUser();
		for (User user : internalProfiles) {
			if (user.getId() != currentUser.getId()) {
				inflateUserLine(profilesContainer, user);
			}
		}
		for (User user : medFriends) {
			if (user.getId() != currentUser.getId()) {
				inflateUserLine(medFriendsContainer, user);
			}
		}
		setCurrentUserAvatarAndName();
	}
	
	/**
	 * Inflates one profile row. The pending label shows only for med friends still pending, and a
	 * tap switches to that user. The row is inflated without a parent, so addView gives it default
	 * LinearLayout params.
	 */
	private void inflateUserLine(LinearLayout container, final User user) {
		LinearLayout usersContainer = container;
		View userLineView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.profiles_line, null);
		
		if (user.isMedFriendRelation() && user.isPendingUser()) {
			TextView pending = (TextView) userLineView.findViewById(R.id.pending_approval);
			pending.setVisibility(View.VISIBLE);
		}
		
		userLineView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swithUserDelayed(user);
			}
		});
		
		final ImageView avatar = (ImageView) userLineView.findViewById(R.id.avatar);
		avatar.setImageDrawable(UIHelper.getAvatar(user, getApplicationContext()));
		final TextView name = (TextView) userLineView.findViewById(R.id.name);
		if (user.isDefaultUser()) {
			name.setText(user.getFirstName());
		} else {
			name.setText(user.getName());
		}
		usersContainer.addView(userLineView);
	}
	
	/**
	 * Selects the user and rebuilds the rows right away, so the new current user leaves the list
	 * and the previous one returns. The drawer close is posted 300 ms later on a new Handler.
	 */
	final void swithUserDelayed(final User user) {
		onUserSelected(user);
		inflateUsers();
		

		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				closeLeftDrawer();
			}
		}, 300);
		
	}

	private void setOtherProfilesVisible(LinearLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (v.getVisibility() == View.GONE) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The null checks let these calls run safely before initNavigationDrawer has set
	 * mDrawerLayout.
	 */
	private void toggleLeftDrawer() {
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(leftDrawer)) {
				closeLeftDrawer();
			} else {
				openLeftDrawer();
			}
		}
	}

	public void openLeftDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(leftDrawer);
		}
	}
	
	public void closeLeftDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(leftDrawer);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a closed drawer lets the activity handle back.
		if (mDrawerLayout.isDrawerOpen(leftDrawer)) {
			closeLeftDrawer();
		} else {
			super.onBackPressed();
		}
	}
	
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(leftDrawer);
	}

	/**
	 * Each constant pairs an entry container id with its text id. Declaration order matters,
	 * because initNavigationDrawer passes the ordinal to setTextSelected as the colour index.
	 */
	public static enum DrawerNavigationScreen {
		PILLBOX(R.id.main_left_drawer_pillbox, R.id.main_left_drawer_pillbox_text),
		MED_LIST(R.id.main_left_drawer_medications, R.id.main_left_drawer_medications_text),
		FEED(R.id.main_left_drawer_feed, R.id.main_left_drawer_feed_text),
		VITALS(R.id.main_left_drawer_measurements, R.id.main_left_drawer_measurements_text),
		APPOINTMENTS(R.id.main_left_drawer_appointments, R.id.main_left_drawer_appointments_text),
		REPORT(R.id.main_left_drawer_status_report, R.id.main_left_drawer_status_report_text),
	
		DOCTORS(R.id.main_left_drawer_status_doctors, R.id.main_left_drawer_status_doctors_text),
		SETTINGS(R.id.main_left_drawer_settings, R.id.main_left_drawer_settings_text),
		FAQS(R.id.main_left_drawer_feedback, R.id.main_left_drawer_feedback_text);
		
		private int layoutResId;
		private int layoutTextResId;
		
		private DrawerNavigationScreen (int layoutResId, int layoutTextResId) {
			this.layoutResId = layoutResId;
			this.layoutTextResId = layoutTextResId;
		}
		
		public int getLayoutResId() {
			return layoutResId;
		}
		
		public int getLayoutTextResId() {
			return layoutTextResId;
		}
	}
	
	/**
	 * Persisted by ordinal, so the order of these constants is part of the saved state.
	 */
	private static enum LeftDrawerState {
		BUTTONS_DRAWER_OPEN,
		USERS_DRAWER_OPEN;
	}
	
	private class UsersComparator implements Comparator<User> {
		@Override
		public int compare(User lhs, User rhs) {
			// Orders by lower-cased full name; refreshUserLayoutsAndReload fills empty names with
			// setDefaultNameIfEmpty before sorting.
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	}
	/**
	 * Passes only the current user's id; the result returns as REQUEST_EDIT_MED_FRIEND, where
	 * operation 1 switches to the default user.
	 */
	private void openEditMedFriendScreen() {
		if(false == AuthHelper.isAllowUserActions(this)){
			GeneralHelper.showUserActionNotAvailableToast(this);
			return;
		}
		
		// Open medfriend screen
		Intent intent = new Intent(this, EditMedFriendActivity.class);
		intent.putExtra("user", getCurrentUser().getId());
		startActivityForResult(intent, REQUEST_EDIT_MED_FRIEND);
		closePreviousActivityIfNeeded();
	}

	/**
	 * openEditProfileScreen passes false for editing; the result returns as REQUEST_EDIT_USER,
	 * which rebuilds the lists.
	 */
	public void openAddDependentScreen(boolean isAdd) {
		if(false == AuthHelper.isAllowUserActions(this)){
			GeneralHelper.showUserActionNotAvailableToast(this);
			return;
		}
		Intent intent = new Intent(this, AddDependentActivity.class);
		intent.putExtra("isAddDependent", isAdd);
		intent.putExtra("existuser", getCurrentUser());
		startActivityForResult(intent, REQUEST_EDIT_USER);
		closePreviousActivityIfNeeded();
	}

	/**
	 * Starts the add screen without expecting a result; the lists pick up new entries on the next
	 * onStart or UserUpdatedEvent.
	 */
	public void openAddMedFriendScreen(String src) {
		if(false == AuthHelper.isAllowUserActions(this)){
			GeneralHelper.showUserActionNotAvailableToast(this);
			return;
		}
		Intent intent = new Intent(this, AddMedFriendActivity.class);
        startActivityWithTransitions(intent);
	}
	
	/**
	 * Its result returns as REQUEST_ADD_USER, which opens the drawer when a new profile comes
	 * back.
	 */
	private void openAddUserScreen() {
		if(false == AuthHelper.isAllowUserActions(this)){
			GeneralHelper.showUserActionNotAvailableToast(this);
			return;
		}
		
		// Open screen to create user
		Intent intent = new Intent(this, AddUserScreen.class);
		startActivityForResult(intent, REQUEST_ADD_USER);
		closePreviousActivityIfNeeded();
		
}

	@Override
	public int getTipCounterListener(int id) {
        // The id is ignored: every tip shares one counter stored for this drawer activity.
        return Config.loadTipsCounterDrawerActivity(this);
	}

	@Override
	public void saveTipCounterListener(int id) {
        Config.saveTipsCounterDrawerActivity(this);
	}

	@Override
	public void onInsertInviteCode(String inviteCode) {
        // Hands the entered code to a progress dialog.
        final ConnectUserProgressDialog dialog = ConnectUserProgressDialog.newInstance(inviteCode);
        dialog.show(getFragmentManager(), ConnectUserProgressDialog.class.getSimpleName());
	}
	
	/**
	 * Otto delivers each posted UserUpdatedEvent here, and the drawer rebuilds as on start.
	 */
	@Subscribe
	public void onUserUpdated(UserUpdatedEvent event){
		refreshUserLayoutsAndReload();
	}

	/**
	 * On Lollipop and later, it makes the status bar translucent and extends the toolbar beneath
	 * it. For example, a 24 px status bar and a 56 px toolbar give an 80 px toolbar with 24 px of
	 * top padding, so its content stays below the bar.
	 */
	void setStatusBarTransparent(Toolbar toolbar, View moveDown) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                 WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            toolbar.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int minAppbarHeight = getStatusBarHeight() + toolbar.getMeasuredHeight();
            RelativeLayout.LayoutParams relativeParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, minAppbarHeight);
            toolbar.setLayoutParams(relativeParams);
            toolbar.setPadding(0, getStatusBarHeight() , 0, 0);
        }
    }

	/**
	 * Reads the platform "status_bar_height" dimension and returns 0 when the resource is not
	 * found.
	 */
	int getStatusBarHeight() {
		int statusBarHeight = 0;
		int resourceId = app.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = app.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;

	}

    /**
     * Every drawer navigation passes through here: start, fade, then finish this activity unless
     * it is the pillbox.
     */
    @Override
    public void startActivityWithTransitions(Intent intent) {
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        closePreviousActivityIfNeeded();
    }

    /**
     * Shows each drawer entry only when the user has the matching access flag. Every call sets
     * each view explicitly, so switching users can both hide and restore entries.
     */
    protected void hideControlsByUserType(User user) {
        Mlog.d(TAG, "hideControlsByUserType");
        View feed = findViewById(R.id.main_left_drawer_feed);
        if (user.hasFeedAccess())
            feed.setVisibility(View.VISIBLE);
        else
            feed.setVisibility(View.GONE);

        View measurements = findViewById(R.id.main_left_drawer_measurements);
        if (user.hasMeasurementsAccess())
            measurements.setVisibility(View.VISIBLE);
        else
            measurements.setVisibility(View.GONE);

        View appointments = findViewById(R.id.main_left_drawer_appointments);
        if (user.hasAppointmentsAccess())
            appointments.setVisibility(View.VISIBLE);
        else
            appointments.setVisibility(View.GONE);

        View statusDoctors = findViewById(R.id.main_left_drawer_status_doctors);
        if (user.hasDoctorsAccess())
            statusDoctors.setVisibility(View.VISIBLE);
        else
            statusDoctors.setVisibility(View.GONE);

        LinearLayout inviteCode = (LinearLayout) findViewById(R.id.invite_code_layout);
        if (user.hasInviteCodeAccess())
            inviteCode.setVisibility(View.VISIBLE);
        else
            inviteCode.setVisibility(View.GONE);

        LinearLayout addProfileLayout = (LinearLayout) findViewById(R.id.add_profile_layout);

        TextView freindsLabel = (TextView) findViewById(R.id.med_friends_label);
        LinearLayout medFriendLayout = (LinearLayout) findViewById(R.id.add_med_friend_layout);
        View medFriendsDivider = findViewById(R.id.med_friends_top_divider);

        // Only the default user can add profiles or med friends. For others the med friend label
        // and divider are hidden only when the user is a med friend and the list holds exactly one
        // entry; otherwise they are shown.
        if (user.isDefaultUser()) {
            addProfileLayout.setVisibility(View.VISIBLE);
            medFriendLayout.setVisibility(View.VISIBLE);
            freindsLabel.setVisibility(View.VISIBLE);
            medFriendsDivider.setVisibility(View.VISIBLE);
        } else {
            addProfileLayout.setVisibility(View.GONE);
            medFriendLayout.setVisibility(View.GONE);

            // Otherwise the label and divider are set back to visible.
            if (user.isMedFriendRelation() && medFriends.size() == 1) {
                freindsLabel.setVisibility(View.GONE);
                medFriendsDivider.setVisibility(View.GONE);
            } else {
                freindsLabel.setVisibility(View.VISIBLE);
                medFriendsDivider.setVisibility(View.VISIBLE);
            }
        }
    }
}
