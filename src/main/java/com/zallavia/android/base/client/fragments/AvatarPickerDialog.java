/*
 * Shows a grid of avatar names, drawn from the doctor or the user array in Config according to the
 * avatar type, and reports the choice to the host activity. A tap stores the name, calls
 * onAvatarSet, then cancels the dialog. The cancel path goes through onCancel, so a tap also calls
 * onAvatarChangeCancel after onAvatarSet, just as dismissing the dialog without a choice does.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zallavia.android.base.client.adapters.UserAdapter;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class AvatarPickerDialog extends DialogFragment {

    /**
     * Holds the names in grid order; the click handler maps a grid position straight to a name by
     * index.
     */
    String[] avatarArray;
    private GridView gridView;
    private UserAdapter adapter;
    String selectedImageName;
    private AvatarPickerCallback callback;

    public enum AVATAR_TYPE {
        USERS, DOCTORS
    }

    public interface AvatarPickerCallback {

        void onAvatarSet(String imageName);

        void onAvatarChangeCancel();
    }

    public static AvatarPickerDialog newInstance(String defaultImageName, AVATAR_TYPE avatarType) {
        Bundle args = new Bundle();
        args.putString("currentImageName", defaultImageName);
        args.putSerializable("AVATAR_TYPE", avatarType);
        AvatarPickerDialog dialog = new AvatarPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.select_avatar);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.avatar_picker, null);
		builder.setView(view);

        Bundle bundle = getArguments();
        selectedImageName = bundle.getString("currentImageName");
        // A missing or null type is not DOCTORS, so the user avatar array is used.
        AVATAR_TYPE type = (AVATAR_TYPE) bundle.getSerializable("AVATAR_TYPE");

        if(type == AVATAR_TYPE.DOCTORS){
            avatarArray = Config.doctorAvatarResources;
        }
        else
            avatarArray = Config.avatarResources;

        gridView = (GridView) view.findViewById(R.id.user_grid_view);
        // Horizontal spacing is zeroed only when both conditions hold: the system is older than
        // Lollipop and the layout is right-to-left.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && UIHelper.isRTL()) {
            gridView.setHorizontalSpacing(0);
        }

        adapter = new UserAdapter(getActivity(), avatarArray);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedImageName = avatarArray[position];

                onAvatarSelected();
                // Cancelling rather than dismissing sends control through onCancel, so
                // onAvatarChangeCancel follows onAvatarSet.
                getDialog().cancel();
            }
        });
        // An empty current name is replaced by "man_doctor" or "default_avatar" before the lookup
        // below.
        if (TextUtils.isEmpty(selectedImageName)) {
            if(type == AVATAR_TYPE.DOCTORS)
                selectedImageName = "man_doctor";
            else
                selectedImageName = "default_avatar";
        }
        // A linear search selects the first matching index; when nothing matches, the grid keeps
        // its default position.
        for (int i = 0; i < avatarArray.length; i++) {
            if (avatarArray[i].equals(selectedImageName)) {
                gridView.setSelection(i);
                break;
            }
        }
        return builder.create();
    }

    final void onAvatarSelected() {
        callback.onAvatarSet(selectedImageName);
    }

    @Override
    public void onCancel(DialogInterface d) {

        super.onCancel(d);
        callback.onAvatarChangeCancel();
    }

    @Override
    public void onAttach(Activity activity) {
		// The host activity must implement the callback; the cast is checked before super.onAttach
		// runs.
		try {
            callback = (AvatarPickerCallback) activity;
		} catch (ClassCastException cast) {
			throw new ClassCastException("Activity mush implement AvatarPickerCallback");
		}
		super.onAttach(activity);
	}
}
