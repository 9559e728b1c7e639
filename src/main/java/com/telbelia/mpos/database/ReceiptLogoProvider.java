/*
 * Persists receipt logo rows, keyed by Integer, through an ORMLite DAO and works out which logo is
 * current. The constructor fetches the DAO from the database helper and fails with
 * IllegalStateException if that throws SQLException. Most methods log database errors and return 0
 * or null. findByBitmapPath instead lets SQLException reach the caller. create and delete accept
 * Object for EntityProvider and cast it to ReceiptLogo before forwarding.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;

public class ReceiptLogoProvider implements EntityProvider {

    private static final String logTag = Log2.shortTagOf(ReceiptLogo.class);

    Dao<ReceiptLogo, Integer> dao;

    public ReceiptLogoProvider(Context context) {
        try {
            DaoProvider databaseHelper = new DatabaseHelperProvider().getHelper(context);
            dao = databaseHelper.getReceiptLogoDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create ReceiptLogoProvider instance", e);
            throw new IllegalStateException("Unable to create ReceiptLogoProvider instance", e);
        }
    }

    public int insert(ReceiptLogo item) {
        try {
            return dao.create(item);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + item, e);
        }

        return 0;
    }

    @Override
    public int create(Object entity) {
        return insert((ReceiptLogo) entity);
    }

    public int remove(ReceiptLogo item) {
        int result = 0;

        try {
            result = dao.delete(item);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete ReceiptLogo " + item, e);
        }

        return result;
    }

    @Override
    public int delete(Object entity) {
        return remove((ReceiptLogo) entity);
    }

    public ReceiptLogo getCurrent() {
        try {

            QueryBuilder<ReceiptLogo, Integer> queryBuilder = dao.queryBuilder();
            // Passing false sorts in descending order, so the first row is the one with the
            // largest timestamp, the newest logo; queryForFirst gives null when the table is
            // empty.
            queryBuilder.orderBy("timestamp", false);

            PreparedQuery<ReceiptLogo> query = queryBuilder.prepare();
            return dao.queryForFirst(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get current ReceiptLogo", e);
            return null;
        }
    }

    /**
     * Matches the bitmapPath column against the given file and returns the first match, or null if
     * there is none; unlike the other lookups, it does not catch SQLException.
     */
    public ReceiptLogo findByBitmapPath(File bitmapFile) throws SQLException {
        QueryBuilder<ReceiptLogo, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("bitmapPath", bitmapFile);
        PreparedQuery<ReceiptLogo> preparedQuery = queryBuilder.prepare();
        return dao.queryForFirst(preparedQuery);
    }

    /**
     * queryForId yields null when no row has this id, so a null result means either not found or a
     * logged failure.
     */
    public ReceiptLogo getById(Integer id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to query ReceiptLogo for code=" + id, e);
            return null;
        }
    }

    /**
     * Returns the updated row count; 0 covers both the case of no matching row and a logged
     * failure.
     */
    public int update(ReceiptLogo receiptLogo) {
        try {
            return dao.update(receiptLogo);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update ReceiptLogo " + receiptLogo, e);
            return 0;
        }
    }

}
