/*
 * Writes TransactionLocation rows, keyed by Long, through an ORMLite DAO that the constructor
 * obtains from the database helper, rethrowing any SQLException as IllegalStateException. Write
 * errors are logged; insert and remove then report 0, and createOrUpdate reports null. The untyped
 * create and delete cast to TransactionLocation and forward.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class VatProvider implements EntityProvider {

    private static final String logTag = Log2.shortTagOf(VatProvider.class);
    Dao<TransactionLocation, Long> dao;

    public VatProvider(Context context) {
        try {
            DaoProvider databaseHelper = new DatabaseHelperProvider().getHelper(context);
            dao = databaseHelper.getTransactionLocationDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create VatProvider instance", e);
            throw new IllegalStateException("Unable to create VatProvider instance", e);
        }
    }

    public int insert(TransactionLocation item) {
        try {
            return dao.create(item);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + item, e);
        }

        return 0;
    }

    @Override
    public int create(Object entity) {
        return insert((TransactionLocation) entity);
    }

    @Override
    public int delete(Object entity) {
        return remove((TransactionLocation) entity);
    }

    public int remove(TransactionLocation item) {
        int result = 0;

        try {
            result = dao.delete(item);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete VatItem " + item, e);
        }

        return result;
    }

    /**
     * ORMLite inserts the item when no row with its id exists and updates it otherwise; the
     * returned status says which happened and how many rows changed, and null means the call
     * failed and was logged.
     */
    public Dao.CreateOrUpdateStatus createOrUpdate(TransactionLocation item) {
        try {
            return dao.createOrUpdate(item);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + item, e);
        }
        return null;
    }

}
