/*
 * A card that lets the user choose which med friends a medication group syncs to. On creation it
 * loads every med friend and the group's current selection, and it hands the selection set to the
 * list adapter. Each tap toggles one friend in that set and writes the selection straight back to
 * the group as comma-separated server ids. refreshViews reloads the selection from the group
 * before it rebuilds the summary of chosen names.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.activities.AddMedFriendActivity;
import com.zallavia.android.base.client.adapters.UsersSpinnerAdapter;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.util.List;
import java.util.Set;

public class AddMedMedfriendCard extends ViewCard {

    private ListView listView;
    /**
     * Changed only in place, by taps and by refreshUsers, and never reassigned after initOnCreate.
     */
    Set<User> selectedUsers;
    private List<User> allUsers;
    UsersSpinnerAdapter adapter;

    @Override
    public void setLayoutResources() {
        super.setContentLayoutId(R.layout.cardview_medfriend);
    }

    @Override
    public String getValidationFailedMessage() {
        return null;
    }

    @Override
    public boolean validate(boolean shouldValidate) {
        return true;
    }

    @Override
    protected void initOnCreate() {
        super.initOnCreate();

        // In the layout editor preview, this returns before anything touches the group, the
        // database or listeners.
        if (isInEditMode()) {
            return;
        }

        ((TextView)getTitleView().findViewById(R.id.card_title_text)).setText(R.string.label_sync);
        setSummaryText(getContext().getString(R.string.addmed_no_friends_chosen));
        getHintView().setText(R.string.addmed_friend_hint);


        ((LinearLayout)findViewById(R.id.cardview_medfriend_btn_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.addMixpanelProperty("_Add MedFriend", "true");
                new AloomaWrapper().trackEvent("add med friend", "edit medicine");
                new AloomaWrapper().trackEventAndDescription("addmed user action", "add medfriend");

                Intent addFriendIntent = new Intent(getContext(), AddMedFriendActivity.class);
                // If the friend activity is already in the task, the activities above it are
                // closed instead of a new copy being stacked on top.
                addFriendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(addFriendIntent);
            }
        });

        // The friend list is loaded only here, so setListViewHeight always sizes the list from
        // this first load.
        allUsers = GeneralHelper.loadAllMedFriendsFromDb(getContext());
        selectedUsers = GeneralHelper.loadMedFriendsFromGroup(getGroup(), getContext());

        int textColor = getResources().getColor(R.color.palette_text_primary);
        int highlightColor = textColor;
        adapter = new UsersSpinnerAdapter(getContext(), allUsers, R.layout.addmed_user_line, selectedUsers, textColor, highlightColor);
        listView = (ListView)findViewById(R.id.cardview_medfriend_userlist);
        listView.setAdapter(adapter);
        // Sizes the list to fit every row, so the list itself never needs to scroll.
        setListViewHeight();
        // The hint is shown only when there are no friends at all, and nothing here hides it
        // again.
        if (adapter.isEmpty()) {
            findViewById(R.id.med_friend_hint).setVisibility(VISIBLE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                User user = adapter.getItem(position);
                if (selectedUsers.contains(user)) {
                    selectedUsers.remove(user);
                } else {
                    selectedUsers.add(user);
                }
                // Redraws the rows so the highlight matches the changed set; the group is updated
                // before the listener hears about the change.
                adapter.notifyDataSetChanged();
                saveDataToGroup();
                listener.onDataChangedByUser(true, "4.sync");
            }
        });
    }

    private void setListViewHeight() {
        float density = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int itemHeightDp = 56;
        // For example, three friends at density 2.0 give 56 * 3 * 2 = 336 pixels.
        params.height = (int)(itemHeightDp*allUsers.size()*density);
        listView.setLayoutParams(params);
    }

    public AddMedMedfriendCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddMedMedfriendCard(Context context) {
        super(context);
    }

    @Override
    public void refreshViews() {
        // The selection is reloaded first, so the summary is built from the group's stored
        // accounts.
        refreshUsers();
        setSummaryText();
    }

    /**
     * Reloads the selection into the same set the adapter holds, so the list highlights the
     * current selection.
     */
    public void refreshUsers() {
        selectedUsers.clear();
        selectedUsers.addAll(GeneralHelper.loadMedFriendsFromGroup(getGroup(), getContext()));
        adapter.notifyDataSetChanged();

        setListViewHeight();
    }

    /**
     * Joins the selected friends' server ids with commas and drops the trailing comma, so ids 12
     * and 7 become "12,7" in set iteration order. An empty selection stores an empty string.
     */
    final void saveDataToGroup() {
        StringBuilder accounts = new StringBuilder();
        for (User user : selectedUsers) {
            accounts.append(user.getServerId()).append(',');
        }
        if (accounts.length() > 0) {
            String accountsString = accounts.substring(0, accounts.length() - 1);
            getGroup().setSyncAccounts(accountsString);
        } else {
            getGroup().setSyncAccounts("");
        }
        Mlog.d("addmed", "updated sync accounts: " + getGroup().getSyncAccounts());
    }

    @Override
    public void collapse() {
        // The summary is rebuilt first, so the collapsed card shows the current names.
        setSummaryText();
        super.collapse();
    }

    @Override
    public void expand() {
        new AloomaWrapper().trackEventAndDescription("addmed user action", "open medfriends");
        listener.addMixpanelProperty("_Open MedFriend", "true");

        super.expand();
    }

    private void setSummaryText() {
        // An empty selection passes null, not the "no friends chosen" text set in initOnCreate.
        if (selectedUsers.isEmpty()) {
            setSummaryText(null);
        } else {
            StringBuilder sb = new StringBuilder();
            for (User user : selectedUsers) {
                sb.append(user.getName()).append(", ");
            }
            // Cuts the final ", " so that "Ann, Bo, " becomes "Ann, Bo".
            setSummaryText(sb.substring(0, sb.length() - 2));
        }
    }

}
