/*
 * Shows a doctor's phones, email and address, and offers a button that opens the status report
 * screen for that doctor. onAttach casts the host activity to DoctorCallback, which supplies the
 * doctor. onCreateView inflates the layout, fetches the doctor and calls refreshViewsAndData, and
 * onResume fetches and refreshes again so changes made elsewhere show on return.
 * refreshViewsAndData shows or hides each section and its separator by which fields are non-empty,
 * and builds phone rows through generatePhonesList, createPhoneView and adjustPhoneListHeight.
 * Taps on a phone, the email or the address hand that value to a GeneralHelper intent method.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.activities.SendReportActivity;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.Doctor.Phone;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.util.List;

public class DoctorInfoFragment extends Fragment
{
    /**
     * Height in dp reserved for each phone row; adjustPhoneListHeight multiplies it by the row
     * count.
     */
    private static final int PHONE_LIST_HEIGHT_DP = 72;

    /**
     * Replaced from the listener on each onCreateView and onResume; the click listeners read this
     * field when they fire, so they act on the latest doctor.
     */
    Doctor doctor;

    /**
     * Set in onAttach, which runs before onCreateView, where getDoctor is first called.
     */
    protected DoctorCallback listener;
    private View root;
    private TextView noDetailsTxt;

    public interface DoctorCallback
    {
        Doctor getDoctor();
    }

    public static DoctorInfoFragment newInstance()
    {
        DoctorInfoFragment fragment = new DoctorInfoFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // root must be set before refreshViewsAndData, which finds every view through it.
        root = getActivity().getLayoutInflater().inflate(R.layout.doctor_details_info_view, container, false);
        noDetailsTxt = (TextView)root.findViewById(R.id.doctor_no_details);

        doctor = listener.getDoctor();

        // onResume follows and runs this again, so it must give the same result when repeated:
        // each branch sets visibility explicitly and the phone list is cleared before rows are
        // added.
        refreshViewsAndData();

        Button sendStatusReport = (Button)root.findViewById(R.id.doctor_details_send_report_button);
        sendStatusReport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Records the opening with two trackers before the screen is launched.
                AloomaWrapper aw = new AloomaWrapper();
                aw.trackEvent("open send report screen", "doctor screen");
                AnalyticsHelper.sendGA("App usage", "Status report", "open report (from doctor)");

                Intent intent = new Intent(getActivity(), SendReportActivity.class);
                // The doctor is read at click time, so the report gets the doctor from the latest
                // refresh.
                intent.putExtra("doctor", doctor);
                // Tells the report screen which screen opened it.
                intent.putExtra("sentFrom", "doctor");
                startActivity(intent);
            }
        });

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        doctor = listener.getDoctor();
        refreshViewsAndData();
    }

    /**
     * Rebuilds the phone rows from scratch and tags each row with its Phone.
     */
    private void generatePhonesList(View aView, List<Phone> phonesList)
    {
        LinearLayout fragmentLayout = (LinearLayout)aView.findViewById(R.id.doctor_info_phone_list_container);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Without clearing, each refresh would append a second copy of every row.
        fragmentLayout.removeAllViews();

        if (!phonesList.isEmpty())
        {
            for (Phone aPhone: phonesList)
            {
                // Inflated with no parent and then attached to the container with addView.
                View phoneLineLayout = inflater.inflate(R.layout.doctor_details_phone_line, null);
                createPhoneView(phoneLineLayout, aPhone);
                phoneLineLayout.setTag(aPhone);
                fragmentLayout.addView(phoneLineLayout);
            }
        }

        // Runs even when no rows were added, giving a height of zero.
        adjustPhoneListHeight(fragmentLayout);
    }

    /**
     * Fills the number and type only when both are non-empty, otherwise the row keeps its layout
     * defaults. The click listener is attached either way and dials only when a number exists.
     */
    private void createPhoneView(View aView, final Phone aPhone)
    {
        if (!TextUtils.isEmpty(aPhone.getNumber()) && !TextUtils.isEmpty(aPhone.getType()))
        {
            String phoneNumber = StringHelper.getPhoneDisplayFormat(aPhone.getNumber());
            TextView phoneNumberTextView = (TextView)aView.findViewById(R.id.doctor_details_phone_number);
            phoneNumberTextView.setText(phoneNumber);

            TextView phoneTypeTextView = (TextView)aView.findViewById(R.id.doctor_details_phone_type);
            phoneTypeTextView.setText(aPhone.getDisplayType(getActivity()));
        }

        aView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (aPhone != null && !TextUtils.isEmpty(aPhone.getNumber()))
                {
                    // The dialer gets the number from formatPhone, not the display-formatted text
                    // shown in the row.
                    final String strippedPhone = StringHelper.formatPhone(aPhone.getNumber());
                    GeneralHelper.openDialerIntent(strippedPhone, getActivity());
                }
            }
        });
    }

    /**
     * Sets an explicit pixel height of rows × 72 dp × density. For example, 2 rows at density 2.0
     * give 144 dp, which is 288 px. The int cast truncates, so 1 row at density 1.33 gives 95 px.
     */
    private void adjustPhoneListHeight(LinearLayout layout)
    {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
        int height = layout.getChildCount() * PHONE_LIST_HEIGHT_DP;
        params.height = (int)(density * height);
        layout.setLayoutParams(params);
    }

    private void refreshViewsAndData()
    {
        LinearLayout phoneContainer = (LinearLayout)root.findViewById(R.id.doctor_details_phone_container);
        LinearLayout emailContainer = (LinearLayout)root.findViewById(R.id.doctor_details_email_container);
        RelativeLayout addressContainer = (RelativeLayout)root.findViewById(R.id.doctor_details_address_container);

        List<Phone> phones = doctor.getDoctorPhonesArray();
        // A null list and an empty list are handled alike here and below.
        if (phones == null || phones.isEmpty())
        {
            phoneContainer.setVisibility(View.GONE);
            // The email separator sits between the phone and email sections. This first setting is
            // overridden by the email branch below.
            root.findViewById(R.id.doctor_details_email_separator).setVisibility(View.GONE);
        }
        else
        {
            phoneContainer.setVisibility(View.VISIBLE);
            root.findViewById(R.id.doctor_details_email_separator).setVisibility(View.VISIBLE);
            generatePhonesList(root, phones);
        }

        // Final say on the email separator: hidden without an email, otherwise visible only when
        // phones exist.
        if (TextUtils.isEmpty(doctor.getEmail()))
        {
            emailContainer.setVisibility(View.GONE);
            root.findViewById(R.id.doctor_details_email_separator).setVisibility(View.GONE);
        }
        else
        {
            emailContainer.setVisibility(View.VISIBLE);

            if (phones == null || phones.isEmpty())
            {
                root.findViewById(R.id.doctor_details_email_separator).setVisibility(View.GONE);
            }
            else
            {
                root.findViewById(R.id.doctor_details_email_separator).setVisibility(View.VISIBLE);
            }

            TextView emailTextView = (TextView)root.findViewById(R.id.doctor_details_email);
            emailTextView.setText(doctor.getEmail());

            emailContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    GeneralHelper.openEmailIntent(doctor.getEmail(), null, null, true, getActivity());
                }
            });
        }

        // The address separator shows only when there is an address and at least one phone or an
        // email above it.
        if (TextUtils.isEmpty(doctor.getAddress()))
        {
            addressContainer.setVisibility(View.GONE);
            root.findViewById(R.id.doctor_details_address_separator).setVisibility(View.GONE);
        }
        else
        {
            if (TextUtils.isEmpty(doctor.getEmail()) && (phones == null || phones.isEmpty()))
            {
                root.findViewById(R.id.doctor_details_address_separator).setVisibility(View.GONE);
            }
            else
            {
                root.findViewById(R.id.doctor_details_address_separator).setVisibility(View.VISIBLE);
            }

            addressContainer.setVisibility(View.VISIBLE);

            TextView addressTextView = (TextView)root.findViewById(R.id.doctor_details_address);
            addressTextView.setText(doctor.getAddress());
            addressContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    GeneralHelper.openAddressOnMapIntent(doctor.getAddress(), getActivity());
                }
            });
        }

        // The fallback message appears only when phones, email and address are all empty.
        if ((phones == null || phones.isEmpty()) && TextUtils.isEmpty(doctor.getEmail()) && TextUtils.isEmpty(doctor.getAddress()))
        {
            noDetailsTxt.setVisibility(View.VISIBLE);
        }
        else
        {
            noDetailsTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Fails fast with a ClassCastException carrying a message if the host does not implement
     * DoctorCallback. The listener is assigned before super.onAttach.
     */
    @Override
    public void onAttach(Activity activity)
    {
        try
        {
            listener = (DoctorCallback)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity mush implement DoctorCallback");
        }

        super.onAttach(activity);
    }


}
