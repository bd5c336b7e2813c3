/*
 * Builds the ordered list of users for a list adapter from every user stored in the database.
 * Active users are split into profiles (neither med friend nor internal-notmine relation) and med
 * friends (either relation), and inactive users are dropped. Each group is sorted with
 * UsersComparator, the default user is moved to the head of the profiles, and the groups are
 * joined with profiles first. getUsers(Context) turns that list into adapter lines with header
 * rows, and resetAllTokens walks the same profile group to queue a token request per user.
 */
package com.zallavia.android.base.managerobjects;

import android.content.Context;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsersManager {

    /**
     * Values for UsersListAdapterLine.type: data lines carry a user, header lines carry a title.
     */
    public static final int TYPE_DATA = 0;
    public static final int TYPE_HEADER = 1;

    private static final String TAG = "UsersManager";

    private UsersManager() { }

    private static List<User> getUsers() {
        List<User> ret = new ArrayList<User>();

        ret = DatabaseManager.getInstance().getAllUsers();

        return ret;
    }

    /**
     * Example: profiles Bob and Ann (default), pending med friend Cat and med friend Zed. Profiles
     * sort to [Bob, Ann] because the default compares last, and the move gives [Ann, Bob]. Med
     * friends sort to [Cat, Zed], so the result is [Ann, Bob, Cat, Zed].
     */
    private static List<User> getUsersSortedByType() {
        List<User> ret = new ArrayList<User>();

        List<User> allUsers = UsersManager.getUsers();

        List<User> profiles = getProfiles(allUsers);
        List<User> medFriends = getMedFriends(allUsers);

        // The comparator writes an empty name into any user whose name is null, so sorting changes
        // the User objects themselves.
        Collections.sort(profiles, new UsersComparator());
        Collections.sort(medFriends, new UsersComparator());

        // Needed because the comparator sorts the default user after every other profile.
        profiles = moveDefaultUserToFirstPos(profiles);
        ret = getMergedUsers(profiles, medFriends);

        return ret;
    }

    public static List<User> getUsersSorted() {
        List<User> ret = new ArrayList<User>();

        ret = UsersManager.getUsersSortedByType();

        return ret;
    }

    /**
     * Putting the default user at index 0 here does not survive the later sort. It matters only in
     * resetAllTokens, which uses this order directly, so the default user's request is queued
     * first.
     */
    private static List<User> getProfiles(List<User> allUsers) {
        List<User> usersRet = new ArrayList<User>();

        for (User currUser : allUsers) {
            if ( (!currUser.isMedFriendRelation()) && (!currUser.isInternalNotmineRelation()) && (currUser.isActive()) ) {
                if (currUser.isDefaultUser()) {
                    usersRet.add(0, currUser);
                } else {
                    usersRet.add(currUser);
                }
            }
        }

        return usersRet;
    }

    /**
     * Any active user with either relation flag qualifies.
     */
    private static List<User> getMedFriends(List<User> allUsers) {
        List<User> usersRet = new ArrayList<User>();

        for (User currUser: allUsers){
            if (((currUser.isMedFriendRelation()) || (currUser.isInternalNotmineRelation())) && (currUser.isActive())) {
                usersRet.add(currUser);
            }
        }

        return usersRet;
    }

    /**
     * Profiles always come before med friends, and buildUsersList relies on this to place a single
     * med friends header at the boundary.
     */
    private static List<User> getMergedUsers(List<User> profiles, List<User> medFriends) {
        List<User> usersRet = new ArrayList<User>();

        usersRet.addAll(profiles);
        usersRet.addAll(medFriends);

        return usersRet;
    }

    @SuppressWarnings("boxing")
    private static List<User> moveDefaultUserToFirstPos(List<User> allUsers) {
        int index = 0;
        for (User currUser: allUsers){
            if (currUser.isDefaultUser()) {
                allUsers.remove(index);
                allUsers.add(0, currUser);
                // The break must follow the change at once, because advancing the for-each
                // iterator over the modified list would throw ConcurrentModificationException.
                break;
            }
            index++;
        }

        return allUsers;
    }

    @SuppressWarnings("boxing")
    public static void resetAllTokens(Context cntxt) {
        List<User> allUsers = UsersManager.getUsers();
        List<User> profilesList = getProfiles(allUsers);
        for (User currUser: profilesList) {
            if (currUser != null) {
                Mlog.i(TAG, "Request new token for userId = " + currUser.getId());
                WebServiceHelper.createGenerateTokenRequest(currUser, cntxt).enqueueAndRun(cntxt);

            } else {
                Mlog.e(TAG, "Failed to request new token ( user = Null ) ");
            }
        }
    }

    public static List<UsersListAdapterLine> getUsers(Context cntxt) {

        List<User> users = new ArrayList<User>();

        users = getUsersSortedByType();

        List<UsersListAdapterLine> ret = new ArrayList<UsersListAdapterLine>();

        // add ordered users to list
        ret = buildUsersList(cntxt, users);

        return ret;
    }

    /**
     * Example: [Ann, Bob, Cat (med friend)] gives profiles header, Ann, Bob, med friends header,
     * Cat. The profiles header is added even when there are no profiles, but the med friends
     * header appears only if a med friend exists.
     */
    private static List<UsersListAdapterLine> buildUsersList(Context cntxt, List<User> users) {

        List<UsersListAdapterLine> ret = new ArrayList<UsersListAdapterLine>();
        // construct the list:
        //  + add header "internal profiles"
        //  + add only users that are registered profiles
        //  + add header "medfriends"
        //  + add only users that are medfriends
        UsersListAdapterLine currUserLine;

        // add "internal profiles" header
        ret.add(createHeader(TYPE_HEADER, cntxt.getString(R.string.internal_profiles)));

        // add all users, the "Med Friends" header goes before the first med friend
        boolean addedMedFriendHeader = false;
        for (User currUser: users) {
            if (((currUser.isMedFriendRelation()) || (currUser.isInternalNotmineRelation())) && (!addedMedFriendHeader)) {
                // add "Med Friends" header
                ret.add(createHeader(TYPE_HEADER, cntxt.getString(R.string.medinfo_medfriends)));
                // The flag keeps the med friends header to one, placed before the first med
                // friend.
                addedMedFriendHeader = true;
            }

            currUserLine = new UsersListAdapterLine();
			GeneralHelper.setDefaultNameIfEmpty(currUser, cntxt);
            currUserLine.user = currUser;
            currUserLine.type = TYPE_DATA;

            ret.add(currUserLine);
        }

        return ret;
    }

    private static UsersListAdapterLine createHeader(int typeHeader, String headerName) {
        UsersListAdapterLine ret = new UsersListAdapterLine();

        ret.header = headerName;
        ret.type = typeHeader;

        return ret;
    }

    /**
     * Two med friends order pending first, then by name. Otherwise a default u1 sorts after u2, a
     * default u2 sorts after u1, and anything else goes by name, ignoring case.
     */
    private static class UsersComparator implements Comparator<User>
    {

        @Override
        public int compare(User u1, User u2)
        {
            // compare function rules:
            //  1. two med friends: a pending one comes first, otherwise they are sorted by name
            //  2. otherwise the default user is placed last (it is moved to the first place
            //     afterwards by moveDefaultUserToFirstPos)
            //  3. otherwise they are sorted by name

            if ( (u1.isMedFriendRelation()) && (u2.isMedFriendRelation()) ) {
                // if both of the compared objects are medFriends, and one of them is pending, it should be in the first place.
                if ( (u1.isPendingUser() || u2.isPendingUser()) && !(u1.isPendingUser() && u2.isPendingUser()) ) {
                    if (u1.isPendingUser()) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    // Both objects are either pending, or not. we will compare them by name
					if(u1.getName()==null)
						u1.setName("");
					if(u2.getName()==null)
						u2.setName("");
                    return u1.getName().compareToIgnoreCase(u2.getName());
                }
            }
            else if (!u1.isDefaultUser())
            {
                if (u2.isDefaultUser())
                {
                    return -1;
                }
                else
                {
					// A null name is replaced by an empty string on the user itself, which then
					// sorts before any other name.
					if(u1.getName()==null)
						u1.setName("");
					if(u2.getName()==null)
						u2.setName("");
                    return u1.getName().compareToIgnoreCase(u2.getName());
                }
            }
            // Reached only when u1 is the default user and the pair are not both med friends.
            return 1;
        }
    }

    /**
     * One list row. Header rows set header and TYPE_HEADER and leave user null, while data rows
     * set user and TYPE_DATA and leave header null.
     */
    public static class UsersListAdapterLine {

        public User user;
        public String header;
        public int type;
    }

}
