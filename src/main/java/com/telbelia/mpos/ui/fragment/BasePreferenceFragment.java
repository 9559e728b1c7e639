/*
 * Base for preference screens that keep the host activity's title and action bar colour in step
 * with the fragment. A listener on the parent FragmentManager reapplies the title on each
 * back-stack change while the fragment is visible. onActivityCreated registers the listener and
 * applies title and colour, onResume reapplies the colour, and onDestroy unregisters the listener.
 * Subclasses give the title through getTitleResId.
 */
package com.telbelia.mpos.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.BaseActivity;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Private and only read, so it stays 0 and updateTitle uses getTitleResId.
     */
    private int titleResId;

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            // As in TitledFragment, the title is not updated when isHidden() is true.
            if (!isHidden()) {
                updateTitle();
            }
        }
    };

    public abstract int getTitleResId();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removing first keeps one registration even if onActivityCreated runs again on the same
        // instance.
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
        updateTitle();
        applyActionBarColor();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before super.onDestroy().
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            applyActionBarColor();
        }
    }

    protected void updateTitle() {
        int titleResIdToUse = titleResId;
        // Example: titleResId is 0, so the id from getTitleResId() goes to setTitle.
        if (titleResIdToUse == 0) {
            titleResIdToUse = getTitleResId();
        }

        // getActivity() is null once the fragment is detached; the title is skipped then.
        if (getActivity() != null) {
            getActivity().setTitle(titleResIdToUse);
            // Uses the activity's framework getActionBar(), while applyActionBarColor works
            // through getSupportActionBar().
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().setTitle(titleResIdToUse);
            }
        }
    }

    protected void applyActionBarColor() {
        // The colour is read on each call, so a changed preference shows on the next onResume.
        int newColor = AppPreferences.getInstance().getActionBarColor();

        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(newColor));
            }
        }
    }

    /**
     * Throws ClassCastException if the host is not a BaseActivity; gives null when detached, which
     * applyActionBarColor checks.
     */
    protected final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
