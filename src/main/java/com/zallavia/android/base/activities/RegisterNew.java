/*
 * Runs the sign-in screen in either login or register mode, chosen by a required intent extra, for
 * email/password or a Google+ account. Each user action packs a User into an Intent with an action
 * string and hands it to AlarmService. The outcome comes back through the @Subscribe event
 * methods, which hide the progress dialog and then either move on or show an error.
 * localFbUserInfo holds the social-account user from the first server attempt until the fallback
 * registration, and it survives recreation through the saved state. The mSignInClicked and
 * mIntentInProgress flags decide when a Google connection failure starts a resolution activity.
 */
package com.zallavia.android.base.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.squareup.otto.Subscribe;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.Plus;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.FacebookLoginResultEvent;
import com.zallavia.android.base.eventbus.FacebookUserNotFoundEvent;
import com.zallavia.android.base.eventbus.PasswordResetEvent;
import com.zallavia.android.base.eventbus.UserLoggedInEvent;
import com.zallavia.android.base.eventbus.UserRegisteredEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.MixpanelWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.normezo.sdk.NormeZoAnnotations.NormeZoDontInvokeEventsForListener;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * will show a Register or Login options to the user (depending on Intent extras).
 * The user can register or login with email and password, or with a Google+ account.
 */
@NormeZoDontInvokeEventsForListener
public class RegisterNew extends DefaultFragmentActivityActionBar
                    implements ConnectionCallbacks,
                    OnConnectionFailedListener {

    /**
     * Log tag passed to every Mlog call in this class.
     */
    public static final String tag = "register";

    /* Request code used to invoke sign in user interactions. */
    private static final int GOOGLEPLUS_RC_SIGN_IN = 0;

    /**
     * Required mode of the screen. onCreate throws when the extra is missing, so every other
     * method can rely on it being non-null.
     */
    private REGISTRATION_TYPE registrationType;

    private View forgotPwdText;

    private AlertDialog userexistsErrorDialog;
    private AlertDialog connectionErrorDialog;
    private AlertDialog confirmRegisterDialog;
    private ProgressDialog progressDialog;
    /**
     * True only in LOGIN mode. validateFields passes it on so that a login skips the minimum
     * password length check.
     */
    private boolean isLogin;
    /**
     * Social-account user for the attempt in progress. While it is non-null, a new Google+ or
     * Facebook fetch is ignored. eraseFacebookSessionData resets it to null so a fresh attempt can
     * start.
     */
    private User localFbUserInfo;
    private EditText emailFiled;
    private EditText pwdFiled;
    private EditText inviteCodeField;

    private TextView errorText;
    /**
     * Set when a guest account is being turned into a registered one. It hides the Google option,
     * is forwarded to the register service actions, and routes success to MainActivity.
     */
    private boolean convertGuest;
    /**
     * Created near the end of onCreate. The Google button listener reads it only when clicked, by
     * which time it is set.
     */
    MixpanelWrapper mixpanel;
    /**
     * When true, every login first shows a data-replacement warning, and Back continues to the
     * next screen instead of returning to QuickStart.
     */
    boolean loginFromGuest;

    /* Client used to interact with Google APIs. */
    GoogleApiClient mGoogleApiClient;

    /* A flag indicating that a PendingIntent is in progress and prevents
     * us from starting further intents.
     */
    @SuppressWarnings("unused")
	private boolean mIntentInProgress;

    /* Connection result that resolveSignInError() resolves. */
    private ConnectionResult mConnectionResult;

    /* Track whether the sign-in button has been clicked so that we know to resolve
     * all issues preventing sign-in without waiting.
     */
    boolean mSignInClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_screen);
        Toolbar toolbar =(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

        getSupportActionBar().setTitle(R.string.title_register);

        // getSerializableExtra gives null when the caller did not pass the mode, and the screen
        // cannot decide its layout or actions without it.
        registrationType = (REGISTRATION_TYPE)getIntent().getSerializableExtra("registrationType");
        if (registrationType == null) {
            throw new RuntimeException("'registrationType' parameter missing from intent");
        }
        convertGuest = getIntent().getBooleanExtra("convertGuest", false);
        loginFromGuest = getIntent().getBooleanExtra("loginFromGuest", false);

        errorText = (TextView)findViewById(R.id.register_error_text);
        errorText.setVisibility(View.GONE);

        Button emailRegBtn = (Button)findViewById(R.id.register_btn_email);

        emailFiled = (EditText)findViewById(R.id.register_field_email);
        emailFiled.addTextChangedListener(new ClearErrorTextWatcher(emailFiled));
        pwdFiled = (EditText)findViewById(R.id.register_field_pwd);
        pwdFiled.addTextChangedListener(new ClearErrorTextWatcher(pwdFiled));

        forgotPwdText = findViewById(R.id.register_forgot_pwd);

        inviteCodeField = (EditText)findViewById(R.id.quickstart_field_invitecode);
        // A previously stored invite code is pre-filled, and the is_pending_med_friend pref is
        // raised so later screens know one is pending.
        String pendingInviteCode = Config.loadStringPref("pending_invite_code", this);
        if(!TextUtils.isEmpty(pendingInviteCode)) {
            inviteCodeField.setText(pendingInviteCode);
            Config.saveBooleanPref("is_pending_med_friend", true, this);
        }
        inviteCodeField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit saves the code trimmed and upper-cased with the US locale, so " ab12 "
                // is stored as "AB12".
                Config.saveStringPref("pending_invite_code", s.toString().trim().toUpperCase(Locale.US), RegisterNew.this);
            }
        });

        // The title set just above is the default. LOGIN replaces it, and REGISTER sets the same
        // one again.
        if (REGISTRATION_TYPE.LOGIN.equals(registrationType)) {
            getSupportActionBar().setTitle(R.string.register_login_title);
        } else if (REGISTRATION_TYPE.REGISTER.equals(registrationType)) {
            getSupportActionBar().setTitle(R.string.title_register);
        }

        //now set some fields according to argument passed in intent
        if (REGISTRATION_TYPE.LOGIN.equals(registrationType)) {
        	isLogin = true;
        }

        //hide the views not relevant for this flow
        if (REGISTRATION_TYPE.LOGIN.equals(registrationType)) {
            // Login hides the register-only text, and register hides the forgot-password link.
            findViewById(R.id.register_txt_nostatus).setVisibility(View.GONE);
        } else if (REGISTRATION_TYPE.REGISTER.equals(registrationType)) {
            forgotPwdText.setVisibility(View.GONE);
        }

        if (REGISTRATION_TYPE.LOGIN.equals(registrationType)) {
            emailRegBtn.setText(R.string.button_login_email);
            emailRegBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onEmailLoginClick();
                }
            });
        } else if (REGISTRATION_TYPE.REGISTER.equals(registrationType)) {
            emailRegBtn.setText(R.string.button_register);
            emailRegBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onEmailRegisterClick();
                }
            });
        }

        // Pre-fills the email field from the device's Google account after the field has its
        // listener.
        populateDefaultEmail();

        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.hideKeyboard(RegisterNew.this);
                // The password reset runs in ResetPasswordDialog. Its positive button sends
                // reset_pwd to AlarmService, and onPasswordResetResult reports the outcome.
                new ResetPasswordDialog().show(getFragmentManager(), ResetPasswordDialog.class.getName());
            }
        });


        //create the api client, load also the 'profile' part of the G+ account, and set the callbacks
        mGoogleApiClient = new GoogleApiClient.Builder(this)
	         .addConnectionCallbacks((ConnectionCallbacks) this)
	         .addOnConnectionFailedListener((OnConnectionFailedListener) this)
	         .addApi(Plus.API)
	         .addScope(Plus.SCOPE_PLUS_LOGIN)
	         .addScope(Plus.SCOPE_PLUS_PROFILE)
	         .build();
        
        // Google sign-in button. The click only starts a connection, and the rest happens in
        // onConnected or onConnectionFailed.
        SignInButton signInB = (SignInButton)findViewById(R.id.register_btn_google);
        signInB.setColorScheme(SignInButton.COLOR_LIGHT);
		signInB.setSize(SignInButton.SIZE_WIDE);
        signInB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Registration analytics are sent on the click itself, before the account is
					// known or the server has answered.
					AnalyticsHelper.sendGA("User", "Register", "google +");
					mixpanel.addSuperProperty("_User Type",  "google +");
					mixpanel.registerSuperProperties();
					mixpanel.trackEvent("Registered");
					
					//aloomma
		            AloomaWrapper ai = new AloomaWrapper();
		            ai.addSuperProperty("user type", "guest");
		            ai.registerSuperProperties();
		            
		            //liftoff
					LiftOffWrapper lf = new LiftOffWrapper(RegisterNew.this);
					lf.recordEvent("register");

		            //Facebook Analytics
		            FacebookWrapper fb = new FacebookWrapper(RegisterNew.this);
		            fb.logEvent("register");
		            
					// Skips a second connect while one is running. mSignInClicked tells
					// onConnectionFailed that it may launch a resolution screen for this attempt.
					if (!mGoogleApiClient.isConnecting()) {
						mSignInClicked = true;
						mGoogleApiClient.connect();
					}
					
				} catch(Exception e) {
					// Any exception from the analytics wrappers or the client is logged, so a
					// click never crashes the screen.
					Mlog.e(RegisterNew.tag, "SignInButton.onClick()", e);
				}
			}
		});
        
        // Converting a guest hides the Google option and its separator, leaving email registration
        // only.
        if(convertGuest) {
        	findViewById(R.id.register_btns_separator).setVisibility(View.GONE);
        	findViewById(R.id.register_btn_google_container).setVisibility(View.GONE);
            findViewById(R.id.register_txt_nostatus).setVisibility(View.GONE);
        }

        mixpanel = new MixpanelWrapper(this);
        
        if (savedInstanceState != null) {
            localFbUserInfo = (User)savedInstanceState.getSerializable("localFbUserInfo");
            // On recreation, the progress dialog or the register confirmation is shown again,
            // based on the flags written in onSaveInstanceState.
            if (savedInstanceState.getBoolean("restoreProgress", false)) {
            	showProgress();
            } else if (savedInstanceState.getBoolean("restoreConfirmEmailDialog", false)) {
            	showConfirmRegisterEmailDialog();
            }
            
        } else {
        	if(REGISTRATION_TYPE.REGISTER.equals(registrationType)) {
        		// Tracked only on a fresh start in REGISTER mode, so rotating the screen does not
        		// count a second entry.
        		mixpanel.trackEvent("Enter Registration");
        	}
        }
        
    }

    /**
     * Starts the resolution of the stored connection result, if it has one.
     * If the resolution intent was canceled, tries to connect again.
     */
    private void resolveSignInError() {
    	// The outer catch logs any exception, including one from reading the stored result,
    	// instead of letting it reach the caller.
    	try {
	        if (mConnectionResult.hasResolution()) {
	            try {
	                // The flag is set before the resolution activity starts, so onConnectionFailed
	                // will not open a second one. onActivityResult clears it.
	                mIntentInProgress = true;
	                startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
	                    GOOGLEPLUS_RC_SIGN_IN, null, 0, 0, 0);
	            } catch (IntentSender.SendIntentException e) {
	                // The intent was canceled before it was sent.  Return to the default
	                // state and attempt to connect to get an updated ConnectionResult.
	                mIntentInProgress = false;
	                // If the intent could not be sent, the client connects again to obtain a fresh
	                // ConnectionResult.
	                mGoogleApiClient.connect();
	            }
	        }
    	} catch(Exception e) {
    		Mlog.e(RegisterNew.tag, "resolveSignInError()", e);
    	}
    }

    /**
     * Called when the client failed to connect.
     * if the user clicked sign-in, starts the resolution of the failure.
     */
    @Override	
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are ignored while a resolution activity is open. Without a prior button click,
        // a failure from the onStart connect is dropped silently.
        if (!mIntentInProgress) {
            if (mSignInClicked && result.hasResolution()) {
	                try {
	                    // Start an Activity that tries to resolve the error
	                    result.startResolutionForResult(this, GOOGLEPLUS_RC_SIGN_IN);
	                    // Set only after startResolutionForResult returned without throwing. The
	                    // result arrives in onActivityResult under GOOGLEPLUS_RC_SIGN_IN.
	                    mIntentInProgress = true;
	                } catch (IntentSender.SendIntentException e) {
	                    // The intent was canceled before it was sent.  Return to the default
	                    // state and attempt to connect to get an updated ConnectionResult.
	                    mIntentInProgress = false;
	                    // The resolution could not be sent, so the flag is reset and a new connect
	                    // produces a fresh result.
	                    mGoogleApiClient.connect();
	                }
            }
        }
    }

    /**
     * Called when the client is temporarily disconnected.
     * we try to reconnect now.
     */
	@Override
	public void onConnectionSuspended(int cause) {
		try {
			// Reconnects at once after a suspension. Errors are logged rather than thrown.
			mGoogleApiClient.connect();
		} catch(Exception e) {
			Mlog.e(RegisterNew.tag, "onConnectionSuspended()", e);
		}
	}
    
	/**
     * Called when the client is connected.
     * gets the account name and continues the login/register flow with it.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Cleared first so that a later failure in the same screen session does not auto-launch a
        // resolution without a new click.
        mSignInClicked = false;
		try {
			// Any connection reaches here, including the one started in onStart, so a successful
			// connect proceeds to the server attempt just like a clicked one.
			String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
	    	Mlog.i(tag, "G+ account: " + email);
	    	// Errors while reading the account or building the request show a generic toast, and
	    	// the user stays on the screen.
	    	onGooglePlusInfoFetched(email);
		} catch (Exception e) {
			Mlog.e(RegisterNew.tag, "onConnected()", e);
			Toast.makeText(this, "Error during Google+ login", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * will use the retrieved G+ profile info to make an attempt of login/register on the server
     * @param email user email returned from Google
     */
    private void onGooglePlusInfoFetched(String email) {
    	//check if already fetched info before
    	if(localFbUserInfo == null) {
    		// Only runs while no social user is stored. A duplicate onConnected call after a
    		// successful fetch does nothing.
    		Person ppl = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
    		// Aborts with a toast when the person is missing or the account name is not a valid
    		// email. localFbUserInfo stays null, so a retry is possible.
    		if(ppl == null || email == null || !StringHelper.validateEmail(email)) {
    			//ppl (person) can be null when error recieved
       	        Toast.makeText(this, "Error during Google+ login", Toast.LENGTH_SHORT).show();
    		} else {
   		        localFbUserInfo = new User();
    			localFbUserInfo.setEmail(email);
    			localFbUserInfo.setName(ppl.getDisplayName());
    			// The Google person id is stored in the facebookId field, because this path reuses
    			// the server's login_facebook action.
    			localFbUserInfo.setFacebookId(ppl.getId());
    			// Maps Google's gender to the User constants. Any other value leaves gender unset
    			// on the new User.
    			if(Person.Gender.FEMALE == ppl.getGender()) {
    				localFbUserInfo.setGender(User.SEX_FEMALE);
    			} else if(ppl.getGender() == Person.Gender.MALE) {
    				localFbUserInfo.setGender(User.SEX_MALE);
    			} else if(Person.Gender.OTHER == ppl.getGender()) {
    				localFbUserInfo.setGender(User.SEX_OTHER);
    			}
    			if(ppl.hasGender()) {
    			}
            	//Send to Sync Service for register/login zallaVia server
			    Intent intent = new Intent(this, AlarmService.class);
			    // Same service action as the Facebook path. The result returns as
			    // FacebookLoginResultEvent or FacebookUserNotFoundEvent.
			    intent.setAction("login_facebook");
			    intent.putExtra("handledUser", localFbUserInfo);
			    intent.putExtra("registrationType", registrationType);
			    
    			// Guests first see the replace-data warning, which starts the service only if they
    			// confirm.
    			if(loginFromGuest) {
    				showLoginFromGuestWarning(intent);
    			} else {
                    showProgress();
                    startService(intent);
    			}
    		}
    	}
    }
    
    /**
     * clears the G+ account data of the client.
     */
	private void clearGooglePlusData() {
    	// Called from onStop, so the next visit to the screen does not reuse the chosen Google
    	// account.
    	Mlog.d(tag, "clearGooglePlusData()");
    	
        if (mGoogleApiClient != null) {
        	try {
	            //well, we don't support 'remember me' option for now, so we always want to clear data.
	            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
	            // Any exception from either call is logged, so onStop always continues to
	            // disconnect and hide dialogs.
	            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
        	} catch(Exception e) {
        		Mlog.e(RegisterNew.tag, "clearGooglePlusData()", e);
        	}
        }
    }

    /**
     * when fetched user data from Facebook, will use this data to make an attempt of login/register on the server
     * @param fbInfo the parsed facebook user info
     */
    protected void onFacebookInfoFetched(User fbInfo) {
    	//check if already fetched info before
    	if(localFbUserInfo == null) {
   	        // Stores the parsed user so that onFacebookUserNotFound can register it if the server
   	        // has no account yet.
   	        localFbUserInfo = fbInfo;
			
        	//Send to Sync Service for register/login zallaVia server
		    Intent intent = new Intent(this, AlarmService.class);
		    intent.setAction("login_facebook");
		    intent.putExtra("handledUser", localFbUserInfo);
		    intent.putExtra("registrationType", registrationType);

	    	// Guest logins go through the warning dialog. Otherwise progress is shown and the
	    	// request starts at once.
	    	if(loginFromGuest) {
	    		showLoginFromGuestWarning(intent);
	    	} else {
		    	showProgress();
		        startService(intent);
	    	}
    	}
    }

    /**
     * handles the result of a social (Facebook / Google+) login request.
     *
     * @param event the login status
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onFacebookLoginResult(FacebookLoginResultEvent event) {
        // Handles the server answer for both Google+ and Facebook logins.
        hideProgress();
        Mlog.d(tag, "onFacebookLoginResult: " + event.success + " message:" +event.errorMessage);
   		if(event.success) {
   			//register/login flow succeeded, launch the MainActivity.
   	        sendAnalyticsEvents(-1);
   	        // Records that this login used the social path.
   	        Config.saveBooleanPref("PREF_KEY_GOOGLE_PLUS_LOGIN", true, this);
   	        // finish() only schedules the activity's end, so the full sync and the version upload
   	        // below still start.
   	        startMainOrTourAndFinish();
   		   	//start a Full Sync to retrieve all data
   		    {
                Intent intent;
	   		    intent = new Intent(this, AlarmService.class);
	   		    // The full sync is requested only after a successful social login.
	   		    intent.setAction("ACTION_FULLSYNC_BLOCKING");
	   		    startService(intent);
   		    }
   		    startUploadAppVersionThread();
        } else {
			// "user not authorize" shows an inline message and clears the stored user, so the next
			// Google+ attempt can fetch again. Any other failure gets the connection dialog.
			if("user not authorize".equals(event.errorMessage)) {
    	        errorText.setText(R.string.googleplus_login_user_not_found);
    	        errorText.setVisibility(View.VISIBLE);
    			eraseFacebookSessionData();
   		    } else {
   		        hideProgress();
   		        showConnectionErrorDialog();
   		    }
   		}
    }
    
    /**
     * called when the social login data has no user on the server; registers it instead.
     *
     * @param event the fb user not found status
     */
    @Subscribe
    public void onFacebookUserNotFound(FacebookUserNotFoundEvent event) {
        // The server found no account for the social login, so the stored user's email is sent for
        // registration instead. This needs localFbUserInfo to be non-null, which the saved state
        // keeps across recreation.
        hideProgress();
        if (!TextUtils.isEmpty(localFbUserInfo.getEmail())) {
	            onFbRegisterPhoneEntered(localFbUserInfo.getEmail(), localFbUserInfo);
        }
    }
    
    private void onFbRegisterPhoneEntered(String phoneNumber, User fbUserInfo) {
   		//check if already fetched info before
        if (localFbUserInfo == null) {
        	// Only fills the stored user when none exists, so an earlier fetch is not overwritten.
        	localFbUserInfo = fbUserInfo;
        }
        if(phoneNumber != null && StringHelper.validateEmail(phoneNumber)) {
        	localFbUserInfo.setEmail(phoneNumber);
        	//fall to launch AlarmService code
        } else if(phoneNumber != null) {
        	//invalid email entered, display error and cancel the login
        	Toast.makeText(this, R.string.err_invalid_email, Toast.LENGTH_LONG).show();
        	eraseFacebookSessionData();
        	return;
        }
    	
    	showProgress();
    	//Send to Sync Service for register/login zallaVia server
    	Intent intent = new Intent(this, AlarmService.class);
    	// Unlike the login actions, this one also carries convertGuest so the service can upgrade
    	// a guest account.
    	intent.setAction("register_facebook");
    	intent.putExtra("handledUser", localFbUserInfo);
    	intent.putExtra("registrationType", registrationType);
    	intent.putExtra("convertGuest", convertGuest);
    	startService(intent);
    }
    
    private void onFbRegisterPhoneCancelled() {
    	// Dropping the stored user lets a new social attempt fetch fresh data.
    	eraseFacebookSessionData();
    }
    
    final void onEmailRegisterClick() {
        // The old inline error is hidden before validation. Registration starts only after the
        // confirmation dialog's OK.
        errorText.setVisibility(View.GONE);

        UIHelper.hideKeyboard(this);

    	if(validateFields()) {
				showConfirmRegisterEmailDialog();
    	}
    	
    }

	/**
	 * Runs from the confirmation dialog's OK. The answer arrives as UserRegisteredEvent.
	 */
	final void onEmailRegisterConfirmed() {
		showProgress();
		User u = new User();
    	if(convertGuest) {
    		// When converting a guest, the application's existing default user is filled in
    		// instead of a new User, so the guest record is the one registered.
    		u = ((MyApplication)this.getApplication()).getDefaultUser();
    	}
		u.setEmail(emailFiled.getText().toString().trim());
		// Both fields are trimmed before being stored on the User.
		u.setPasswordMD5(pwdFiled.getText().toString().trim());
		Intent intent = new Intent(this, AlarmService.class);
	    intent.setAction("register_email");
	    intent.putExtra("handledUser", u);
	    intent.putExtra("convertGuest", convertGuest);
	    startService(intent);
		
	    //send registration to Google Analytics
	    AnalyticsHelper.sendGA("User", "Register", "email");

        //Aloomma
        AloomaWrapper ai = new AloomaWrapper();
        // Analytics are sent right after the request starts, before the server answers.
        ai.addSuperProperty("user type", "guest");
        ai.registerSuperProperties();

        //liftoff
		LiftOffWrapper lf = new LiftOffWrapper(this);
		lf.recordEvent("register");

        //Facebook Analytics
        FacebookWrapper fb = new FacebookWrapper(this);
        fb.logEvent("register");

		mixpanel.addSuperProperty("_User Type",  "email");
        mixpanel.registerSuperProperties();
        mixpanel.trackEvent("Registered");

        //Uninstall.io
        UninstallIoWrapper uio = new UninstallIoWrapper(this);
        uio.trackEvent("register");

	}

    /**
     * on a register result, check if it failed and if so if it was 'user already exists' error.
     * if not in error state, open the next screen.
     * @param event register User Sync Status
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onUserRegisteredResult(UserRegisteredEvent event) {
        // Handles registration answers from both the email and the social paths.
        hideProgress();
        if (event.success) {
        	//if registered by G+, remember that the user logged in with G+
			sendAnalyticsEvents(event.getRegistrationOrigin());
			// Only origin value 1 records the social-login pref.
			if(event.getRegistrationOrigin() == 1) {
	            Config.saveBooleanPref("PREF_KEY_GOOGLE_PLUS_LOGIN", true, this);
			}
            startMainOrTourAndFinish();
        } else {
        	// Compared against the exact error string. Any other failure, including a null
        	// message, shows the connection error dialog.
        	if("user already exists".equals(event.errorMessage)) {
		        showUserExistsDialog();
        	} else {
		        showConnectionErrorDialog();
        	}
        }
        
		//user received events not success
		if(!event.success) {
			// A failed registration from origin 1 also clears the stored social user, so the user
			// can retry.
			if(event.getRegistrationOrigin() == 1) {
				eraseFacebookSessionData();
			}
		}
    }

    /**
     * REGISTER with convertGuest sends a conversion event, REGISTER without it sends no GA event,
     * and LOGIN sends a Login event. Every path then sets the AppsFlyer user id to the default
     * user's email.
     */
    private void sendAnalyticsEvents(int registrationOrigin) {
    	try {
    		User u = ((MyApplication)this.getApplication()).getDefaultUser();
    		JSONObject jobj = new JSONObject();

    		//send analytics
	    	if(REGISTRATION_TYPE.REGISTER.equals(registrationType)) {
                if(convertGuest) {
                    AnalyticsHelper.sendGA("User", "Convert Guest to registered");
                }
	        } else {
                AnalyticsHelper.sendGA("User", "Login");
            }
			AppsFlyerLib.setAppUserId(u.getEmail());
    	} catch(Exception e) {
    		// Analytics failures are logged only, so they never block the navigation that follows.
    		Mlog.e(tag, "Error sending analytics events", e);
    	}
    }
    
    final void startMainOrTourAndFinish() {
        Intent intent;
        // Guest conversion or login leads to MainActivity. A fresh registration from the landing
        // flow leads to AddFirstMedActivity.
        if (convertGuest || REGISTRATION_TYPE.LOGIN.equals(registrationType)) {
            //registered a guest user or logged in. Navigate to MainActivity
            intent = new Intent(getApplicationContext(), MainActivity.class);
			if(convertGuest) {
				// Asks MainActivity to show its add-friend dialog after a guest converts.
				intent.putExtra("showAddMedFriendDialog", true);
            }
        } else {
            //registered new user from landing page. Start tour
            intent = new Intent(getApplicationContext(), AddFirstMedActivity.class);
        }
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and removes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // RESULT_OK tells the caller that login or registration finished before this screen
        // closes.
        setResult(RESULT_OK);
        finish();
    }
    
    private void showConfirmRegisterEmailDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Not cancelable, so the user must choose OK or Cancel. Cancel just closes it.
    	builder.setCancelable(false);
    	builder.setTitle(R.string.dialog_confirm_register_title);
    	// Shows the email as typed, untrimmed. The request uses the trimmed value.
    	String email = emailFiled.getText().toString();
    	String message = this.getString(R.string.dialog_confirm_register_body, email);
    	builder.setMessage(message);
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onEmailRegisterConfirmed();
			}
		});
    	builder.setNegativeButton(android.R.string.cancel, null);
    	// Kept in a field so onSaveInstanceState can tell whether it is open and restore it after
    	// recreation.
    	confirmRegisterDialog = builder.create();
    	confirmRegisterDialog.show();
    }
    
    final void onEmailLoginClick() {
        // The keyboard is hidden and the old error cleared before the fields are validated.
        UIHelper.hideKeyboard(this);

        errorText.setVisibility(View.GONE);
    	if(validateFields()) {
    		//send analytics
            new LiftOffWrapper(this).recordEvent("login");
            new FacebookWrapper(this).logEvent("login");
            new MixpanelWrapper(this).trackEvent("Logged in");

    		User u = new User();
    		u.setEmail(emailFiled.getText().toString().trim());
    		u.setPasswordMD5(pwdFiled.getText().toString().trim());
        	//Send to Sync Service for register/login
            Intent intent = new Intent(this, AlarmService.class);
            // Unlike the social actions, this intent carries no registrationType extra.
            intent.setAction("login_email");
            intent.putExtra("handledUser", u);
            // Guests confirm the data replacement before the request is sent.
            if(loginFromGuest) {
            	showLoginFromGuestWarning(intent);
            } else {
                showProgress();
            	startService(intent);
            }
    	}
    }
    
    private void showLoginFromGuestWarning(final Intent loginIntent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_warning)
			.setMessage(R.string.message_guest_login_replace_data);
		// The dialog is shown directly and not kept in a field, so onStop does not dismiss it.
		builder.setIcon(R.drawable.ic_alerts_and_states_warning);
		builder.setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Send to Sync Service for register/login
				showProgress();
				// The flag is added only on confirmation, so the service knows this login replaces
				// guest data.
				loginIntent.putExtra("loginFromGuest", loginFromGuest);
				startService(loginIntent);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel still leaves the screen through the normal success routing, without
				// logging in.
				startMainOrTourAndFinish();
			}
		});
		builder.show();
    }

    /**
     * on email login result from server
     * @param event the io results from the server
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEmailLoginResult(UserLoggedInEvent event) {
        // Handles the answer to login_email.
        hideProgress();
        if (event.success) {
   	        // The login is sent to analytics first, then the user goes to the next screen.
   	        sendAnalyticsEvents(-1);

        	//login succeeded, launch the main screen
   	        startMainOrTourAndFinish();
   	        
   		    //if logged in correctly: Send a full sync message to the background service
		   if(event.success) {
		        // The version upload and the blocking full sync start after navigation has been
		        // requested.
		        startUploadAppVersionThread();
		        
                Intent intent;
			    intent = new Intent(this, AlarmService.class);
			    intent.setAction("ACTION_FULLSYNC_BLOCKING");
			    startService(intent);
		    }
        } else {
			// Bad credentials show inline text. Any other failure shows the connection error
			// dialog.
			if("user not authorize".equals(event.errorMessage)) {
    	        errorText.setText(R.string.msg_login_error);
    	        errorText.setVisibility(View.VISIBLE);
   		    } else {
		        showConnectionErrorDialog();
   		    }
        }
    }

    private boolean validateFields() {
    	boolean validateSucceed = false;
    	
    	//reset error label
    	emailFiled.setError(null);
    	// Both errors are cleared first so that only the current result is shown.
    	pwdFiled.setError(null);
    	
    	//check email
    	if(TextUtils.isEmpty(this.emailFiled.getText())) {
    		// Empty and malformed addresses get the same message.
    		emailFiled.setError(getString(R.string.err_invalid_email));
   		} else if(!StringHelper.validateEmail(emailFiled.getText().toString())) {
    		emailFiled.setError(getString(R.string.err_invalid_email));
    	} else {
    		//check password
    		validateSucceed = validateStrongPassword(pwdFiled, isLogin, this);
    	}
    	
    	return validateSucceed;
    }
    
    //####################################################################################
    // LIFE CYCLE.
    //####################################################################################
    /*
     * Called when the activity is visible. Connect to Google Client.
     */
    @Override
    protected void onStart() {
    	// Connects every time the screen becomes visible. Since mSignInClicked is false, a failure
    	// here stays silent.
    	super.onStart();
    	try {
    		mGoogleApiClient.connect();
    	} catch(Exception e) {
    		Mlog.e(RegisterNew.tag, "onStart()", e);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
        // Google data is cleared while the client may still be connected. The isConnected check
        // then keeps the disconnect from running twice.
        clearGooglePlusData();
        
        try {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        } catch(Exception e) {
        	Mlog.e(RegisterNew.tag, "onStop()", e);
        }
        // Open error dialogs are cancelled so they are not tied to a stopped activity.
        hideConnectionErrorDialog();
    	hideUserExistsDialog();
    }
    
    private void populateDefaultEmail() {
        try {
            String possibleEmail = null;
            Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
            // Only the first Google account on the device is considered.
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
            	String accountEmail = accounts[0].name;
            	// The name is used only if it matches Android's email pattern. Otherwise the field
            	// stays empty.
            	if (emailPattern.matcher(accountEmail).matches()) {
            		possibleEmail = accountEmail;
            	}	
            }
            if(!TextUtils.isEmpty(possibleEmail)) {
                this.emailFiled.setText(possibleEmail.trim());
            }
        } catch (Exception e) {
        	// Any failure reading accounts is logged and leaves the field unchanged.
        	Mlog.e(RegisterNew.tag, "Error getting user accounts from device", e);
        }
    }

    @Override
    public void onBackPressed() {

        // Guest flows leave forward through the success routing. The others return to QuickStart
        // with a fade.
        if (convertGuest || loginFromGuest) {
            startMainOrTourAndFinish();         
        } else {
            Intent mainIntent = new Intent(this, QuickStart.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // hideProgress dismisses the dialog, and its returned flag is saved so onCreate can show
        // progress again.
        outState.putBoolean("restoreProgress", hideProgress());
        if ((confirmRegisterDialog != null) && confirmRegisterDialog.isShowing()) {
            outState.putBoolean("restoreConfirmEmailDialog", true);
            // The confirmation is cancelled here and rebuilt by onCreate from the saved flag.
            confirmRegisterDialog.cancel();
        }
        
        if(localFbUserInfo != null) {
        	// Saved so the not-found fallback still has the social user after recreation.
        	outState.putSerializable("localFbUserInfo", localFbUserInfo);
        }
        
        super.onSaveInstanceState(outState);
    }

    private void showConnectionErrorDialog() {
    	// Any previous instance is closed first, so only one tracked dialog is open.
    	hideConnectionErrorDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connection_error);
        builder.setMessage(R.string.message_pleasetryagain);
        builder.setPositiveButton(android.R.string.ok, null);
        connectionErrorDialog = builder.create();
        connectionErrorDialog.show();
        // Every failure shown here is logged to GA with the "connection timeout" label, whatever
        // the cause.
        AnalyticsHelper.sendGA("User", "Login Errors", "connection timeout");
    }
    
    private void hideConnectionErrorDialog() {
    	if(connectionErrorDialog != null && connectionErrorDialog.isShowing()) {
    		connectionErrorDialog.cancel();
    		connectionErrorDialog = null;
    	}
    }

    private void showUserExistsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_error_registration);
        // The message includes the support address string from resources.
        builder.setMessage(getString(R.string.msg_user_already_exits, getString(R.string.email_sendto)));
        builder.setPositiveButton(android.R.string.ok, null);
        userexistsErrorDialog = builder.create();
        userexistsErrorDialog.show();
        AnalyticsHelper.sendGA("User", "Login Errors", "user already exists");
    }

    private void hideUserExistsDialog() {
        if (userexistsErrorDialog != null && userexistsErrorDialog.isShowing()) {
            userexistsErrorDialog.cancel();
            userexistsErrorDialog = null;
        }
    }

    @Subscribe
    public void onPasswordResetResult(PasswordResetEvent event) {
        // Always shows the reset dialog. The event's contents are not read.
        hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.reset_password_dialog, null);
        builder.setView(layout);

        TextView emailTxt = (TextView)layout.findViewById(R.id.reset_password_email);
        emailTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the address opens the feedback flow, with the reset title as subject.
                GeneralHelper.doSendFeedback(RegisterNew.this, getString(R.string.title_reset_password), false);
            }
        });

        builder.setTitle(R.string.title_reset_password).setCancelable(true);
        builder.setNegativeButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	super.onActivityResult(requestCode, resultCode, data);
		// Only results from the Google resolution screen are handled here.
		if (requestCode == GOOGLEPLUS_RC_SIGN_IN) {
			if (resultCode != RESULT_OK) {
				// A cancelled or failed resolution clears the click flag, so later failures do not
				// relaunch it without a new click.
				mSignInClicked = false;
			}

			// A resolution may start again from now on.
			mIntentInProgress = false;

			try {
				if (!mGoogleApiClient.isConnected()) {
					// reconnect restarts the client, and the next outcome lands in onConnected or
					// onConnectionFailed.
					mGoogleApiClient.reconnect();
				}
			} catch (Exception e) {
				Mlog.e(RegisterNew.tag, "onActivityResult()", e);
			}
		}
	}

    @Override
    protected void onDestroy() {
    	// Drops the stored social user when the screen is destroyed.
    	eraseFacebookSessionData();
    	super.onDestroy();
    }
    
    private void eraseFacebookSessionData() {
    	localFbUserInfo = null;
  
    }
    
    private void startUploadAppVersionThread() {
		try {
	        User dfltUser = ((MyApplication)this.getApplication()).getDefaultUser();
	        // The current versionName is saved locally before the upload request is queued.
	        Config.saveAppVersionPref(this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName, 
	        		this.getApplicationContext());
	        Mlog.d(tag, "updating app version to server");
	        
	        // Sends the app version to the server. Any failure, including a missing package info,
	        // is logged.
	        UserResponseHandler.createUpdateAppVersionRequest(this)
	        .enqueueAndRun(this);
    	} catch(Exception e) {
    		Mlog.e(tag, "Error starting uploda app version thread", e);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow behaves like the Back key. The super result is still returned.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Shared static check that also sets the error on the field. Empty always fails. Login accepts
     * any non-empty text. Registration needs at least 6 characters, so "12345" fails and "123456"
     * passes.
     */
    public static boolean validateStrongPassword(EditText passwordFiled, boolean isLogin, Context ctx) {
    	boolean validateSucceed = false;
    	String pwd = passwordFiled.getText().toString();
    	if(TextUtils.isEmpty(pwd)){
    		passwordFiled.setError(ctx.getString(R.string.err_password_not_empty));
    	} else if(isLogin || pwd.length()>=6) {
    		validateSucceed = true;
    	} else {
    		passwordFiled.setError(ctx.getString(R.string.err_password_length, 6));
    	}
    	
    	return validateSucceed;
    }

    /**
     * Clears a field's error as soon as it holds text. Emptying the field leaves the error state
     * unchanged.
     */
    public static class ClearErrorTextWatcher extends TextWatcherAdapter {

        private EditText field;

        public ClearErrorTextWatcher(EditText field) {
            this.field = field;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                field.setError(null);
            }
        }
    }

    /**
     * In what type of flow are we in?
     */
    public enum REGISTRATION_TYPE {
        /**
         * Passed as the Serializable "registrationType" extra, which onCreate reads.
         */
        REGISTER, LOGIN;
    }

    /**
     * The host must be a RegisterNew, because the positive button casts getActivity() to show
     * progress.
     */
    public static class ResetPasswordDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater =  LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.forgotpassword, null);
            builder.setView(layout);
            builder.setTitle(R.string.title_reset_password);

            final EditText text = (EditText)layout.findViewById(R.id.account);

            builder.setPositiveButton(R.string.button_reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The address is only trimmed. It is sent without email validation, even when
                    // empty.
                    String email = text.getText().toString().trim();
                    Intent i = new Intent(getActivity(), AlarmService.class);
                    i.setAction("reset_pwd");
                    i.putExtra("email", email);
                    // The service reports back with PasswordResetEvent, and onPasswordResetResult
                    // hides the progress started on the next line.
                    getActivity().startService(i);
                    ((RegisterNew)getActivity()).showProgress();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
