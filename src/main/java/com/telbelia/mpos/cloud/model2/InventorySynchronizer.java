/*
 * Converts each cloud inventory item and inserts it as a local article. clear deletes all local
 * articles and article groups. An exception on one item stops the loop, and items stored before it
 * stay until the caller clears.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.InventoryItem;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.List;

class InventorySynchronizer extends SyncStep<List<InventoryItem>> {

    InventorySynchronizer(Context context) {
        super(context);
        inventoryItemDao = new InventoryItemProvider(context);
        inventoryItemConverter = new InventoryItemConverter(context);
        articleGroupDao = new InventoryGroupProvider(context);
    }

    @Override
    void clear() {
        // Articles are deleted before the groups they refer to.
        inventoryItemDao.deleteAll();
        articleGroupDao.deleteAll();
    }

    public void synchronize(List<InventoryItem> inventoryItemList) throws CloudException {
        // An empty list stores nothing; a null list throws NullPointerException from the loop.
        for (InventoryItem inventoryItem : inventoryItemList) {
            inventoryItemDao.create(inventoryItemConverter.convert(inventoryItem));
        }
    }

    private final InventoryItemConverter inventoryItemConverter;

    private final InventoryItemProvider inventoryItemDao;

    private final InventoryGroupProvider articleGroupDao;

    private static final String tag = Log2.shortTagOf(InventorySynchronizer.class);

}
