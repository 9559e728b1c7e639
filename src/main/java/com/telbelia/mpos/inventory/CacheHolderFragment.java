/*
 * Keeps a single LRU bitmap cache alive across activity recreation by holding it in a headless
 * fragment found under a fixed tag. getOrAdd returns the existing holder or adds a new one, so
 * callers share one imageCache.
 */
package com.telbelia.mpos.inventory;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telbelia.sdk.mpos.util.Log2;

public class CacheHolderFragment extends Fragment {

    private static final String TAG = Log2.shortTagOf(CacheHolderFragment.class);

    public final ImageCache imageCache = new ImageCache.LruImageCache();

    public static CacheHolderFragment getOrAdd(FragmentManager fragmentManager) {
        CacheHolderFragment fragment = (CacheHolderFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new CacheHolderFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and so imageCache with its bitmaps, through
        // configuration changes instead of building an empty cache each time.
        setRetainInstance(true);
    }
}
