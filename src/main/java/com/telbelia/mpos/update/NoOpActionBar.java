/*
 * Implements every abstract ActionBar method with an empty body or a constant, so the object can
 * be handed to code that needs an ActionBar while nothing is drawn and no value set on it is kept.
 */
package com.telbelia.mpos.update;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.ActionBar;

/**
 * Every setter ignores its argument and every getter returns null, 0 or false, so code given this
 * bar must cope with a null view from getCustomView() and never sees its settings take effect.
 */
class NoOpActionBar extends ActionBar {
    @Override
    public void setCustomView(View arg0) {
    }

    @Override
    public void setCustomView(View arg0, LayoutParams arg1) {
    }

    @Override
    public void setCustomView(int arg0) {
    }

    @Override
    public void setIcon(int arg0) {
    }

    @Override
    public void setIcon(Drawable arg0) {
    }

    @Override
    public void setLogo(int arg0) {
    }

    @Override
    public void setLogo(Drawable arg0) {
    }

    @Override
    public void setListNavigationCallbacks(SpinnerAdapter arg0, OnNavigationListener arg1) {
    }

    @Override
    public void setSelectedNavigationItem(int arg0) {
    }

    /**
     * Returns 0 even though getNavigationItemCount() also returns 0, so this index never refers to
     * an existing item.
     */
    @Override
    public int getSelectedNavigationIndex() {
        return 0;
    }

    @Override
    public int getNavigationItemCount() {
        return 0;
    }

    @Override
    public void setTitle(CharSequence arg0) {
    }

    @Override
    public void setTitle(int arg0) {
    }

    @Override
    public void setSubtitle(CharSequence arg0) {
    }

    @Override
    public void setSubtitle(int arg0) {
    }

    @Override
    public void setDisplayOptions(int arg0) {
    }

    @Override
    public void setDisplayOptions(int arg0, int arg1) {
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean arg0) {
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean arg0) {
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean arg0) {
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean arg0) {
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean arg0) {
    }

    @Override
    public void setBackgroundDrawable(Drawable arg0) {
    }

    /**
     * Returns null even right after setCustomView(...), because none of the setters above store
     * their argument.
     */
    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public int getNavigationMode() {
        return 0;
    }

    @Override
    public void setNavigationMode(int arg0) {
    }

    /**
     * Returns 0 whatever was passed to setDisplayOptions, so callers that test flags on the result
     * see every flag as cleared.
     */
    @Override
    public int getDisplayOptions() {
        return 0;
    }

    /**
     * Returns null, so a caller that chains Tab setters on the result or passes it to addTab gets
     * nothing usable back.
     */
    @Override
    public Tab newTab() {
        return null;
    }

    @Override
    public void addTab(Tab arg0) {
    }

    @Override
    public void addTab(Tab arg0, boolean arg1) {
    }

    @Override
    public void addTab(Tab arg0, int arg1) {
    }

    @Override
    public void addTab(Tab arg0, int arg1, boolean arg2) {
    }

    @Override
    public void removeTab(Tab arg0) {
    }

    @Override
    public void removeTabAt(int arg0) {
    }

    @Override
    public void removeAllTabs() {
    }

    @Override
    public void selectTab(Tab arg0) {
    }

    @Override
    public Tab getSelectedTab() {
        return null;
    }

    @Override
    public Tab getTabAt(int arg0) {
        return null;
    }

    @Override
    public int getTabCount() {
        return 0;
    }

    /**
     * A height of 0 means any layout offset computed from this bar adds nothing.
     */
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    /**
     * Reports false even after show(), because show() and hide() do nothing.
     */
    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    public void addOnMenuVisibilityListener(OnMenuVisibilityListener arg0) {
    }

    @Override
    public void removeOnMenuVisibilityListener(OnMenuVisibilityListener arg0) {
    }
}
