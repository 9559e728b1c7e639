package com.telbelia.mpos.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.BaseActivity;

/**
 * Preference screen counterpart of TitledFragment, setting the title and action bar colour.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    private int titleResId;

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void P_() {
            // Unlike TitledFragment, the title is updated even when F() is true.
            updateTitle();
        }
    };

    public abstract int getTitleResId();

    @Override
    public boolean c(MenuItem item) {
        return super.c(item);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        z().a(backStackListener);
        updateTitle();
        applyActionBarColor();
    }

    @Override
    public void O() {
        // The listener is removed before super.O().
        z().b(backStackListener);
        super.O();
    }

    @Override
    public void M() {
        super.M();
        if (!F()) {
            applyActionBarColor();
        }
    }

    protected void updateTitle() {
        int titleResIdToUse = titleResId;
        if (titleResIdToUse == 0) {
            titleResIdToUse = getTitleResId();
        }

        if (v() != null) {
            v().setTitle(titleResIdToUse);
            // Uses the activity's framework getActionBar(), while applyActionBarColor works
            // through g().
            if (v().getActionBar() != null) {
                v().getActionBar().setTitle(titleResIdToUse);
            }
        }
    }

    protected void applyActionBarColor() {
        int newColor = AppPreferences.getInstance().getActionBarColor();

        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            ActionBar actionBar = activity.g();
            if (actionBar != null) {
                actionBar.a(new ColorDrawable(newColor));
            }
        }
    }

    protected final BaseActivity getBaseActivity() {
        return (BaseActivity) v();
    }
}
