package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.sdk.mpos.util.Log2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Shows one list fragment per transaction type and switches between them from a sliding-up type
 * selector. A filter drawer applies the same filter to the visible list.
 */
@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.TRANSACTION_LIST)
public class TransactionsListActivity extends BaseActivity
        implements View.OnTouchListener, TransactionMethodSelectionFragment.SelectionListener,
        TransactionsFilterDrawerHelper.FilterDrawerListener, TransactionDialogCallback {

    public static final String FILTER_FRAGMENT_TAG = "filter_fragment_tag";

    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout slidingUpPanel;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.drawer)
    ViewGroup drawer;

    @BindView(R.id.filter_in_use_headline)
    View headline;
    @BindView(R.id.main_headline)
    View headlineText;
    @BindView(R.id.api14_do_not_cover)
    View api14ActionBarCoverView;
    @BindView(R.id.fragment_container)
    View transactionsListContainer;


    private TransactionsFilter currentFilter;
    /**
     * Keyed by TransactionsTypeEnum ordinal. The keys are saved as ordinals and rebuilt from
     * fragment tags, so the enum order must stay the same between save and restore.
     */
    private final SparseArray<FilterListener> fragments = new SparseArray<>();
    private TransactionsFilterDrawerHelper filterController;
    private boolean filterExpanded;
    private TransactionsTypeEnum selectedType;
    private RetainedTaskFragment backgroundTask;

    /**
     * A null type maps to "all_Fragment"; FINANCIAL maps to "FINANCIAL_Fragment". Restoring state
     * depends on these tags staying stable.
     */
    private static String fragmentTag(TransactionsTypeEnum type) {
        String name = type == null ? "all" : type.name();
        return name + "_Fragment";
    }

    private void hideFragment(TransactionsTypeEnum previousType, androidx.fragment.app.FragmentTransaction transaction) {
        String tag = fragmentTag(previousType);
        transaction.detach(getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * A null type throws NullPointerException at ordinal(), so every type passed in must be
     * non-null.
     */
    private Fragment createFragment(TransactionsTypeEnum type, boolean reversible) {
        Fragment fragment = TransactionsListFragment.newInstance(type, reversible);
        fragments.put(type.ordinal(), (FilterListener) fragment);
        return fragment;
    }

    private void setActionBarTitle(String title) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar.getCustomView() != null) {
            View view = actionBar.getCustomView().findViewById(R.id.actionbarTitle);
            if (view != null) {
                ((TextView) view).setText(title);
            }
        }
    }

    /**
     * With several profiles the smallest id decides, e.g. [7, 3, 5] gives 3. With no profile,
     * delete is never allowed.
     */
    private boolean canUseDelete(TransactionProvider transactionProvider) {
        List<Integer> profileList = SmartPosApp.getProfile().getTransactionsDeletePeriods();
        Integer profileId = null;
        if (profileList.size() == 1) {
            profileId = profileList.get(0);
        } else if (profileList.size() > 1) {
            // Sorts a separate array, so the order of the profile list itself is left unchanged.
            Integer[] array = profileList.toArray(new Integer[profileList.size()]);
            Arrays.sort(array);
            profileId = array[0];
        } else {
            return false;
        }
        return TransactionHistoryUtils.hasTransactionsToDelete(profileId, transactionProvider);
    }

    @Override
    protected Object resolveFragment(Object request) {
        return null;
    }

    @Override
    public void onPanelExpanded() {
        // The drawer stays locked closed while the type panel is open so the two never open
        // together. Both panel callbacks also hide the keyboard.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        onConfirmed();

    }

    @Override
    public void onPanelCollapsed() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        onConfirmed();
    }

    private void setCustomTitleBar(boolean showCustomTitleBar) {
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(!showCustomTitleBar);
        actionBar.setDisplayShowCustomEnabled(showCustomTitleBar);
        if (!showCustomTitleBar) {
            return;
        }
        View customTitle = getLayoutInflater().inflate(R.layout.checkout_custom_actionbar_title, null);
        // Tapping the custom title opens the type selector panel.
        customTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingUpPanel.setPanelState(PanelState.EXPANDED);
            }

        });
        actionBar.setCustomView(customTitle);

    }

    @Override
    public void onConfirmed() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDismissed() {
        filterController.toggleDrawer();
    }

    @Override
    public void onTypeSelected(TransactionsTypeEnum type, int position) {
        String tag = fragmentTag(type);
        final TransactionsTypeEnum previousType = selectedType;
        this.selectedType = type;
        // Runs after selectedType has been updated, so it looks up the fragment for the newly
        // chosen type.
        FilterListener fragment = getSelectedFragment();
        Log2.verbose(BaseActivity.class.getSimpleName(),
                "Selected tab for " + type + ". Current SalesFragment is " + fragment);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fragment == null) {
            Log2.verbose(BaseActivity.class.getSimpleName(), "Creating new fragment for " + type);
            fragment = (FilterListener) createFragment(type, type.isReversibleInBackground());
            transaction.add(R.id.fragment_container, (Fragment) fragment, tag);
        }
        transaction.attach((Fragment) fragment);
        // The previous fragment is hidden only when the type actually changed, so reselecting the
        // same type keeps it shown.
        if (selectedType != previousType) {
            hideFragment(previousType, transaction);
        }
        transaction.commit();
        setActionBarTitle(getString(selectedType.getActionBarTitleId()));
        slidingUpPanel.setPanelState(PanelState.COLLAPSED);
        // Fragments receive the filter only while they are visible, so a newly shown list gets the
        // current one here.
        if (currentFilter != null) {
            fragment.onStateChanged(currentFilter);
        }
    }

    private FilterListener getSelectedFragment() {
        return fragments.get(selectedType.ordinal());
    }

    @Override
    public void onFilterChanged(TransactionsFilter filter) {
        this.currentFilter = filter;
        // Only the visible fragment is told; the others catch up when they are next selected.
        getSelectedFragment().onStateChanged(filter);
        finishView();
        headline.setVisibility(currentFilter.hasAnyFilter() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFilterDrawerSlid(boolean drawerOpen, boolean isFilterInUse) {
        // Repeated slide callbacks with the same open state do nothing, so the work below runs
        // only when the state changes.
        if (filterExpanded == drawerOpen) {
            return;
        }
        filterExpanded = drawerOpen;
        if (!filterExpanded) {
            headline.setBackgroundColor(getResources().getColor(R.color.dark_flatui_button));
            // While the drawer is closed the headline text appears only if a filter is in use;
            // while it is open the text always shows.
            if (!isFilterInUse) {
                headlineText.setVisibility(View.GONE);
            } else {
                headlineText.setVisibility(View.VISIBLE);
            }
        } else {
            headlineText.setVisibility(View.VISIBLE);
        }
        supportInvalidateOptionsMenu();
        onConfirmed();
    }

    public void refreshFragments() {
        for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            // The cast relies on every entry having been created by createFragment or restored
            // under its tag.
            TransactionsListFragment fragment = (TransactionsListFragment) fragments.get(key);
            fragment.reloadTransactions();
        }
    }

    public void applyFilter() {
        filterController.applyFilterAndNotify();

    }

    public void toggleFilterDrawer() {
        filterController.toggleDrawer();
    }

    public void settleFilterDrawer() {
        filterController.onDrawerSettled();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consumes ACTION_DOWN while the panel is dragging, so a new touch cannot start in the
        // middle of a drag.
        if (slidingUpPanel.getPanelState() == PanelState.DRAGGING && ev.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_transactions_list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 with a returned Uri makes the shown list fragment, whose menu asked
        // for the document, export the transactions to that Uri once.
        if (requestCode == 1000 && data != null && data.getData() != null) {
            Uri uri = data.getData();
            FilterListener fragment = getSelectedFragment();
            if (fragment != null) {
                ((TransactionsListFragment) fragment).exportTransactions(uri);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer and applies the filter, then collapses the panel, and only
        // then leaves. An IllegalStateException from leaving is logged instead of crashing.
        if (!filterController.isDrawerClosed()) {
            filterController.applyFilterIfOpen();
        } else if (slidingUpPanel.getPanelState() == PanelState.EXPANDED) {
            slidingUpPanel.setPanelState(PanelState.COLLAPSED);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                Log2.error(BaseActivity.class.getSimpleName(), e.getMessage());
            }
        }
    }

    @OnClick(R.id.main_headline)
    public void onClick(View v) {
        if (v.getId() == R.id.main_headline) {
            // Clears the filter, settles the drawer, then applies the cleared filter and notifies
            // listeners.
            filterController.resetFilter();
            settleFilterDrawer();
            applyFilter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Found by tag when the activity is recreated, and added only when absent so a restored
        // fragment is not duplicated.
        Fragment filterFragment = getSupportFragmentManager().findFragmentByTag(FILTER_FRAGMENT_TAG);
        filterController = new TransactionsFilterDrawerHelper(filterFragment, drawerLayout, getSupportActionBar(), this);

        if (filterFragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.drawer, filterController.getFilterFragment(), FILTER_FRAGMENT_TAG)
                    .commit();
        }

        if (savedInstanceState != null) {
            filterController.restoreState(savedInstanceState);
            filterExpanded = savedInstanceState.getBoolean("filterExpanded");
            // Restored by ordinal. Only fragments the manager still holds under their tag are put
            // back into the map.
            selectedType = TransactionsTypeEnum.values()[savedInstanceState.getInt("selectedType")];
            int[] ordinals = savedInstanceState.getIntArray("ordinals");
            for (int ordinal : ordinals) {
                TransactionsTypeEnum type = TransactionsTypeEnum.values()[ordinal];
                String tag = fragmentTag(type);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    fragments.put(ordinal, (FilterListener) fragment);
                }
            }
            TransactionMethodSelectionFragment sidebarFragment =
                    (TransactionMethodSelectionFragment) getSupportFragmentManager().findFragmentByTag(TransactionMethodSelectionFragment.TAG);
            slidingUpPanel.addPanelSlideListener(sidebarFragment);

        } else {
            TransactionMethodSelectionFragment sidebarFragment = new TransactionMethodSelectionFragment();
            slidingUpPanel.addPanelSlideListener(sidebarFragment);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.group_layout, sidebarFragment, TransactionMethodSelectionFragment.TAG)
                    .commit();
            // A first launch starts on FINANCIAL.
            selectedType = TransactionsTypeEnum.FINANCIAL;
        }
        headlineText.setOnTouchListener(this);

        // Looked up by tag so a restored instance is reused instead of a second one being added.
        backgroundTask = (RetainedTaskFragment) getSupportFragmentManager().findFragmentByTag("background_task_fragment_tag");
        if (backgroundTask == null) {
            backgroundTask = new RetainedTaskFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(backgroundTask, "background_task_fragment_tag")
                    .commit();
        }

        // Only a restored filter fragment needs settling.
        if (filterFragment != null) {
            filterController.onDrawerSettled();
        }

        // The custom title is shown only while the filter drawer is closed.
        setCustomTitleBar(filterController.isDrawerClosed());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the filter is open the title names the filter and no menu is shown, because false
        // is returned.
        if (filterExpanded) {
            getSupportActionBar().setTitle(
                    getString(R.string.transaction_filter));
            setCustomTitleBar(false);
            return false;
        }
        getSupportActionBar().setTitle(
                getString(R.string.title_activity_transactions_list));
        setCustomTitleBar(true);

        setActionBarTitle(getString(selectedType.getActionBarTitleId()));
        getMenuInflater().inflate(R.menu.transaction_list, menu);
        TransactionProvider transactionProvider = new TransactionProvider(this);
        // With no stored transactions, delete is disabled and backup is hidden.
        if (transactionProvider.count() == 0) {
            menu.findItem(R.id.action_delete).setEnabled(false);
            menu.findItem(R.id.action_backup).setVisible(false);
        }
        // Delete stays visible only when the profile's isDeleteTransactionEnabled() holds and canUseDelete passes.
        if (!SmartPosApp.getProfile().isDeleteTransactionEnabled() || !canUseDelete(transactionProvider)) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        finishView();
        return true;
    }

    private void finishView() {
        // Sizes the cover view to the height of the action bar
        ViewGroup.LayoutParams layoutParams = api14ActionBarCoverView.getLayoutParams();
        // Posted so the height is read after layout. If the action bar reports 0, the theme's
        // actionBarSize is used instead. Layout params are reset only when the height changes, to
        // avoid extra layout passes.
        api14ActionBarCoverView.post(new Runnable() {
            @Override
            public void run() {
                int actionBarHeight = getSupportActionBar().getHeight();
                if (actionBarHeight == 0) {
                    TypedValue tv = new TypedValue();
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue
                                .complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }
                }
                if (actionBarHeight != layoutParams.height) {
                    layoutParams.height = actionBarHeight;
                    api14ActionBarCoverView.setLayoutParams(layoutParams);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("filterExpanded", filterExpanded);
        // Stored as an ordinal, so the enum order must match when the state is restored.
        outState.putInt("selectedType", selectedType.ordinal());
        filterController.saveState(outState);
        // Only the types that already have a fragment are saved, so restore looks up exactly those
        // tags.
        int[] ordinals = new int[fragments.size()];
        for (int i = 0; i < fragments.size(); i++) {
            ordinals[i] = fragments.keyAt(i);
        }
        outState.putIntArray("ordinals", ordinals);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // re-sets the current value on the filter
        if (currentFilter != null) {
            currentFilter.setVariableSymbol(currentFilter.getVariableSymbol());
        }
    }

    public static class RetainedTaskFragment extends com.telbelia.mpos.ui.fragment.BackgroundTaskFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    public interface FilterListener {

        void onStateChanged(TransactionsFilter info);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onConfirmed();
        // Returns false so the headline still receives the touch as a click after the keyboard is
        // hidden.
        return false;
    }
}
