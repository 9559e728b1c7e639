package com.telbelia.mpos.inventory;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.model.inventory.GoodsItem;

/**
 * Observer of an InventoryLoader model that also receives the picked item.
 */
interface InventoryCallback extends ModelObservable<InventoryLoader> {

    void onItemPicked(GoodsItem item);
}
