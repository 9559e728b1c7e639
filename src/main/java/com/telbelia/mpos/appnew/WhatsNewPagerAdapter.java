/*
 * Adapts a list of WhatsNewPage values to a view pager, creating one fragment per page in list
 * order.
 */
package com.telbelia.mpos.appnew;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

class WhatsNewPagerAdapter extends FragmentPagerAdapter {

    private final List<WhatsNewPage> pages;

    WhatsNewPagerAdapter(FragmentManager fm, List<WhatsNewPage> pages) {
        super(fm);
        this.pages = pages;
    }

    /**
     * position runs from 0 to getCount() - 1; the list is used as passed in, so changes to it
     * change the pages.
     */
    @Override public Fragment getItem(int position) {
        return pages.get(position).createFragment();
    }

    @Override public int getCount() {
        return pages.size();
    }
}
