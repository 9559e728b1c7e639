/*
 * Wraps the VAT rate DAO, keyed by a string code, with lookups by code and by value plus create,
 * update and delete. Query and write methods log each SQLException and return 0 or null instead.
 * The constructor throws IllegalStateException when the DAO cannot be obtained.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

public class VatItemProvider implements EntityProvider<VatItem> {

    private static final String logTag = Log2.shortTagOf(VatItemProvider.class);

    Dao<VatItem, String> vatDao;

    public VatItemProvider(Context context) {
        try {
            vatDao = new DatabaseHelperProvider().getHelper(context).getVatItemDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create VatProvider instance", e);
            throw new IllegalStateException("Unable to create VatProvider instance", e);

        }
    }

    /**
     * Rows inserted, or 0 on failure.
     */
    @Override
    public int create(VatItem vatItem) {
        try {
            return vatDao.create(vatItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + vatItem, e);
            return 0;
        }
    }

    /**
     * The code is the primary key, so this is a direct id lookup; null when absent or on failure.
     */
    public VatItem findByCode(final String code) {
        try {
            return vatDao.queryForId(code);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to query VatItem for code=" + code, e);
            return null;
        }
    }

    /**
     * Exact match on the value column; when several rates share a value the first one returned
     * wins, and null covers both no match and failure.
     */
    public VatItem findByValue(BigDecimal value) {
        try {
            final List<VatItem> vatItems = vatDao.queryForEq("value", value);
            if (!vatItems.isEmpty()) {
                return vatItems.get(0);
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get VatItem with value " + value, e);
        }
        return null;
    }

    /**
     * Descending order makes the first row the highest rate; null for an empty table.
     */
    public VatItem findMaxByValue() {
        try {
            final QueryBuilder<VatItem, String> qb = vatDao.queryBuilder();
            qb.orderBy("value", false);
            final PreparedQuery<VatItem> prepare = qb.prepare();
            return vatDao.queryForFirst(prepare);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get max VatItem by value.", e);
            return null;
        }
    }

    public List<VatItem> findAll() {
        try {
            return vatDao.queryForAll();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to query for all VatItems", e);
            return null;
        }
    }

    /**
     * Rows updated, or 0 on failure.
     */
    public int update(VatItem vatItem) {
        try {
            return vatDao.update(vatItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update VatItem " + vatItem, e);
            return 0;
        }
    }

    @Override
    public int delete(VatItem vatItem) {
        // Rows deleted, or 0 on failure.
        try {
            return vatDao.delete(vatItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete VatItem " + vatItem, e);
            return 0;
        }
    }

    /**
     * Loads every row through findAll, which yields null on failure, then deletes them in one
     * batch call; a null or empty list skips the delete.
     */
    public void deleteAll() {
        try {
            List<VatItem> vatItems = findAll();
            if (vatItems != null && !vatItems.isEmpty()) {
                vatDao.delete(vatItems);
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete all VatItems ", e);
        }
    }
}
