package com.telbelia.mpos.inventory;

import com.telbelia.mpos.adapter.ArticleGroupListener;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * View contract for the inventory item list. It also receives group selection and panel slide
 * callbacks.
 */
interface ItemListView extends ArticleGroupListener<InventoryListState>, SlidingUpPanelLayout.PanelSlideListener {

    void showItems();
    void showMessage(String message);
    boolean setItemSelected(GoodsItem item, boolean isSelected);
    void showEmptyState();
    void hideEmptyState();
    void showProgress();
    void showDeleteDialog();
    void hideDeleteDialog();
    void expandPanel();
    void collapsePanel();
    void enableSelection();
    void disableSelection();

}
