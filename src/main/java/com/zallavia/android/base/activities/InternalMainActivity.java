/*
 * A drawer activity whose side drawer is not used as a menu: opening the drawer shows its popup
 * menu instead, and it is told whether the drawer is open.
 */
package com.zallavia.android.base.activities;

public interface InternalMainActivity {

    void showPopupMenu();

    void setIsLeftDrawerOpen(boolean isOpen);
}
