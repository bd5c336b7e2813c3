/*
 * Lets the user create or edit a Doctor record (name, email, speciality, address, avatar and up to
 * three phone rows chosen through the add link) and sends the result to AlarmService for saving. A
 * single Doctor object is shared by all handlers: text watchers write into it as the user types,
 * onPause copies the phone rows back into it, and onSaveInstanceState serializes it so onCreate
 * can rebuild the screen after recreation. Saving reads every field again, validates name and
 * email, then starts the service and waits for onDoctorUpdated before returning RESULT_OK. The
 * isDataChanged flag decides whether leaving by back asks for confirmation first.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.adapters.SimpleSpinnerTextAdapter;
import com.zallavia.android.base.client.fragments.AvatarPickerDialog;
import com.zallavia.android.base.client.fragments.ConfirmationExitDialogFragment;
import com.zallavia.android.base.client.views.EditTextLayout;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.Doctor.Phone;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.eventbus.DoctorUpdatedEvent;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.PickContactsHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class EditDoctorActivity extends DefaultFragmentActivityActionBar implements AvatarPickerDialog.AvatarPickerCallback, ConfirmationExitDialogFragment.DialogListener {

    /**
     * Holds the edits in progress; it comes from saved state, the intent extra or a new
     * Doctor(true), and is later sent to the service and returned to the caller.
     */
    Doctor doctor;
    /**
     * Chooses the toolbar title, the analytics label and whether the service action is add_doctor
     * or update_doctor.
     */
    private boolean isNewDoctor;
    /**
     * Set by every field watcher and by onAvatarSet; onBackPressed reads it to decide between the
     * confirmation dialog and a plain exit.
     */
    boolean isDataChanged;
    private EditText nameText;
    private EditTextLayout emailLayout;
    private EditTextLayout addressTextLayout;
    private ImageView avatarView;
    private EditText specialityText;
    private TextView addPhoneText;
    private LinearLayout phonesContainer;
    /**
     * Height of one phone row in dp; adjustPhoneListHeight multiplies it by the row count and the
     * screen density.
     */
    private static final int PHONE_LIST_HEIGHT_DP = 48;

    // Identifier string for the sentFrom intent extra
    public static final String SENT_FROM = "sentFrom";
    // Indicates from which activity the intent is sent
    private String sentFrom;
    
    public EditDoctorActivity() {
        isNewDoctor = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_doctor_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);

        // Saved state comes first, so edits made before a rotation win over the doctor passed in
        // the intent.
        if (savedInstanceState != null) {
            doctor = (Doctor) savedInstanceState.getSerializable("existDoctor");
            isNewDoctor = savedInstanceState.getBoolean("isNewDoctor", false);
        } else {
            doctor = (Doctor) getIntent().getSerializableExtra("existDoctor");
            // With no doctor extra the screen works in add mode on a fresh Doctor.
            if (doctor == null) {
                isNewDoctor = true;
                doctor = new Doctor(true);
            }
        }
        
        if (getIntent().hasExtra(SENT_FROM))
            sentFrom = (String) getIntent().getSerializableExtra(SENT_FROM);

        nameText = (EditText) findViewById(R.id.edit_doctor_name);
        emailLayout = (EditTextLayout) findViewById(R.id.edit_doctor_email_container);
        avatarView = (ImageView) findViewById(R.id.edit_doctor_avatar);
        specialityText = (EditText) findViewById(R.id.edit_doctor_speciality);
        addressTextLayout = (EditTextLayout) findViewById(R.id.edit_doctor_address_container);
        addPhoneText = (TextView) findViewById(R.id.edit_doctor_add_number);
        phonesContainer = (LinearLayout) findViewById(R.id.edit_doctor_phone_line_container);

        // build the phone rows from the doctor's phones
        populatePhoneList();

        addPhoneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                addPhoneClicked();
            }
        });

        // The watchers are registered before the fields are filled in below, so the initial
        // setText calls also fire them and set isDataChanged; the end of onCreate clears the flag.
        nameText.addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable s) {
                String updatedNameText = s.toString().trim();
                onNameChanged(updatedNameText, false);
            }
        });

        emailLayout.getEditText().addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable s) {
                String updatedEmailText = s.toString().trim();
                onEmailChanged(updatedEmailText);

            }});

        specialityText.addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable s) {
                String updatedSpecialityText = s.toString().trim();
                onSpecialityChanged(updatedSpecialityText);

            }});

        addressTextLayout.getEditText().addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable s) {
                String updatedAddressText = s.toString().trim();
                onAddressChanged(updatedAddressText);

            }});

        // Opens the picker on the current image name, falling back to man_doctor when there is no
        // doctor; the chosen name comes back through onAvatarSet.
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AvatarPickerDialog.newInstance(doctor == null ? "man_doctor" : doctor.getImageName(),
                        AvatarPickerDialog.AVATAR_TYPE.DOCTORS)
                        .show(getFragmentManager(), AvatarPickerDialog.class.getSimpleName());
            }
        });

        if (isNewDoctor) {
            getSupportActionBar().setTitle(getString(R.string.add_doctor_title));
        } else {
            getSupportActionBar().setTitle(getString(R.string.edit_doctor_title));
        }

        // set the textViews text
        nameText.setText(doctor.getName());
        emailLayout.setText(doctor.getEmail());
        specialityText.setText(doctor.getSpeciality());
        addressTextLayout.setText(doctor.getAddress());
        avatarView.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), this));
        
        ImageButton fpImage = (ImageButton) findViewById(R.id.pic_contact);
        TypedArray array = getResources().obtainTypedArray(R.array.pickIcons);
        // The button shows the first icon of the pickIcons array; any OK result is read in
        // onActivityResult through PickContactsHelper.
        fpImage.setImageResource(array.getResourceId(0, -1));
        array.recycle();
        fpImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickContactsHelper.pickContactIntent(EditDoctorActivity.this);
            }
        });

        // Runs after the fields were filled in, so the changes recorded meanwhile do not count
        // as user edits.
        isDataChanged = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Appends an empty row that defaults to the first phone type, puts focus on its first child
     * (the number field) and resizes the container.
     */
    final void addPhoneClicked() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.doctor_phone_line, null);
        createPhoneView(layout, null);
        ((LinearLayout) layout).getChildAt(0).requestFocus();
        phonesContainer.addView(layout);
        // Adding the third row hides the add link, so the link never leads to more than three
        // rows.
        if (phonesContainer.getChildCount() == 3)
            addPhoneText.setVisibility(View.GONE);
        
        adjustPhoneListHeight();
    }

    /**
     * Sets the container height in pixels to rows × 48 dp × density; for example two rows at
     * density 2.0 give 2 × 48 × 2 = 192 px.
     */
    private void adjustPhoneListHeight() {
        float dpOneInPixels = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) phonesContainer.getLayoutParams();
        int newHeight = (int) (phonesContainer.getChildCount() * PHONE_LIST_HEIGHT_DP * dpOneInPixels);
        lp.height = newHeight;
        phonesContainer.setLayoutParams(lp);
    }

    /**
     * Rebuilds the rows from doctor's phones, so it also restores rows after recreation because
     * onPause copies them into doctor first.
     */
    private void populatePhoneList() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // remove all existing phones layouts
        phonesContainer.removeAllViews();
        List<Phone> list = doctor.getDoctorPhonesArray();
        if (!list.isEmpty()) {
            for (Phone p : list) {
                View v = inflater.inflate(R.layout.doctor_phone_line, null);
                createPhoneView(v, p);
                phonesContainer.addView(v);
            }
        }

        // An empty phone list still gets one blank row, so the user always has a field to type
        // into.
        if (list.isEmpty()) {
            // add a single phone layout
            View v = inflater.inflate(R.layout.doctor_phone_line, null);
            createPhoneView(v, null);
            phonesContainer.addView(v);
        }
        // The link is hidden first and shown again only when fewer than three phones exist: zero
        // or two phones keep it visible, three or more hide it.
        addPhoneText.setVisibility(View.GONE);
        
        if (list.isEmpty() || list.size() < 3)
            addPhoneText.setVisibility(View.VISIBLE);

        adjustPhoneListHeight();
    }

    private View createPhoneView(View v, Phone p) {
        EditText phone = (EditText) v.findViewById(R.id.edit_doctor_phone_number);
        // since android might assign the same id to both edittext and the
        // spinner we need to replace their IDs with a new one in case of
        // adding new entries. Generating new ID can be done for >= 17 API. for
        // older ones we generate random integer and hope it won't conflict with
        // any exists ID.
        phone.setId(generateViewId());
        Spinner spinner = (Spinner) v.findViewById(R.id.edit_doctor_phone_type_spinner);
        spinner.setId(generateViewId());

        // populate the spinner with the values
        String[] types = new String[]{this.getString(R.string.doctor_phone_type_mobile),
                this.getString(R.string.doctor_phone_type_office),
                this.getString(R.string.doctor_phone_type_emergency)};
        ArrayList<String> typesList = new ArrayList<String>(Arrays.asList(types));
        SimpleSpinnerTextAdapter spinnerAdapter = new SimpleSpinnerTextAdapter(this, typesList);
        spinner.setAdapter(spinnerAdapter);

        if (p != null) {
            phone.setText(p.getNumber());
            // in case the edit page was reloaded (due to orientation changes
            // etc...) we need to reset both numbers and types from the doctor
            // object
            int selection = typesList.indexOf(p.getDisplayType(this));
            spinner.setSelection(selection);
        } else {
            // if no values are present select the first position (which is
            // mobile)
            spinner.setSelection(0);
        }

        // Typing a number only marks the screen as changed; the numbers themselves reach doctor
        // through updateDoctorPhonesFromUI.
        phone.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {

                isDataChanged = true;

            }
        });

        return v;
    }

    @SuppressLint("NewApi")
    private int generateViewId() {
        // View.generateViewId exists from API 17 onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return View.generateViewId();
        else
            return new Random().nextInt();
    }

    /**
     * Empty text is not written into doctor here; onSaveClicked later stores the trimmed field
     * value whatever it is.
     */
    final void onAddressChanged(String s) {
        isDataChanged = true;
        if (!TextUtils.isEmpty(s))
            doctor.setAddress(s);
    }

    final void onSpecialityChanged(String s) {
        isDataChanged = true;
        if (!TextUtils.isEmpty(s))
            doctor.setSpeciality(s);
    }

    /**
     * Always stores the name and reports whether it is non-empty; the error is shown only when
     * forceShowError is set, so while typing any earlier error is cleared. For example, saving
     * with a blank name passes true, sets the error, skips the second branch and returns false.
     */
    final boolean onNameChanged(String s, boolean forceShowError) {
        isDataChanged = true;

        doctor.setName(s);
        boolean valid = !TextUtils.isEmpty(s);
        if (forceShowError) {
            nameText.setError(!valid ? getString(R.string.err_first_name_not_empty) : null);
        }
        if (valid || !forceShowError) {
            nameText.setError(null);
        }
        return valid;
    }

    /**
     * Rereads every field rather than trusting the watcher updates, since speciality and address
     * watchers skip empty text and phones have no watcher that writes to doctor.
     */
    private void onSaveClicked() {
        doctor.setName(nameText.getText().toString().trim());
        doctor.setEmail(emailLayout.getText().toString().trim());
        doctor.setAddress(addressTextLayout.getText().toString().trim());
        doctor.setSpeciality(specialityText.getText().toString().trim());

        updateDoctorPhonesFromUI();

        // Passing true shows the error on a blank name and stops the save.
        boolean valid = onNameChanged(doctor.getName(), true);

        // Email is optional, so it is validated only when non-empty; an invalid address shows an
        // error and nothing is sent.
        if (valid) {
            // In case the inserted email is NOT empty we have to validate it
            // As it is an optional field it will remain empty for no errors
            if(!TextUtils.isEmpty(doctor.getEmail()) && !StringHelper.validateEmail(doctor.getEmail()))
            {
                emailLayout.getEditText().setError(getString(R.string.err_invalid_email));
                return;
            }
            // The doctor travels in the intent extra and the action tells the service whether to
            // add or update; the screen stays open with progress until onDoctorUpdated.
            Intent intent = new Intent(this, AlarmService.class);
            intent.putExtra("doctor", doctor);
            if (isNewDoctor)
                intent.setAction("add_doctor");
            else
                intent.setAction("update_doctor");
            startService(intent);
            showProgress();
        }

    }

    /**
     * Clears doctor's phones and rebuilds them from the rows, so rows removed from the container
     * also disappear from doctor.
     */
    private void updateDoctorPhonesFromUI() {
        doctor.clearAllPhones();
        for (int i = 0; i < phonesContainer.getChildCount(); i++) {
            // Relies on each row having the number EditText as child 0 and the type Spinner as
            // child 1 of its LinearLayout.
            String number = ((EditText) ((LinearLayout) phonesContainer.getChildAt(i)).getChildAt(0))
                    .getText().toString();
            number = StringHelper.formatPhone(number);
            String type = (String) ((Spinner) ((LinearLayout) phonesContainer.getChildAt(i))
                    .getChildAt(1)).getSelectedItem();
            type = Phone.getTypeFromDisplay(this, type);
            Phone p = new Phone(number, type);
            // Rows with an empty formatted number or an empty type are skipped, so a blank row
            // never becomes a saved phone.
            if(TextUtils.isEmpty(p.getNumber()) || TextUtils.isEmpty(p.getType())) 
                continue;
            
            doctor.addPhone(p);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button finishes at once, without the confirmation that onBackPressed shows.
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.done: {
                // For a new doctor the analytics label depends on the sentFrom extra, compared
                // ignoring case; any other value, or none, sends no event.
                if (isNewDoctor) { // new doctor
                    if ("settings".equalsIgnoreCase(sentFrom)) {
                        AnalyticsHelper.sendGA("App usage", "Doctor", "add (from settings)");
                    } else if ("wizard".equalsIgnoreCase(sentFrom)) {
                        AnalyticsHelper.sendGA("App usage", "Doctor", "add (from wizard)");
                    } else if ("appointment".equalsIgnoreCase(sentFrom)) {
                        AnalyticsHelper.sendGA("App usage", "Doctor", "add (from appointment)");
                    }
                } else { // edit doctor
                    AnalyticsHelper.sendGA("App usage", "Doctor", "edit");
                }

                onSaveClicked();
                break;
            }
        }

        // Returns true for every item, including ones not handled by the switch.
        return true;
    }

    @Subscribe
    public void onDoctorUpdated(DoctorUpdatedEvent event) {
        Mlog.v("alarmservice.", "got DoctorUpdatedEvent");
        hideProgress();
        // A failure leaves the screen open with the user's edits and a retry message; success
        // returns the current doctor with RESULT_OK and closes the screen.
        if (!event.successs) {
            Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("doctor", doctor);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Unlike address and speciality, the email is stored even when empty.
     */
    final void onEmailChanged(String s) {
        isDataChanged = true;
        doctor.setEmail(s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_entity_action_bar, menu);
        return true;
    }

    @Override
    public void onAvatarSet(String param) {
        isDataChanged = true;
        doctor.setImageName(param);
        avatarView.setImageDrawable(UIHelper.getAvatarDrawable(param,this));
    }

    @Override
    public void onAvatarChangeCancel() {
    }

    @Override
    public void onBackPressed() {
        UIHelper.hideKeyboard(EditDoctorActivity.this);
        // The flag is cleared before the dialog appears, so a second back press after dismissing
        // it leaves without asking again.
        if (isDataChanged) {
            isDataChanged = false;
            ConfirmationExitDialogFragment.newInstance().show(getFragmentManager(),
                    "confirm_exit");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // on pause save the current state of the doctor to avoid data loss
        updateDoctorPhonesFromUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("restoreProgress", hideProgress());
        // Uses the same existDoctor and isNewDoctor keys that onCreate reads back from
        // savedInstanceState.
        outState.putSerializable("existDoctor", doctor);
        outState.putBoolean("isNewDoctor", isNewDoctor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfirmExitClicked() {
        // Leaving through the confirmation dialog reports RESULT_CANCELED, so the caller gets no
        // doctor.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) 
    {	
    	// Any OK result is treated as a picked contact, whatever reqCode is.
    	if(resultCode == RESULT_OK)
    	{
    		User user  = PickContactsHelper.onPickContactResult(data, this);
            // The contact's name and email replace the field contents, and the watchers also copy
            // them into doctor.
            nameText.setText(user.getName());           
            emailLayout.setText(user.getMedFriendEmail());
            isDataChanged = true;
            
            // replace the existing phone rows with the picked contact's phone
            phonesContainer.removeAllViews();
            
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.doctor_phone_line, null);
            createPhoneView(layout, new Phone(user.getPhone(), "Mobile"));
            phonesContainer.addView(layout);
            addPhoneText.setVisibility(View.VISIBLE);
            adjustPhoneListHeight();
    	}
    }
}
