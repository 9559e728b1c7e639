/*
 * Shows the inventory as a grid that updates from InventoryListState objects pushed by the host
 * activity, which must implement ItemListView. The fragment registers with the host once the
 * activity is created and unregisters on detach. Each update builds the adapter on first use,
 * refreshes the action-mode title and discard action, and copies the items into a local list that
 * the adapter reads. It then sets the empty view's spinner, icon and message. Selection taps are
 * passed to the host, whose answer is returned unchanged.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.CloudEmptyView;
import com.telbelia.mpos.util.DeviceInfoFactory;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class NewInventoryListFragment extends TitledFragment implements ModelListener<InventoryListState>, InventoryListAdapter.SelectionFilter {

    /**
     * These values come from the previous onChanged. They detect a change in selection size, or
     * the end of loading, when the item list itself is the same.
     */
    private int lastItemsCount;
    private boolean lastInProgress;

    private InventoryListAdapter inventoryItemsAdapter;

    @BindView(R.id.items_list_gridview)
    GridView gridView;

    @BindView(android.R.id.empty)
    CloudEmptyView emptyLayout;

    /**
     * The adapter reads this list. It is cleared and refilled in place and never replaced, so the
     * adapter always holds the same list object.
     */
    private final List<GoodsItem> items = new ArrayList<>();
    private ItemListView callbacks;

    @Override
    public int getTitleResId() {
        return R.string.title_activity_goods_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_items_list, container, false);
        ButterKnife.bind(this, view);

        gridView.setEmptyView(emptyLayout);
        // When the view is recreated, the existing adapter is attached to the new grid. On first
        // creation this is skipped, and onChanged builds the adapter.
        if (inventoryItemsAdapter != null) {
            gridView.setAdapter(inventoryItemsAdapter);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ItemListView, otherwise this cast throws ClassCastException.
        callbacks = (ItemListView) context;
    }

    @Override
    public void onChanged(InventoryListState state) {


        // The adapter needs the selection set and image cache from the state, so it is built on
        // the first update rather than in onCreateView.
        if (inventoryItemsAdapter == null) {
            initAdapter(state.getSelection(), state.getImageCache());
        }

        if (state.isSelectionMode() && state.hasActionMode() ){
            state.getActionMode().setTitle(state.getTitle());
            // Discard is enabled only while the selection is non-empty. The null check covers a
            // menu without that entry.
            MenuItem discardAction = state.getActionMode().getMenu().findItem(R.id.action_discard_goods_item);
            if (discardAction != null)
            discardAction.setEnabled(!state.getSelection().isEmpty());
        }

        int currentItemsCount = state.getSelection().size();
        boolean currentInProgress = state.isLoading();
        // There are three outcomes. If the items differ, the list is replaced and refreshed. If
        // the items are the same but the count has changed or loading has just finished, the grid
        // is only refreshed. Otherwise nothing happens. For example, a count going from 2 to 3
        // refreshes, and loading going from true to false refreshes. Loading going from false to
        // true with the same count does not.
        if (!isSameAsItems(state.getItems())) {
            items.clear();
            items.addAll(state.getItems());
            inventoryItemsAdapter.notifyDataSetChanged();
        } else if (currentItemsCount != lastItemsCount || (!currentInProgress && currentInProgress != lastInProgress)) {
            inventoryItemsAdapter.notifyDataSetChanged();

        }
        emptyLayout.setProgressVisible(state.isLoading() && !state.isCloudSyncNeeded());

        // Cloud sync takes precedence. While syncing, the spinner is hidden and the sync animation
        // and sync message are shown. Otherwise there is no drawable, and the message is
        // please-wait while loading and the empty-list text after.
        Drawable drawable = !state.isCloudSyncNeeded() ? null : ContextCompat.getDrawable(getActivity(), R.drawable.merchant_portal_sync_black_vector_animation);

        emptyLayout.setDrawable(drawable);

        emptyLayout.setMessage(state.isCloudSyncNeeded() ? R.string.cloud_synchronisation_in_progress : state.isLoading() ? R.string.please_wait : R.string.checkout_list_empty_message);

        lastItemsCount = currentItemsCount;
        lastInProgress = currentInProgress;


    }

    /**
     * Must run only once, and a second call throws. The widened grid uses the resource column
     * count plus one, so a value of 3 becomes 4.
     */
    private void initAdapter(SelectionSet selectionSet, ImageCache imageCache) {
        if (inventoryItemsAdapter != null) {
            throw new IllegalStateException("inventoryItemsAdapter already exists.");
        }

        // One extra grid column on non-tablets with a screen diagonal above 4.69
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            double screenDiagonal = DeviceInfoFactory.getScreenDiagonal(getActivity().getWindowManager());
            if (screenDiagonal > 4.69) {
                int appColumns = getResources().getInteger(R.integer.grid_columns);
                gridView.setNumColumns(appColumns + 1);
            }
        }

        inventoryItemsAdapter = new InventoryListAdapter(getActivity(), items, selectionSet, this, imageCache,
                AppPreferences.getInstance().isVatTaxpayer());
        gridView.setAdapter(inventoryItemsAdapter);
    }

    @Override
    public boolean accept(GoodsItem goodsItem, boolean isSelected) {
        return callbacks.setItemSelected(goodsItem, isSelected);
    }

    @Override
    public void onDetach() {
        // Unregisters from the host before dropping it; this pairs with the addListener call in onActivityCreated.
        callbacks.removeListener(this);
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callbacks.addListener(this);
    }

    /**
     * The comparison is order-sensitive: sizes must match and each index must hold an item with
     * the same content. A reorder counts as a change, and two empty lists count as the same.
     */
    private boolean isSameAsItems(List<GoodsItem> currentItems){
        if (items.size() != currentItems.size()){
            return false;
        }
        for(int i =0; i < currentItems.size(); i++){
            GoodsItem current = items.get(i);
            GoodsItem newItem = currentItems.get(i);
            if (!current.hasSameContent(newItem)){
                return false;
            }
        }
        return true;
    }



}
