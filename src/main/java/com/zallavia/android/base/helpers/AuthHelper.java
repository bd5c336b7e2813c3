/*
 * Answers account questions: whether a user is a guest, judged from the email; whether
 * registration is still needed, from a flag in the default preferences; and whether a guest may
 * still act.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;

public class AuthHelper {

    public static final String PREF_PERM_LOGIN = "permLogin";
    public static final String PREF_FIRST_LOGIN = "firstLogin";

    /*
     * A simple utility method to check if the current user is a guest
     */
    public static boolean isGuestUser(Context context) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        User currentUser = dbManager.getDefaultUser();
        return isGuestUser(currentUser);
    }

    public static boolean isGuestUser(User user)
    {
        // A user counts as registered only when the email has '@' after at least one character:
        // "a@b" is registered, while "@b", "ab" and null are guests.
        return user == null || (user.getEmail() == null || user.getEmail().indexOf('@') <= 0 );
    }

    public static void setNeedToRegister(boolean isNeedToRegister, Context context) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_FIRST_LOGIN, isNeedToRegister);
        editor.commit();
    }

    public static boolean isNeedToRegister(Context c) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(c);
        // Defaults to true until setNeedToRegister stores a value.
        return prefs.getBoolean(PREF_FIRST_LOGIN, true);
    }

    public static boolean isAllowUserActions(Context c) {

        // Allowed for registered users, for guests who never had the try-register key stored, and
        // for guests whose allow flag is set.
        return !AuthHelper.isGuestUser(c) || !Config.checkPrefKeyExists("PREF_KEY_TRY_REGISTER_GUEST", c) ||
                Config.loadBooleanPref("PREF_KEY_ALLOW_USER_ACTIONS", c);
    }
}
