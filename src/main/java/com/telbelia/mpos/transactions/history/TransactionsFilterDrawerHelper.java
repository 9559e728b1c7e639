package com.telbelia.mpos.transactions.history;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;

/**
 * Helper dealing with the side drawer holding TransactionsListFilterFragment.
 */
public class TransactionsFilterDrawerHelper implements DrawerLayout.DrawerListener, TransactionsFilter.FilterListener {

    /**
     * Listener of the filter drawer.
     */
    public interface FilterDrawerListener {
        /**
         * Called while the drawer slides.
         *
         * @param overLowerHalf true when the drawer slide offset is over 0.6
         * @param hasAnyFilter true when any filter is set
         */
        void onFilterDrawerSlid(boolean overLowerHalf, boolean hasAnyFilter);
        /**
         * Called whenever the drawer closes, whether or not any value changed.
         */
        void onFilterChanged(TransactionsFilter transactionsFilter);
    }

    private final DrawerLayout drawerLayout;
    private final TransactionsListFilterFragment filterFragment;
    private final TransactionsFilter filter;
    private final androidx.appcompat.app.ActionBar drawerToggle;
    private final FilterDrawerListener listener;

    // flag persisting whether the filter view is expanded
    private boolean filterExpanded;


    public TransactionsFilterDrawerHelper(Fragment filterView, DrawerLayout drawerLayout, androidx.appcompat.app.ActionBar mDrawerToggle, FilterDrawerListener listener) {
        this.drawerLayout = drawerLayout;
        // A given TransactionsListFilterFragment keeps its own filter model. Otherwise a new
        // fragment and an empty filter are created, and the filter is passed as the
        // "filter_model_arg" argument.
        if (filterView instanceof TransactionsListFilterFragment) {
            filterFragment = (TransactionsListFilterFragment) filterView;
            filter = filterFragment.getFilterModel();
        } else {
            filterFragment = new TransactionsListFilterFragment();
            filter = new TransactionsFilter();

            Bundle args = new Bundle(1);
            args.putParcelable("filter_model_arg", filter);
            filterFragment.setArguments(args);
        }
        // The helper's own onFilterChanged is empty. Edits are passed on to the listener only when
        // the drawer closes.
        filter.setListener(this);
        drawerToggle = mDrawerToggle;

        this.listener = listener;

        // The helper replaces any drawer listener set earlier.
        this.drawerLayout.setDrawerListener(this);
    }

    /**
     * @return fragment which represents data and view of filtering logic
     */
    public Fragment getFilterFragment() {
        return filterFragment;
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Only the expanded flag is saved here. Filter values are not part of this state.
     */
    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("filter_view_expanded", filterExpanded);
    }

    public void restoreState(Bundle savedInstanceState) {
        filterExpanded = savedInstanceState.getBoolean("filter_view_expanded");
        if (filterExpanded) {
            drawerToggle.hide();
        }
    }

    public void dispose() {
    }

    /**
     * Re-syncs the helper with the drawer as it is now, after a restore or a reset: an open drawer
     * is reported as open.
     */
    public void onDrawerSettled() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            if (listener != null) {
                listener.onFilterDrawerSlid(true, filter.hasAnyFilter());
            }
        }
    }

    /**
     * Notifies listener about the current filter.
     */
    public void applyFilterAndNotify() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            notifyFilterChanged();
        } else {
            notifyFilterChanged();
        }
    }

    public void applyFilterIfOpen() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // Keeps the edited values in the live filter as the drawer closes, then refreshes the
            // views to match.
            drawerLayout.closeDrawer(Gravity.RIGHT);
            filterFragment.refreshViews();
        }
    }

    /**
     * @return true when the drawer is not open
     */
    public boolean isDrawerClosed() {
        return !drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    public void resetFilter() {
        filter.reset();
        filterFragment.refreshViews();
    }

    private void notifyFilterChanged() {
        if (listener != null) {
            listener.onFilterChanged(filter);
        }
    }


    // ------ DrawerLayout.DrawerListener ------------

    @Override
    public void onDrawerSlide(View view, float v) {
        if (drawerToggle == null) {
            return;
        }
        // The offset runs from 0 (closed) to 1 (open). Above 0.6 the drawer counts as past its
        // lower half.
        listener.onFilterDrawerSlid(v > 0.6, filter.hasAnyFilter());
    }

    @Override
    public void onDrawerOpened(View view) {
        if (filterFragment != null && filterFragment.getActivity() != null) {
            GoogleAnalyticsScreen.Screen.TRANSACTION_FILTER.sendScreen(filterFragment.getActivity());
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        // Closing by any route, including applyFilterIfOpen, notifies the listener with the
        // current filter.
        notifyFilterChanged();
    }

    @Override
    public void onDrawerStateChanged(int i) {
    }

    // ----- TransactionsFilter.FilterListener ------------
    @Override
    public void onFilterChanged(TransactionsFilter transactionsFilter) {

    }
}
