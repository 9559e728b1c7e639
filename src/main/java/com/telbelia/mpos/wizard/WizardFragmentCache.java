/*
 * Holds at most one wizard fragment per concrete class and carries them across a saved instance
 * state through a FragmentManager. saveFragments puts each fragment into the bundle under its
 * class name and records the names that succeeded. restoreFragments reads that list back and
 * re-adds each fragment the manager returns.
 */
package com.telbelia.mpos.wizard;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WizardFragmentCache extends HashMap<Class<? extends BaseWizardFragment>, BaseWizardFragment> {

    private static final String TAG = Log2.shortTagOf(WizardFragmentCache.class);
    private static final String classNamesKey = WizardFragmentCache.class.getSimpleName() + "_classesNames";

    /**
     * Saves all cached fragments into the given bundle and stores their class names for restoring.
     *
     * @param outState bundle the fragments are saved into
     * @param figm     fragment manager the fragments are saved with
     */
    public void saveFragments(Bundle outState, FragmentManager figm) {
        // Only names whose put succeeded are listed, so restore asks only for fragments that were
        // saved.
        ArrayList<String> classNames = new ArrayList<>();
        for (Map.Entry<Class<? extends BaseWizardFragment>, BaseWizardFragment> entry : this.entrySet()) {
            String tag = entry.getKey().getName();
            BaseWizardFragment fragment = entry.getValue();
            try {
                // putFragment throws IllegalStateException for a fragment the manager does not
                // hold; that fragment is logged and left out rather than ending the save.
                figm.putFragment(outState, tag, fragment);
                classNames.add(tag);
            }
            catch (IllegalStateException exception) {
                Log2.warn(TAG, "Unable to put fragment '" + fragment + "' to FragmentManager. Maybe the fragment is not added in the FragmentManager");
            }
        }
        outState.putStringArrayList(classNamesKey, classNames);
    }

    void addFragment(BaseWizardFragment baseWizardFragment) {
        // Keyed by runtime class, so adding a second instance of the same class replaces the
        // first.
        this.put(baseWizardFragment.getClass(), baseWizardFragment);
    }

    public void restoreFragments(Bundle savedInstanceState, FragmentManager figm) {
        List<String> classNames = savedInstanceState.getStringArrayList(classNamesKey);
        for (String className : classNames) {
            BaseWizardFragment fragment = (BaseWizardFragment) figm.getFragment(savedInstanceState, className);
            // Fragments the manager cannot return are skipped.
            if (fragment != null) {
                this.addFragment(fragment);
            }
        }
    }
}
