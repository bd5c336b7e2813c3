/*
 * Shows a dialog that lists the app's internal users and reports the one tapped to the host
 * activity. onAttach casts the activity to UserPickerCallback and keeps it in callback, so it must
 * run before a tap; onCreateDialog then loads users from DatabaseManager, shows the default user
 * under the label_me string, and wraps the list in a UsersSpinnerAdapter used as the AlertDialog's
 * item list. A tap looks up the user at the tapped position and passes it through onUserSelected
 * to the callback. Cancel closes the dialog without a callback.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.base.client.adapters.UsersSpinnerAdapter;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import java.util.List;

public class UserPickerDialog extends DialogFragment {
    /**
     * Kept as a field so the click listener can resolve the tapped position back to a User.
     */
    UsersSpinnerAdapter adapter;

    public interface UserPickerCallback {
        public void onUserSelected(User user);
    }

    /**
     * The argument Bundle is empty, so every instance starts the same and all data is read from
     * the database in onCreateDialog.
     */
    public static UserPickerDialog newInstance() {
        Bundle args = new Bundle();
        UserPickerDialog fragment = new UserPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.select_user);

        List<User> list = loadUsers();
        // Each row uses the addmed_person_line layout, and both colour arguments get the same
        // primary text colour.
        adapter = new UsersSpinnerAdapter(getActivity(), list, R.layout.addmed_person_line,
                null, getResources().getColor(R.color.palette_text_primary), getResources().getColor(R.color.palette_text_primary));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in the adapter, so it indexes the list returned by
                // loadUsers.
                User user = adapter.getItem(which);
                onUserSelected(user);
            }
        });

        // A null listener means Cancel only dismisses the dialog, and no user is reported.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Only the name on the loaded User objects changes; the list order from getInternalUsers is
     * kept, and an empty list gives an empty dialog.
     */
    private List<User> loadUsers() {
        List<User> list = DatabaseManager.getInstance().getInternalUsers(getActivity());
        for (User u : list) {
            if (u.isDefaultUser()) {
                u.setName(getString(R.string.label_me));
            }
        }
        return list;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    protected void onCancelClicked() {
        getDialog().cancel();
    }

    /**
     * Relies on callback having been set in onAttach.
     */
    protected void onUserSelected(User user) {
        callback.onUserSelected(user);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any failed cast is rethrown as a ClassCastException with a message that names the
            // required interface.
            callback = (UserPickerCallback) getActivity();
        } catch (Exception e) {
            throw new ClassCastException("Activity must implement UserPickerCallback");
        }
    }

    private UserPickerCallback callback;
}
