/*
 * Shows a dialog that cannot be cancelled, where the application's default user picks an avatar
 * from a gallery and enters a name. On Save, the chosen values are written onto that same User
 * object, stored through DatabaseManager, and sent to AlarmService with the action
 * "update_my_user". Cancel closes the dialog and leaves the user untouched.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.adapters.OnUserImageSelectedListener;
import com.zallavia.android.base.client.adapters.UserAdapter;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

public class PersonalizeProfileFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
        // Both flags are set, so back presses and touches outside the dialog do nothing, and only
        // the two buttons can close it.
        builder.setCancelable(false);
        setCancelable(false);

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.personalize_profile, null);
        // The Save listener captures this instance and changes it in place.
        final User user = ((MyApplication)getActivity().getApplication()).getDefaultUser();
        final EditText nameTxt = (EditText) root.findViewById(R.id.personalize_profile_name);
        final Gallery gallery = (Gallery) root.findViewById(R.id.personalize_profile_gallery);

        final UserAdapter uAdapter = new UserAdapter(getActivity(), Config.avatarResources);
        gallery.setAdapter(uAdapter);
        gallery.setOnItemSelectedListener(new OnUserImageSelectedListener());

        // An empty image name falls back to "default_avatar", and the gallery selects its first
        // match. For example, with avatarResources {"cat","default_avatar"} and no saved name,
        // index 1 is selected. If nothing matches, the gallery keeps its initial position.
        String selectedName = user.getImageName();

        if (TextUtils.isEmpty(selectedName))
            selectedName = "default_avatar";
        for (int i = 0; i < Config.avatarResources.length; i++)
        {
            if (Config.avatarResources[i].equals(selectedName))
            {
                gallery.setSelection(i);
                break;
            }
        }

        builder.setTitle(R.string.pers_profile_title);
        builder.setView(root);
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                int galleryIndex = gallery.getSelectedItemPosition();
                String chosenImage = uAdapter.getItem(galleryIndex);
                // An empty name from the adapter keeps the previous image.
                if (!TextUtils.isEmpty(chosenImage))
                    user.setImageName(chosenImage);

                // A name that is blank after trimming keeps the existing name.
                String profileName = nameTxt.getText().toString().trim();
                if (!TextUtils.isEmpty(profileName)) {
                    user.setName(profileName);
                }

                // The user is stored before the service starts. If either step throws, the error
                // is only logged, the dialog still closes, and the in-memory user keeps its new
                // values.
                try
                {
                    DatabaseManager.getInstance().updateUser(user);
                    Intent intent = new Intent(getActivity(), AlarmService.class);
                    intent.putExtra("handledUser", user);
                    intent.setAction("update_my_user");
                    getActivity().startService(intent);
                }
                catch (Exception e)
                {
                    Mlog.e("", "PersonalizeProfileFragment", e);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        // Puts the cursor after any text already in the field.
        nameTxt.setSelection(nameTxt.getText().length());
        return builder.create();
    }
}
