/*
 * Lets the user edit their profile on a working copy of the stored default user, and restores that
 * copy from saved state when the screen is recreated. Text watchers copy the names, the zip code
 * and any valid email into the copy as the user types. Gender and birth year are read from two
 * spinners only when saving. Saving comes from the toolbar save item, the register button or a
 * completed password change; it validates the form, then starts a service with the copy. When a
 * UserUpdatedEvent arrives, the two flags isSignUpClicked and isPasswordChanged decide whether to
 * store the copy and finish, open registration, or show a password-changed message.
 */
package com.zallavia.android.base.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog.AvatarPickerCallback;
import com.zallavia.android.base.client.fragments.ChangePasswordDialog;
import com.zallavia.android.base.client.fragments.ChangePasswordDialog.OnChangeInputListener;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity to edit the user's account details. <br>
 * <br>
 * The user account details are taken from the the user parameter loaded into
 * the program.<br>
 * <br>
 * The changes are saved only when the save or sign-up button was pressed <br>
 * <br>
 */
public class MyProfileActivity extends DefaultFragmentActivityActionBar implements AvatarPickerCallback, OnChangeInputListener
{
    /**
     * Views are looked up once in onCreate. sexData and yearData back the two spinners and must
     * stay in step with their adapters, because setDataToFields and isBirthYearValid work from
     * list positions.
     */
    private static final String      tag      = "MyProfileActivity";
    private ScrollView               scroller;

    /** A copy of the user object on which we make changes. */
    User                             editedUser;

    private TextView                 firstNameText, lastNameText, emailText;
    private MaterialEditText         zipcodeText;
    private Spinner                  sexSpinner;
    private List<Gender>             sexData;

    private Spinner                  yearSpinner;
    private List<String>             yearData;

    private MyApplication            app;

    /**
     * The birth-year list runs from (current year minus LEGAL_AGE) down to START_YEAR, inclusive
     * at both ends.
     */
    private static final int         START_YEAR = 1900;
    private static final int         LEGAL_AGE  = 18;

    /**
     * isGuest is fixed in onCreate. isPasswordChanged and isSignUpClicked are set before
     * onSaveOrSignUpClicked runs and are read when onUserUpdated picks the next step.
     */
    private boolean isGuest;
    private boolean isPasswordChanged;
    boolean isSignUpClicked;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.my_profile_screen);
        app = (MyApplication) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(getString(R.string.label_edit_profile));

        setStatusBarColorCompat(getResources().getColor(R.color.sgColorSecondary));

        // A saved copy is preferred so edits not yet sent survive recreation, such as a rotation;
        // otherwise the copy comes from the database's default user.
        if((bundle == null) || (!bundle.containsKey("editedUser")))
        {
            editedUser = DatabaseManager.getInstance().getDefaultUser();
        } else
        {
            editedUser = (User) bundle.getSerializable("editedUser");
        }

        // Tracked only on first creation, so recreating the screen does not record another view.
        if(bundle == null)
            Apptimize.track("My profile - show screen");

        scroller      = (ScrollView) findViewById(R.id.scroller);
        firstNameText = (TextView) findViewById(R.id.myprofile_firstname);
        lastNameText  = (TextView) findViewById(R.id.myprofile_lastname);
        emailText     = (TextView) findViewById(R.id.myprofile_email_field);
        zipcodeText   = (MaterialEditText) findViewById(R.id.myprofile_zipcode);
        sexSpinner    = (Spinner) findViewById(R.id.myprofile_sex_spinner);
        yearSpinner   = (Spinner) findViewById(R.id.myprofile_birth_year_spinner);

        TextView whyGiveInfoText = (TextView) findViewById(R.id.myprofile_why_give_info_content);
        whyGiveInfoText.setText(getString(R.string.why_we_need_information_content, getString(R.string.app_inapp_name)));

        TextView changePassword = (TextView) findViewById(R.id.myprofile_change_pwd);
        // Passing two nulls makes onChangeClicked open an empty change-password dialog.
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeClicked(null, null);
            }
        });

        // Registered users get the email field and the change-password link, and lose the register
        // button and its reason text; for guests the layout's own visibility is left as it is.
        isGuest = AuthHelper.isGuestUser(editedUser);
        if (!isGuest) {
            findViewById(R.id.myprofile_button_register).setVisibility(View.GONE);
            findViewById(R.id.myprofile_text_registration_reason).setVisibility(View.GONE);
            emailText.setVisibility(View.VISIBLE);
            changePassword.setVisibility(View.VISIBLE);
        }

        // The adapters must exist before setDataToFields, which looks up the user's gender and
        // year in sexData and yearData.
        setSpinnerAdapters();
        setDataToFields();

        RelativeLayout avatarBackground = (RelativeLayout) findViewById(R.id.edit_my_profile_background);
        avatarBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The picker gets the current image name and the USERS avatar type; a chosen
                // avatar comes back through onAvatarSet.
                AvatarPickerDialog.newInstance(editedUser.getImageName(), AvatarPickerDialog.AVATAR_TYPE.USERS).show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
            }
        });

        /**
         * updating the user fields when text changes
         */
        firstNameText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // The watchers are added after setDataToFields, so filling in stored values does
                // not run them. Each passes false, so typing only updates editedUser, and error
                // texts are set only when saving.
                String firstName = s.toString().trim();
                onFirstNameChanged(firstName, false);
            }
        });

        lastNameText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                String lastName = s.toString().trim();
                onLastNameChanged(lastName, false);
            }
        });

        zipcodeText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                String zipcode = s.toString().trim();
                onZipCodeChanged(zipcode);
            }
        });

        emailText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // onEmailChanged stores the address only when it passes
                // StringHelper.validateEmail, so invalid typing leaves the last valid address in
                // editedUser.
                String email = s.toString().trim();
                onEmailChanged(email, false);
            }
        });

        findViewById(R.id.myprofile_button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before saving so that a successful update opens registration instead of
                // closing the screen.
                isSignUpClicked = true;
                onSaveOrSignUpClicked();
            }
        });
    }

    /**
     * Filling the year and sex spinners with data.
     */
    private void setSpinnerAdapters()
    {
        // populating year spinner
        yearData = new ArrayList<>();

        // Example: in year N the list holds the placeholder label at index 0, then N-18, N-19 and
        // so on down to 1900, so index 1 is the youngest allowed year and the list has N-18-1900+2
        // entries.
        Integer curYear = (Calendar.getInstance().get(Calendar.YEAR)) - LEGAL_AGE;

        yearData.add(getString(R.string.label_birth_year));
        Integer year = curYear;
        while(year >= START_YEAR)
        {
            yearData.add(year.toString());
            year--;
        }

        YearAdapter yearArrayAdapter = new YearAdapter(this, yearData);
        yearArrayAdapter.setDropDownViewResource(R.layout.my_profile_spinner_list_item);
        yearSpinner.setAdapter(yearArrayAdapter);

        // populating the sex spinner
        sexData = new ArrayList<>();
        // type 0 is the "not selected" placeholder
        sexData.add(new Gender(User.SEX_UNDEFINED));
        sexData.add(new Gender(User.SEX_FEMALE));
        sexData.add(new Gender(User.SEX_MALE));
        sexData.add(new Gender(User.SEX_OTHER));

        GenderAdapter adapter = new GenderAdapter(this, sexData);
        sexSpinner.setAdapter(adapter);
    }

    /**
     * Called when first name changed - validates the first name field
     *
     * @param firstName
     * @param setError - whether set first name error
     * @return true if the field is valid
     */

    final boolean onFirstNameChanged(String firstName, boolean setError)
    {
        // The name is stored even when empty, so editedUser always mirrors the field; the error
        // text is changed only when setError is true.
        boolean result = true;

        editedUser.setFirstName(firstName);
        if(TextUtils.isEmpty(firstName))
        {
            result = false;
        }

        if(setError)
        {
            firstNameText.setError(result ? null : getString(R.string.err_first_name_not_empty));
        }

        return result;
    }

    /**
     * Called when last name changed - validates the last name field
     *
     * @param lastName
     * @param setError - whether set last name error
     * @return true if the field is valid
     */
    final boolean onLastNameChanged(String lastName, boolean setError)
    {
        // Same rule as the first name: the value is always stored, an empty value is invalid, and
        // the error is set only on request.
        boolean result = true;

        editedUser.setLastName(lastName);
        if(TextUtils.isEmpty(lastName))
        {
            result = false;
        }

        if(setError)
        {
            lastNameText.setError(result ? null : getString(R.string.err_last_name_not_empty));
        }

        return result;
    }

    /**
     * Called when zip code changed - validates the zip code field
     *
     * @param zipCode
     * @param setError - whether set zip code error
     * @return true if the field is valid
     */

    private boolean onZipCodeChanged(String zipCode, boolean setError)
    {
        boolean result = true;

        editedUser.setZipCode(zipCode);
        if(TextUtils.isEmpty(zipCode))
        {
            result = false;
        }

        if(setError)
        {
            zipcodeText.setError(result ? null : "Zip code is required");
        }

        return result;
    }

    /**
     * The watcher's path: no check, the text is copied to editedUser as typed, including when it
     * is empty.
     */
    final void onZipCodeChanged(String zipCode)
    {
        editedUser.setZipCode(zipCode);
    }

    /**
     * Called when email changed - validates the email field
     *
     * @param email
     * @param setError  - whether set email error
     * @return true if the field is valid
     */
    final boolean onEmailChanged(String email, boolean setError)
    {
        // Starts false, so invalid input both returns false and skips setEmail. validateFields
        // does not call this, so the email does not block saving.
        boolean result = false;
        boolean isValidEmail = StringHelper.validateEmail(email);

        if(isValidEmail)
        {
            editedUser.setEmail(email);
            result = true;
        }

        if(setError)
        {
            emailText.setError(result ? null : getString(R.string.err_invalid_email));
        }

        return result;
    }

    /**
     * Fills the views from editedUser. Empty names and an empty zip code leave those fields
     * untouched, and the email is shown only for registered users.
     */
    private void setDataToFields()
    {
        boolean hasFirstName = !TextUtils.isEmpty(editedUser.getFirstName());
        boolean hasLastName = !TextUtils.isEmpty(editedUser.getLastName());
        boolean hasZipCode = !TextUtils.isEmpty(editedUser.getZipCode());

        if(hasFirstName)  firstNameText.setText(editedUser.getFirstName());
        if(hasLastName)  lastNameText.setText(editedUser.getLastName());
        if (!isGuest)  emailText.setText(editedUser.getEmail());

        // set gender
        Gender genderObj = new Gender(editedUser.getGender());
        // Gender.equals compares both code and label, so indexOf finds the matching entry. An
        // unlisted value gives -1. The same happens below for a birth year missing from yearData,
        // such as one before 1900 or one later than the current year minus 18.
        int index = sexData.indexOf(genderObj);
        sexSpinner.setSelection(index);

        // set birth year
        index = yearData.indexOf(String.valueOf(editedUser.getBirthYear()));
        yearSpinner.setSelection(index);

        if(hasZipCode) zipcodeText.setText(editedUser.getZipCode());
        setAvatarImage();
    }

    /**
     * Both the front and the flipped avatar views get the same drawable, so a later flipView
     * starts from matching images.
     */
    private void setAvatarImage()
    {
        ImageView iv  = (ImageView) findViewById(R.id.myprofile_avatar);
        ImageView ivf = (ImageView) findViewById(R.id.myprofile_avatar_flipped);
        iv.setImageDrawable(UIHelper.getAvatar(editedUser, this));
        ivf.setImageDrawable(UIHelper.getAvatar(editedUser, this));
    }

    /***
    *
    * avatar callback
    *
    */
    @Override
    public void onAvatarSet(String avatar) {
        // An empty result is ignored and the current avatar is kept.
        if (!TextUtils.isEmpty(avatar)) {
            editedUser.setImageName(avatar);
            setAvatarImage();
        }
    }

    @Override
    public void onAvatarChangeCancel() {
        // nothing
    }

    /**
     * Validates the UI.
     *
     * @return true if all fields are valid
     */

    private boolean validateFields(int sex, String year)
    {
        // Checks run in screen order and stop at the first failure, scrolling the form to that
        // field's bottom. Example: with a first name filled in and the last name empty, only the
        // last-name error is set, and the gender and year error views stay as they were. Email and
        // zip code are not checked here.
        boolean isFormValid = onFirstNameChanged(editedUser.getFirstName(), true);

        if(!isFormValid)
        {
            scroller.smoothScrollTo(0, firstNameText.getBottom());
            return false;
        }

        isFormValid &= onLastNameChanged(editedUser.getLastName(), true);

        if(!isFormValid)
        {
            scroller.smoothScrollTo(0, lastNameText.getBottom());
            return false;
        }

        isFormValid &= isGenderDefined(sex, true);

        if(!isFormValid)
        {
            scroller.smoothScrollTo(0, sexSpinner.getBottom());
            return false;
        }

        isFormValid &= isBirthYearValid(year, true);

        if(!isFormValid)
        {
            scroller.smoothScrollTo(0, yearSpinner.getBottom());
            return false;
        }

        return isFormValid;
    }

    /**
     * Save button clicked - updating parameters
     */

    final void onSaveOrSignUpClicked()
    {
        // Birth year and gender are copied into editedUser only after validation passes. This
        // keeps Integer.parseInt from seeing the placeholder label at position 0, which
        // isBirthYearValid rejects.
        UIHelper.hideKeyboard(this);

        // validate the fields
        String year = (String) yearSpinner.getSelectedItem();
        Gender sex = (Gender) sexSpinner.getSelectedItem();

        boolean fieldsValid = validateFields(sex.genderCode, year);

        if(fieldsValid)
        {
            // The progress indicator stays up until onUserUpdated hides it.
            showProgress();

            Apptimize.track("My profile - user details saved");

            if(!TextUtils.isEmpty(editedUser.getZipCode()))
            {
                Apptimize.track("My profile - user ZIP code saved");
            }

            int iYear = Integer.parseInt(year);
            editedUser.setBirthYear(iYear);
            editedUser.setGender(sex.genderCode);

            updateUser();
        } else {
            // Clearing the flag on failure keeps a later plain save from being reported as a
            // password change.
            isPasswordChanged = false;
        }
    }

    /**
     * UserUpdatedEvent handler
     *
     * @param event
     */

    @Subscribe
    public void onUserUpdated(UserUpdatedEvent event)
    {
        // On success the copy is written to the database and made the app's default user. Then a
        // pending sign-up opens registration, a plain save finishes, and a password change keeps
        // the screen open with a message. An exception in this block is only logged and the screen
        // stays open. On failure an alert asks the user to try again, and the edits are kept.
        hideProgress();
        if(event.successs)
        {
            try
            {
                // updating database and default user
                DatabaseManager.getInstance().updateUser(editedUser);
                app.setDefaultUser(editedUser);
                // Reloaded so the working copy matches what the database now holds.
                editedUser = DatabaseManager.getInstance().getDefaultUser();

                if (isSignUpClicked) {
                    signUserUp();
                } else if (!isPasswordChanged) {
                    finish();
                } else {
                    isPasswordChanged = false;
                    UIHelper.hideKeyboard(this);
                    showSnackBar(getString(R.string.password_changed));
                }
            } catch(Exception ex)
            {
                Mlog.e("myprofile", "onUserUpdated", ex);
            }
        } else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.msg_error_updating));
            builder.setMessage(getString(R.string.message_pleasetryagain));
            builder.setPositiveButton(getString(R.string.button_ok), null);
            builder.show();
        }
    }

    /**
     * Opens RegisterNew in register mode with convertGuest set, then finishes this screen so going
     * back does not return to it.
     */
    private void signUserUp()
    {
        Intent intent = new Intent(this, RegisterNew.class);
        intent.putExtra("registrationType", RegisterNew.REGISTRATION_TYPE.REGISTER);
        intent.putExtra("convertGuest", true);
        startActivity(intent);

        finish();
    }

    /**
     * Sends the edited copy as the "handledUser" extra with action "update_my_user". Nothing is
     * written locally here; the database is updated only in onUserUpdated.
     */
    private void updateUser()
    {
        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra("handledUser", editedUser);
        intent.setAction("update_my_user");
        startService(intent);
    }

    /**
     * Sex validation - shows or hides the error text and error divider when setError is true
     *
     * @param gender   - sex value
     * @param setError - whether to show the error views
     * @return
     * true if sex value is valid
     */
    private boolean isGenderDefined(int gender, boolean setError)
    {

        TextView errorText = (TextView) findViewById(R.id.myprofile_sex_spinner_error);
        View errorDivider = findViewById(R.id.gender_error_divider);
        // Code 0 is the placeholder entry at the top of sexData. With setError false, nothing
        // visible changes.
        boolean isValid = gender != 0;

        if(setError)
        {
            if(isValid)
            {
                errorText.setVisibility(View.GONE);
                errorDivider.setVisibility(View.GONE);
            } else
            {
                errorText.setVisibility(View.VISIBLE);
                errorDivider.setVisibility(View.VISIBLE);
            }
        }

        return isValid;
    }

    /**
     * Birth year validation - shows or hides the error text and error divider when setError is true
     *
     * @param year    - birth year
     * @param setError - whether to show the error views
     * @return    true if birth year value is valid
     */
    private boolean isBirthYearValid(String year, boolean setError)
    {
        TextView errorText = (TextView) findViewById(R.id.myprofile_birth_year_error);
        View errorDivider = findViewById(R.id.birth_year_error_divider);

        // Validity comes from the spinner's selected position, not from the year text: position 0
        // is the placeholder label, and any later position is a real year.
        boolean isValid = (yearSpinner.getSelectedItemPosition() != 0);

        if(setError)
        {
            if(isValid)
            {
                errorText.setVisibility(View.GONE);
                errorDivider.setVisibility(View.GONE);
            } else
            {
                errorText.setVisibility(View.VISIBLE);
                errorDivider.setVisibility(View.VISIBLE);
            }
        }

        return isValid;
    }

    /**
     * On action bar items clicked - cancel (home) and save.
     *
     * @param item - button type
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids not handled here go to the superclass, and its return value is passed through.
        boolean result = true;
        switch(item.getItemId())
        {
            // save is clicked
            case R.id.save:
                // Cleared so that an earlier register click which failed validation does not turn
                // this save into a sign-up.
                isSignUpClicked = false;
                onSaveOrSignUpClicked();
                break;
            // cancel is clicked
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Created the menu on the top of the screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.myprofile_menu, menu);
        return true;
    }

    /**
     * Stores the working copy under the key onCreate checks, so recreation restores edits that
     * were not yet saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // save editedUser
        outState.putSerializable("editedUser", editedUser);

        super.onSaveInstanceState(outState);
    }

    /**
     * A card-flip swap. visibleView turns from 0° to 90° over 170 ms, speeding up, and is then
     * hidden. invisibleView then turns from -90° to 0° over 170 ms, slowing down, and is shown,
     * about 340 ms in all. The visibility changes are posted to visibleView's queue, so they run
     * on the UI thread after the current pass; the first two posts set the starting state.
     */
    public static void flipView(final View visibleView, final View invisibleView)
    {

        visibleView.post(new Runnable() {

            @Override
            public void run() {
                visibleView.setVisibility(View.VISIBLE);
            }
        });
        visibleView.post(new Runnable() {

            @Override
            public void run() {
                invisibleView.setVisibility(View.GONE);
            }
        });

        final ObjectAnimator visToInvisAnim = ObjectAnimator.ofFloat(visibleView, "rotationY", 0f, 90f);
        visToInvisAnim.setDuration(170);
        visToInvisAnim.setInterpolator(new AccelerateInterpolator());
        final ObjectAnimator invisToVisAnim = ObjectAnimator.ofFloat(invisibleView, "rotationY", -90f, 0f);
        invisToVisAnim.setDuration(170);
        invisToVisAnim.setInterpolator(new DecelerateInterpolator());

        visToInvisAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                visibleView.post(new Runnable() {

                    @Override
                    public void run() {
                        visibleView.setVisibility(View.GONE);
                    }
                });
                // The second half starts only when the first ends, so the two views never turn at
                // the same time.
                invisToVisAnim.start();
                visibleView.post(new Runnable() {
                    @Override

                    public void run() {
                        invisibleView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        visToInvisAnim.start();
    }

    /**
     * Called with nulls from the change-password link and with the dialog's two fields from
     * ChangePasswordDialog. An empty field, a mismatch or a password error reopens the dialog with
     * those flags. Otherwise the trimmed password is set on editedUser and the whole profile is
     * saved with isPasswordChanged set, so success keeps the screen open unless a sign-up is
     * pending.
     */
    @Override
    public void onChangeClicked(EditText pwd, EditText confirmPwd) {
        if (pwd != null && confirmPwd != null) {
            String pwdString = pwd.getText().toString().trim();
            String confirmPwdString = confirmPwd.getText().toString().trim();

            boolean pwdIsEmpty = TextUtils.isEmpty(pwdString);
            boolean confirmIsEmpty = TextUtils.isEmpty(confirmPwdString);
            // The match is checked on trimmed text, so leading and trailing spaces do not count.
            boolean isMatch = pwdString.equals(confirmPwdString);
            String pwdError = checkPassword(pwd, pwdString);
            String confirmError = checkPassword(confirmPwd, confirmPwdString);

            if (pwdIsEmpty || confirmIsEmpty || !isMatch || pwdError != null || confirmError != null) {
                ChangePasswordDialog.newInstance(pwdIsEmpty, confirmIsEmpty, isMatch, pwdError, confirmError).show(getFragmentManager(), "");
            } else {
                isPasswordChanged = true;
                editedUser.setPasswordMD5(pwdString);
                onSaveOrSignUpClicked();
            }
        } else {
            ChangePasswordDialog.newInstance(false, false, true, null, null).show(getFragmentManager(), "");
        }
    }

    @Override
    public void onCancelClicked() {
        // nothing
    }

    /**
     * Returns an error only when validateStrongPassword fails and the text is under 6 characters.
     * Example: a 4-character password that fails the check gives the length message, while a
     * 7-character one that fails gives null.
     */
    private String checkPassword(EditText pwdView, String pwd) {
        boolean validStrong = RegisterNew.validateStrongPassword(pwdView, false, this);
        return !validStrong && pwd.length() < 6 ? getString(R.string.err_password_length, 6) : null;
    }

    // defining class to make the displaying sex spinner more generic
    public class Gender
    {
        /**
         * Pairs a User sex code with its display label. It is an inner class because the label
         * comes from the activity's getString. A code other than the four handled ones leaves
         * genderText null.
         */
        public String        genderText;
        public int           genderCode;

        Gender(int code)
        {
            this.genderCode = code;
            setGenderText(code);
        }

        private void setGenderText(int code)
        {
            switch(code)
            {
                case User.SEX_UNDEFINED:  // type 0 means the sex was not selected
                    this.genderText = getString(R.string.label_sex);
                    break;
                case User.SEX_FEMALE:
                    this.genderText = getString(R.string.sex_female);
                    break;
                case User.SEX_MALE:
                    this.genderText = getString(R.string.sex_male);
                    break;
                case User.SEX_OTHER:
                    this.genderText = getString(R.string.sex_other);
                    break;
            }
        }

        /**
         * Two entries are equal when their codes match and their labels match ignoring case;
         * sexData.indexOf in setDataToFields relies on this.
         */
        @Override
        public boolean equals(Object o)
        {
            Gender g = (Gender) o;
            return (this.genderText.equalsIgnoreCase(g.genderText) && (this.genderCode == g.genderCode));
        }
    }

    /**
     * Both views reuse convertView when one is given and show genderText in
     * my_profile_spinner_text; getView also drives the automatic avatar choice.
     */
    public class GenderAdapter extends ArrayAdapter<Gender>
    {

        public GenderAdapter(Context context, List<Gender> genders)
        {
            super(context, R.layout.my_profile_spinner_list_item, genders);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.my_profile_spinner_list_item, null);
            }

            final Gender gender = getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.my_profile_spinner_text);
            textView.setText(gender.genderText);
            return convertView;
        }

        /**
         * Builds the view of the closed spinner's selected item; its padding is removed and its
         * text is top-aligned.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.my_profile_spinner_list_item, null);
            }

            final Gender gender = getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.my_profile_spinner_text);
            textView.setText(gender.genderText);
            textView.setPadding(0, 0, 0, 0);
            textView.setGravity(Gravity.TOP);

            // a user still on the default avatar gets the avatar matching the selected sex
            if (editedUser.getImageName().equals("default_avatar")) {
                // Runs only while the image name is "default_avatar". Code 1 picks "woman" and
                // code 2 picks "man"; other codes leave image empty and change nothing. Once
                // swapped, the name is no longer the default, so later redraws do not flip again.
                // The swap can also happen on opening the screen, when setDataToFields selects a
                // stored gender.
                String image = "";
                String genderImg = "";
                switch (gender.genderCode) {
                    case 1:
                        image = "woman";
                        genderImg = "woman";
                        break;
                    case 2:
                        image = "man";
                        genderImg = "man";
                        break;
                }

                if (!image.isEmpty()) {
                    ImageView iv  = (ImageView) MyProfileActivity.this.findViewById(R.id.myprofile_avatar);
                    ImageView ivf = (ImageView) MyProfileActivity.this.findViewById(R.id.myprofile_avatar_flipped);
                    // The new drawable goes on the hidden flipped view first, then flipView turns
                    // that view into sight.
                    editedUser.setImageName(genderImg);
                    ivf.setImageDrawable(UIHelper.getAvatar(editedUser, MyProfileActivity.this));
                    MyProfileActivity.flipView(iv, ivf);
                }
            }

            return convertView;
        }
    }

    /**
     * Same view handling as GenderAdapter, showing year strings, with the placeholder label at
     * position 0.
     */
    public class YearAdapter extends ArrayAdapter<String>
    {
        public YearAdapter(Context context, List<String> years)
        {
            super(context, R.layout.my_profile_spinner_list_item, years);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.my_profile_spinner_list_item, null);
            }

            String text = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.my_profile_spinner_text);
            textView.setText(text);
            return convertView;
        }

        /**
         * The closed spinner shows the selected year with no padding and top-aligned text, with no
         * avatar logic.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.my_profile_spinner_list_item, null);
            }

            String text = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.my_profile_spinner_text);
            textView.setText(text);
            textView.setPadding(0, 0, 0, 0);
            textView.setGravity(Gravity.TOP);
            return convertView;
        }
    }
}
