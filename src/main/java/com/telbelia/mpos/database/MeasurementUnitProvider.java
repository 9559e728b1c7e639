/*
 * Stores and looks up measurement unit rows through an ORMLite DAO keyed by String. The
 * constructor gets the DAO once from the database helper for the given context, and every other
 * method delegates to it. After construction, database errors are logged and turned into neutral
 * results: 0 for writes and null for reads. Callers must therefore check for those values instead
 * of catching exceptions. The untyped create and delete required by EntityProvider cast their
 * argument and forward to insert and remove.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class MeasurementUnitProvider implements EntityProvider {

    private static final String logTag = Log2.shortTagOf(MeasurementUnitProvider.class);

    Dao<MeasurementUnitItem, String> dao;

    /**
     * A SQLException while getting the DAO is logged and rethrown as IllegalStateException, so a
     * constructed instance always has its dao set.
     */
    public MeasurementUnitProvider(Context context) {
        try {
            DaoProvider databaseHelper = new DatabaseHelperProvider().getHelper(context);
            dao = databaseHelper.getMeasurementUnitDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create MeasurementUnitProvider instance", e);
            throw new IllegalStateException("Unable to create MeasurementUnitProvider instance", e);
        }
    }

    /**
     * Returns the row count that ORMLite reports for the create, 1 for a stored row; 0 means the
     * insert failed and was logged.
     */
    public int insert(MeasurementUnitItem unitItem) {
        try {
            return dao.create(unitItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + unitItem, e);
        }

        return 0;
    }

    @Override
    public int create(Object entity) {
        // Any argument that is not a MeasurementUnitItem throws ClassCastException here instead of
        // reaching the DAO.
        return insert((MeasurementUnitItem) entity);
    }

    public int remove(MeasurementUnitItem unitItem) {
        int result = 0;

        try {
            result = dao.delete(unitItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete MeasurementUnitItem " + unitItem, e);
        }

        return result;
    }

    @Override
    public int delete(Object entity) {
        return remove((MeasurementUnitItem) entity);
    }

    public List<MeasurementUnitItem> getAll() {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to query for all MeasurementUnitItems", e);
            return null;
        }
    }

    /**
     * Returns the first row whose text column equals the argument, so with two matching rows only
     * the first one in the returned list comes back; null means either no match or a logged query
     * failure.
     */
    public MeasurementUnitItem findByText(String text) {
        try {
            List<MeasurementUnitItem> items = dao.queryForEq("text", text);
            return items.isEmpty() ? null : items.get(0);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get MeasurementUnitItem with text " + text, e);
            return null;
        }
    }

    /**
     * Same lookup on the "index" column. A failed query is logged and yields null.
     */
    public MeasurementUnitItem findByIndex(int index) {
        try {
            List<MeasurementUnitItem> items = dao.queryForEq("index", index);
            return items.isEmpty() ? null : items.get(0);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get MeasurementUnitItem with index " + index, e);
            return null;
        }
    }

}
