/*
 * Builds the inventory screen's frame around a child list fragment: a sliding group panel, a
 * custom action-bar title and an options menu with a search view. It reaches the host only through
 * ItemListView, captured in onAttach, and redraws itself in onChanged whenever the shared
 * InventoryListState notifies it. Menu and search events go to the host, which changes the model,
 * which calls onChanged again. The search view's tag breaks that loop while onChanged itself moves
 * the search view. The group panel is set up on the first change where setup succeeds.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.checkout.SelectGroupFragment;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.InventorySearchView;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import securetrading.mpos.trust.R;

/**
 * Inventory fragment - shows categories, search, etc
 */

public class NewInventoryFragment extends TitledFragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener, ModelListener<InventoryListState> {

    private static final String TAG = NewInventoryFragment.class.getSimpleName();
    /**
     * Filled by the ButterKnife binding in onCreateView. It is package-private so the generated
     * binder can assign it.
     */
    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout slidingUpPanel;

    /**
     * The host activity, set in onAttach and cleared in onDetach. The cast fails if the host does not
     * implement ItemListView.
     */
    private ItemListView listener;

    /**
     * Found by tag or created in setupGroupPanel. While it is null, onChanged keeps attempting
     * panel setup.
     */
    private SelectGroupFragment selectGroupFragment;
    /**
     * Null until setupGroupPanel inflates the custom title, and onChanged skips the title while it
     * is null.
     */
    private TextView actionBarTitle;

    /**
     * Null until onCreateOptionsMenu runs; onChanged skips all menu and search work until then.
     */
    private Menu menu;
    private MenuItem searchMenuItem;
    private InventorySearchView searchView;

    @Override
    public int getTitleResId() {
        return R.string.title_activity_goods_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_inventory, container, false);
        ButterKnife.bind(this, view);

        // Added only on first creation. After recreation the child fragment manager restores the
        // list fragment under its tag.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_inner_container, new NewInventoryListFragment(), "inventoryListFragment")
                    .commit();
        }

        // The host activity receives panel slide and state events directly. This relies on
        // onAttach having set listener, which happens before onCreateView.
        slidingUpPanel.addPanelSlideListener(listener);
        return view;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inventory, menu);

        this.menu = menu;

        // Get the search menu action item.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (InventorySearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Lets the expanded search view stretch across the whole toolbar instead of a default
        // capped width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_hint));
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);

        // The listener is registered once the menu exists. Before that, onChanged skips all
        // menu work because menu is null.
        listener.addListener(this);
    }

    @Override
    public void onDetach() {
        // Undoes the model subscription made in onCreateOptionsMenu before the host reference is
        // dropped.
        listener.removeListener(this);
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_goods_item:
                listener.addNewItem();
                return true;
            case R.id.action_select_items:
                listener.toggleSelectionMode();
                return true;
            case R.id.action_category_management:
                listener.openGroupManagement();
                return true;
            case R.id.action_fetch_configuration:
                listener.fetchCloudConfiguration();
                return true;
            case R.id.action_import_inventory:
                listener.importInventory();
                return true;
            case R.id.action_export_inventory:
                listener.exportInventory();
                return true;
            case R.id.action_search:
                // Consumed here; expanding the search view is handled by the action-expand
                // listener instead.
                return true;
            case R.id.action_sync:
                listener.syncWithCloud();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (ItemListView) context;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A non-null tag marks an expand or collapse driven by onChanged. Text changes during
        // that window are not forwarded back to the model.
        if (searchView.getTag() == null) {
            listener.setSearchQuery(newText);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (searchView.getTag() == null) {
            listener.setSearchQuery(query);
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Expanding or collapsing the search item switches the model's search mode. Unlike the
        // text callbacks, this is forwarded even during onChanged-driven expansion.
        listener.enterSearchMode();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        listener.exitSearchMode();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Clicks come from the custom action-bar title set up in setupGroupPanel and open the
        // group panel.
        listener.expandPanel();
    }

    @Override
    public void onChanged(InventoryListState model) {
        // Setup runs on every change while the field is null. Without group support it stays null,
        // so each change just disables the panel again. A missing action bar is logged and leaves
        // it null for the next attempt.
        if (selectGroupFragment == null) {
            try {
                setupGroupPanel(model);
            } catch (IllegalStateException e) {
                Log2.error(TAG, e.getMessage());
                selectGroupFragment = null;
            }
        }

        // The panel state is set only when it differs. The action bar check below uses the state
        // requested by this change.
        SlidingUpPanelLayout.PanelState currentState = slidingUpPanel.getPanelState();
        SlidingUpPanelLayout.PanelState newState = model.isPanelExpanded()
                ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED;
        if (currentState != newState) {
            slidingUpPanel.setPanelState(newState);
        }

        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }
        }

        // The panel can be dragged only when groups are supported and no cloud sync is pending.
        slidingUpPanel.setEnabled(model.hasArticleGroupsSupport() && !model.isCloudSyncNeeded());

        if (actionBarTitle != null) {
            actionBarTitle.setText(model.getToolbarTitle());
        }

        if (menu != null) {
            // The search item is expanded or collapsed only when its state differs from the
            // model's search mode. The tag stays set for that change so the resulting text
            // callbacks are not echoed back.
            boolean expanded = MenuItemCompat.isActionViewExpanded(searchMenuItem);

            boolean searchMode = model.isSearchMode();
            String searchQuery = model.getSearchQuery();
            if (expanded != searchMode) {
                searchView.setTag(getClass());
                if (searchMode) {
                    MenuItemCompat.expandActionView(searchMenuItem);
                } else {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                }
                searchView.setTag(null);
            }

            boolean cloudSynced = model.isCloudSynced();
            // For example, a cloud-synced store with items, outside search, shows fetch
            // configuration, and sync when a configuration id is stored. It hides select, export,
            // add, import and category management.
            boolean hasItems = model.getStoredItemCount() > 0;

            searchMenuItem.setVisible(!model.isCloudSyncNeeded());
            menu.findItem(R.id.action_select_items).setVisible(!cloudSynced && hasItems && !searchMode);
            menu.findItem(R.id.action_export_inventory).setVisible(!cloudSynced && hasItems && !searchMode);
            menu.findItem(R.id.action_add_goods_item).setVisible(!cloudSynced && !searchMode);
            menu.findItem(R.id.action_import_inventory).setVisible(!cloudSynced && !searchMode);
            menu.findItem(R.id.action_sync).setVisible(cloudSynced &&
                    !searchMode && !StringUtils.isEmpty(CloudPreferences.getInstance().getCurrentConfigurationId()));

            // Without group support, the category item keeps whatever visibility the menu resource
            // declares.
            if (model.hasArticleGroupsSupport()) {
                menu.findItem(R.id.action_category_management).setVisible(!cloudSynced && !searchMode);
            }
            menu.findItem(R.id.action_fetch_configuration).setVisible(cloudSynced && !searchMode);

            searchView.setTag(getClass());
            // Copies the model's query into the view with the tag set, so the change and submit
            // callbacks do not send it back. The true flag also submits it.
            searchView.setQuery(searchQuery, true);
            searchView.setTag(null);

            if (model.hasDialog()) {
                // A pending dialog is taken out of the model and shown, but only once the menu
                // exists.
                getBaseActivity().showDialog(model.takeDialog().create());
            }
        }
    }

    private void setupGroupPanel(InventoryListState model) {
        if (model.hasArticleGroupsSupport()) {
            String tag = "CheckoutSelectGroupFragment";
            // Reuses a group fragment the child fragment manager restored under this tag before
            // creating a new one.
            selectGroupFragment = (SelectGroupFragment) getChildFragmentManager().findFragmentByTag(tag);

            if (selectGroupFragment == null) {
                selectGroupFragment = new SelectGroupFragment();
            }

            // The panel also reports slides to the group fragment, alongside the host registered
            // in onCreateView.
            slidingUpPanel.addPanelSlideListener(selectGroupFragment);

            // commitAllowingStateLoss keeps the commit from throwing when onChanged runs after
            // state has been saved.
            getChildFragmentManager().beginTransaction().replace(R.id.group_category_panel, selectGroupFragment, tag).commitAllowingStateLoss();

            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            // Caught in onChanged, which then retries on the next change.
            if (actionBar == null) {
                throw new IllegalStateException("Activity '" + getBaseActivity() + "' does not have any ActionBar");
            }

            // Switches the action bar to a custom title view with up navigation and no default
            // title.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // Inflated without a parent. Taps on it reach onClick, which asks the host to expand
            // the panel.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.checkout_custom_actionbar_title, null);
            view.setOnClickListener(this);
            actionBarTitle = view.findViewById(R.id.actionbarTitle);
            actionBar.setCustomView(view);
        } else {
            // Without group support the panel stays disabled.
            slidingUpPanel.setEnabled(false);
        }
    }
}
