/*
 * A MenuItem that passes every call on to the menu item it wraps, so an item from the activity's
 * menu can be handed to code that takes a MenuItem (the drawer toggle).
 */
package com.zallavia.android.base.helpers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class CompatMenuItem implements MenuItem {

    private final MenuItem item;

    private CompatMenuItem(MenuItem item) {
        this.item = item;
    }

    public static CompatMenuItem convertMenuItem(MenuItem item) {
        return new CompatMenuItem(item);
    }

    @Override public int getItemId() { return item.getItemId(); }
    @Override public int getGroupId() { return item.getGroupId(); }
    @Override public int getOrder() { return item.getOrder(); }
    @Override public MenuItem setTitle(CharSequence a0) { item.setTitle(a0); return this; }
    @Override public MenuItem setTitle(int a0) { item.setTitle(a0); return this; }
    @Override public CharSequence getTitle() { return item.getTitle(); }
    @Override public MenuItem setTitleCondensed(CharSequence a0) { item.setTitleCondensed(a0); return this; }
    @Override public CharSequence getTitleCondensed() { return item.getTitleCondensed(); }
    @Override public MenuItem setIcon(Drawable a0) { item.setIcon(a0); return this; }
    @Override public MenuItem setIcon(int a0) { item.setIcon(a0); return this; }
    @Override public Drawable getIcon() { return item.getIcon(); }
    @Override public MenuItem setIntent(Intent a0) { item.setIntent(a0); return this; }
    @Override public Intent getIntent() { return item.getIntent(); }
    @Override public MenuItem setShortcut(char a0, char a1) { item.setShortcut(a0, a1); return this; }
    @Override public MenuItem setNumericShortcut(char a0) { item.setNumericShortcut(a0); return this; }
    @Override public char getNumericShortcut() { return item.getNumericShortcut(); }
    @Override public MenuItem setAlphabeticShortcut(char a0) { item.setAlphabeticShortcut(a0); return this; }
    @Override public char getAlphabeticShortcut() { return item.getAlphabeticShortcut(); }
    @Override public MenuItem setCheckable(boolean a0) { item.setCheckable(a0); return this; }
    @Override public boolean isCheckable() { return item.isCheckable(); }
    @Override public MenuItem setChecked(boolean a0) { item.setChecked(a0); return this; }
    @Override public boolean isChecked() { return item.isChecked(); }
    @Override public MenuItem setVisible(boolean a0) { item.setVisible(a0); return this; }
    @Override public boolean isVisible() { return item.isVisible(); }
    @Override public MenuItem setEnabled(boolean a0) { item.setEnabled(a0); return this; }
    @Override public boolean isEnabled() { return item.isEnabled(); }
    @Override public boolean hasSubMenu() { return item.hasSubMenu(); }
    @Override public SubMenu getSubMenu() { return item.getSubMenu(); }
    @Override public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener a0) { item.setOnMenuItemClickListener(a0); return this; }
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return item.getMenuInfo(); }
    @Override public void setShowAsAction(int a0) { item.setShowAsAction(a0); }
    @Override public MenuItem setShowAsActionFlags(int a0) { item.setShowAsActionFlags(a0); return this; }
    @Override public MenuItem setActionView(View a0) { item.setActionView(a0); return this; }
    @Override public MenuItem setActionView(int a0) { item.setActionView(a0); return this; }
    @Override public View getActionView() { return item.getActionView(); }
    @Override public MenuItem setActionProvider(ActionProvider a0) { item.setActionProvider(a0); return this; }
    @Override public ActionProvider getActionProvider() { return item.getActionProvider(); }
    @Override public boolean expandActionView() { return item.expandActionView(); }
    @Override public boolean collapseActionView() { return item.collapseActionView(); }
    @Override public boolean isActionViewExpanded() { return item.isActionViewExpanded(); }
    @Override public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener a0) { item.setOnActionExpandListener(a0); return this; }
}
