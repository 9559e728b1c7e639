/*
 * Actions the inventory item list screen offers: adding, searching, selecting, cloud sync and
 * configuration, group management, import and export. It also takes article group callbacks typed
 * with InventoryListState and sliding panel callbacks.
 */
package com.telbelia.mpos.inventory;

import com.telbelia.mpos.adapter.ArticleGroupListener;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

interface ItemListView extends ArticleGroupListener<InventoryListState>, SlidingUpPanelLayout.PanelSlideListener {

    void addNewItem();
    void setSearchQuery(String query);
    boolean setItemSelected(GoodsItem item, boolean isSelected);
    void enterSearchMode();
    void exitSearchMode();
    void syncWithCloud();
    void toggleSelectionMode();
    void openGroupManagement();
    void fetchCloudConfiguration();
    void expandPanel();
    void importInventory();
    void exportInventory();

}
