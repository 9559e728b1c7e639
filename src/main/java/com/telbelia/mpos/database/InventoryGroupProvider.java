/*
 * Wraps the ORMLite dao for ArticleGroupItem rows, keyed by Long id, with CRUD, lookup by name,
 * ordered listing and a maximum-order query. Errors are logged and turned into neutral results: 0
 * for counts, null for lookups and lists, false for existence checks, an all-false status for
 * createOrUpdate, and FAVORITE_ORDER for the maximum. deleteAll is built on getAll and keeps the
 * ALL and FAVORITES entries out of the delete. Because of these results, callers cannot tell a
 * failure from an empty table unless they read the log.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Provides access to the inventory group table.
 */
public class InventoryGroupProvider implements EntityProvider {

    private static final String logTag = Log2.shortTagOf(InventoryGroupProvider.class);
    /**
     * Set once in the constructor; a failed lookup there aborts construction with
     * IllegalStateException.
     */
    private Dao<ArticleGroupItem, Long> groupDao;

    public InventoryGroupProvider(Context context) {
        try {
            DaoProvider daoProvider = new DatabaseHelperProvider().getHelper(context);
            groupDao = daoProvider.getArticleGroupDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create InventoryProvider instance", e);
            throw new IllegalStateException("Unable to create InventoryProvider instance", e);
        }
    }

    /**
     * Runs SELECT MAX(`order`) and parses the single value, for example orders 1, 3 and 7 give "7"
     * and then 7. An empty table makes MAX NULL, and a SQL error or a non-integer value also ends
     * in the fallback, so FAVORITE_ORDER is returned in each of these cases.
     */
    public int getMaxOrder() {
        // Declared outside the try so that the NumberFormatException handler can log the text that
        // failed to parse.
        String[] maxResult = null;
        try {
            QueryBuilder<ArticleGroupItem, Long> qb = groupDao.queryBuilder();
            // The backticks quote the column because ORDER is an SQL keyword.
            qb.selectRaw("MAX(`order`)");
            maxResult = qb.queryRawFirst();
            if (maxResult == null || maxResult.length == 0 || maxResult[0] == null) {
                return ArticleGroupItem.FAVORITE_ORDER;
            }
            return Integer.parseInt(maxResult[0]);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get maximal order of all Inventory Group Items from database", e);
        } catch (NumberFormatException e) {
            Log2.error(logTag, "Unable to get maximal order of all Inventory Group Items. Number is unparsable. " + Arrays.toString(maxResult));
        }
        return ArticleGroupItem.FAVORITE_ORDER;
    }

    public int create(ArticleGroupItem itemGroup) {
        try {
            return groupDao.create(itemGroup);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + itemGroup, e);
            return 0;
        }
    }

    @Override
    public int delete(Object data) {
        return delete((ArticleGroupItem) data);
    }

    /**
     * Deletes the given rows in one dao call and returns their count. A SQL error returns 0.
     */
    public int deleteItems(Collection<ArticleGroupItem> itemGroups) {
        try {
            return groupDao.delete(itemGroups);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete ArticleGroupItems " + itemGroups, e);
            return 0;
        }
    }

    public ArticleGroupItem getByName(String name) {
        try {
            // Matches the text column exactly; when several groups share a name, the first row
            // returned is used.
            List<ArticleGroupItem> items = groupDao.queryForEq("text", name);
            if (!items.isEmpty()) {
                return items.get(0);
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get all ArticleGroup with name '" + name + "'", e);
        }
        return null;
    }

    /**
     * A SQL error is not logged here and simply reads as "does not exist".
     */
    public boolean exists(Long id) {
        try {
            return groupDao.idExists(id);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public int create(Object data) {
        return create((ArticleGroupItem) data);
    }

    /**
     * On failure the status reports neither created nor updated, with 0 lines changed.
     */
    public Dao.CreateOrUpdateStatus createOrUpdate(ArticleGroupItem itemGroup) {
        try {
            return groupDao.createOrUpdate(itemGroup);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + itemGroup, e);
            return new Dao.CreateOrUpdateStatus(false, false, 0);
        }
    }

    /**
     * Null means the query failed, while an empty list means the table is empty.
     */
    public List<ArticleGroupItem> getAll() {
        try {
            return groupDao.queryForAll();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to query for all ArticleGroupItems", e);
        }
        return null;
    }

    public int update(ArticleGroupItem itemGroup) {
        try {
            return groupDao.update(itemGroup);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update ArticleGroupItem " + itemGroup, e);
            return 0;
        }
    }

    /**
     * Loads every group, drops the two built-in entries from the list and deletes the rest in one
     * call. getAll logs its own errors and returns null, so the catch here only sees failures of
     * the delete.
     */
    public void deleteAll() {
        try {
            List<ArticleGroupItem> groups = getAll();
            if (groups != null) {
                // List.remove works by equality, so any rows equal to ALL or FAVORITES stay in the
                // table.
                groups.remove(ArticleGroupItem.ALL);
                groups.remove(ArticleGroupItem.FAVORITES);
                // The delete call is skipped when only the built-in entries existed.
                if (!groups.isEmpty()) {
                    groupDao.delete(groups);
                }
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete all ArticleGroupItems ", e);
        }
    }

    public int delete(ArticleGroupItem itemGroup) {
        try {
            return groupDao.delete(itemGroup);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete ArticleGroupItem " + itemGroup, e);
            return 0;
        }
    }

    public List<ArticleGroupItem> getAllOrdered() {
        try {
            // Sorting by id after order gives a fixed sequence among groups that share the same
            // order value.
            QueryBuilder<ArticleGroupItem, Long> queryBuilder = groupDao //
                    .queryBuilder() //
                    .orderBy("order", true) //
                    .orderBy("id", true);
            PreparedQuery<ArticleGroupItem> query = queryBuilder.prepare();
            return groupDao.query(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get all ArticleGroups ordered", e);
            return null;
        }
    }
}
