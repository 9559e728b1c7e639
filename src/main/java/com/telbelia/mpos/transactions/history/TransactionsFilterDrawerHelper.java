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
    /**
     * Snapshot of the filter taken each time the drawer opens. null when no snapshot is pending.
     */
    private TransactionsFilter pendingFilter;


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
     * gets a fresh snapshot and is reported as open.
     */
    public void onDrawerSettled() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            bindNewPendingFilter();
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
            // Keeps the edited values in the live filter and drops the snapshot from opening before
            // the drawer closes, then refreshes the views to match.
            pendingFilter = null;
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

    private void unbindPendingFilter() {
        if (pendingFilter != null) {
            // Cleared after use, so a second call does nothing until the drawer opens again.
            filter.copyFrom(pendingFilter);
            pendingFilter = null;
        }
    }
    private void bindNewPendingFilter() {
        // A fresh copy, so later edits to the filter do not change the snapshot.
        pendingFilter = new TransactionsFilter();
        pendingFilter.copyFrom(filter);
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
        // The snapshot is retaken on every open, replacing any earlier one.
        bindNewPendingFilter();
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
