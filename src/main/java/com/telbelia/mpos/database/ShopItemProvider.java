/*
 * Reads, updates and deletes shop item rows through an ORMLite DAO keyed by String, and refuses
 * any insertion. The constructor fetches the DAO from the database helper and turns a SQLException
 * into IllegalStateException. getFirst builds on getAll, so a failed query and an empty table both
 * end as null. Write failures are logged and reported as 0.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ShopItemProvider implements EntityProvider {

    private static final String logTag = Log2.shortTagOf(ShopItemProvider.class);

    Dao<ShopItem, String> dao;

    public ShopItemProvider(Context context) {
        try {
            DaoProvider databaseHelper = new DatabaseHelperProvider().getHelper(context);
            dao = databaseHelper.getShopItemDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create ShopItemProvider instance", e);
            throw new IllegalStateException("Unable to create ShopItemProvider instance", e);
        }
    }

    /**
     * Always throws UnsupportedOperationException, and create forwards here, so no ShopItem row
     * can be added through this class.
     */
    public int insert(ShopItem shopItem) {
        throw new UnsupportedOperationException("Only one ShopItem could be saved in database");
    }

    @Override
    public int create(Object entity) {
        return insert((ShopItem) entity);
    }

    public int remove(ShopItem item) {
        int result = 0;

        try {
            result = dao.delete(item);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete ShopItem from database. item=" + item, e);
        }

        return result;
    }

    @Override
    public int delete(Object entity) {
        return remove((ShopItem) entity);
    }

    /**
     * Stays null when the query throws, so callers get null rather than an empty list on failure.
     */
    public List<ShopItem> getAll() {
        List<ShopItem> result = null;

        try {
            result = dao.queryForAll();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get all Shop Items from database", e);
        }

        return result;
    }

    public ShopItem getFirst() {
        List<ShopItem> allItems = getAll();

        // The null check covers the logged query failure in getAll; when there are several rows,
        // the first one returned by queryForAll is taken.
        if (allItems == null || allItems.isEmpty()) {
            return null;
        } else {
            return allItems.get(0);
        }
    }

    public int update(ShopItem shopItem) {
        int result = 0;

        try {
            result = dao.update(shopItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update ShopItem in database. item=" + shopItem, e);
        }

        return result;
    }

}
