/*
 * Lists inventory items in a grid so the user can pick one. The host activity must implement
 * InventoryCallback; it delivers InventoryLoader updates, and each update replaces the shown items
 * and updates the empty view. Tapping an item reports it to the host instead of selecting it. The
 * listener is added in onActivityCreated and removed in onDestroyView.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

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

public class PickupAttachedArticleFragment extends TitledFragment implements ModelListener<InventoryLoader>, InventoryListAdapter.SelectionFilter {

    private InventoryListAdapter inventoryItemsAdapter;

    @BindView(R.id.items_list_gridview)
    GridView gridView;

    @BindView(android.R.id.empty)
    CloudEmptyView emptyView;

    /**
     * The adapter reads this list, which is refilled in place on every update.
     */
    private final List<GoodsItem> items = new ArrayList<>();

    private InventoryCallback callbacks;

    @Override
    public int getTitleResId() {
        return R.string.title_pickup_attached_article;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_items_list_pickup_attached_article, container, false);
        ButterKnife.bind(this, view);

        gridView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement InventoryCallback, otherwise this cast throws
        // ClassCastException.
        callbacks = (InventoryCallback) context;
    }

    @Override
    public void onChanged(InventoryLoader model) {

        // The image cache comes from the model, so the adapter is built on the first update.
        if (inventoryItemsAdapter == null) {
            initAdapter(model.getImageCache());
        }


        // While a refresh is pending, the empty view shows its spinner and the please-wait text.
        // Otherwise it shows the empty-list message.
        emptyView.setProgressVisible(model.isNeedsRefresh());

        emptyView.setMessage(model.isNeedsRefresh() ? R.string.please_wait : R.string.cloud_events_list_empty);
        // Unlike the main inventory list, every update replaces the items and notifies the
        // adapter, with no comparison first.
        items.clear();
        items.addAll(model.getItems());
        inventoryItemsAdapter.notifyDataSetChanged();
    }

    private void initAdapter(ImageCache imageCache) {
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

        // The adapter gets a new SelectionSet of its own rather than one shared with the model.
        inventoryItemsAdapter = new InventoryListAdapter(getActivity(), items, new SelectionSet(), this, imageCache,
                AppPreferences.getInstance().isVatTaxpayer());
        gridView.setAdapter(inventoryItemsAdapter);
        gridView.setEmptyView(emptyView);
    }

    @Override
    public boolean accept(GoodsItem goodsItem, boolean isSelected) {
        // Any tap picks the item. In the activity shown, that ends the picker with the item as its
        // result.
        callbacks.onItemPicked(goodsItem);
        return false;
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // callbacks must still be set here; it is cleared only in onDetach.
        callbacks.removeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration here pairs with removal in onDestroyView, so a recreated view within the
        // same attachment registers again.
        callbacks.addListener(this);
    }


}
