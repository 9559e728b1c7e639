/*
 * Base for plain fragments that set the activity title and action bar colour. The title comes from
 * getTitle() if it is not null, else from getTitleResId(). It is applied in onActivityCreated, on
 * each back-stack change while the fragment is visible, and in onResume, which also applies the
 * colour. When the profile's actionBarLogo is set, DashboardFragment shows the brand logo with an
 * empty title. getBackgroundTask finds, or adds, a shared BackgroundTaskFragment by tag.
 */
package com.telbelia.mpos.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardFragment;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.ui.activity.BaseActivity;

import securetrading.mpos.trust.R;

public abstract class TitledFragment extends Fragment {

    /**
     * Private and only read, so it stays 0 and updateTitle falls back to getTitleResId.
     */
    private int titleResId;

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            if (!isHidden()) {
                updateTitle();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible fragment sets title and colour, so a hidden one does not overwrite the
        // one on screen.
        if (!isHidden()) {
            updateTitle();
            applyActionBarColor();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onActivityCreated(Bundle).
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    public abstract int getTitleResId();

    public BackgroundTaskFragment getBackgroundTask() {
        // A fixed tag in the parent manager lets fragments sharing that manager reuse one task
        // fragment. commit() runs later, so findFragmentByTag sees the new fragment only after the
        // transaction executes.
        BackgroundTaskFragment fragment = (BackgroundTaskFragment) getParentFragmentManager().findFragmentByTag("background_task_fragment_tag");
        if (fragment == null) {
            fragment = new BackgroundTaskFragment();
            getParentFragmentManager().beginTransaction().add(fragment, "background_task_fragment_tag").commit();
        }

        return fragment;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public DialogHelper getComponent() {
        return getBaseActivity().getFragmentHelper();
    }

    public void applyActionBarColor() {
        int newColor = AppPreferences.getInstance().getActionBarColor();

        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(newColor));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
        updateTitle();
    }

    /**
     * Returns null by default, so updateTitle uses the resource id; subclasses can return a string
     * title instead.
     */
    public String getTitle() {
        return null;
    }

    protected void updateTitle() {
        String titleString = getTitle();
        BaseActivity activity = getBaseActivity();
        // A non-null string takes priority over any resource id, and the method returns after
        // applying it.
        if (titleString != null) {
            if (activity != null) {
                activity.setTitle(titleString);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    // The logo replaces the title only for DashboardFragment, and only when the
                    // profile's actionBarLogo is true.
                    if (SmartPosApp.getProfile().actionBarLogo && this instanceof DashboardFragment) {
                        actionBar.setTitle("");
                        actionBar.setLogo(R.drawable.brand_logo_action_bar);
                    } else {
                        actionBar.setTitle(titleString);
                    }
                }
            }
            return;
        }

        int titleResIdToUse = titleResId;
        if (titleResIdToUse == 0) {
            titleResIdToUse = getTitleResId();
        }

        // 0 means no title, so the activity's current title is left unchanged.
        if (titleResIdToUse == 0) {
            return;
        }

        if (activity != null) {
            activity.setTitle(titleResIdToUse);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (SmartPosApp.getProfile().actionBarLogo && this instanceof DashboardFragment) {
                    actionBar.setTitle("");
                    actionBar.setLogo(R.drawable.brand_logo_action_bar);
                } else {
                    actionBar.setTitle(titleResIdToUse);
                }
            }
        }
    }
}
