/*
 * Gives typed create, read, update and delete access to DocumentHeader rows through an ORMLite dao
 * whose id is the String code. The latest header by document number or by finance balance number
 * is found in two passes: a raw SELECT MAX over the column cast to INTEGER, then an equality query
 * for that value. A SQL failure is logged and not thrown. Writes then return 0, while lookups
 * return null, which keeps a failure apart from the shared EMPTY_HEADER that means no numbered row
 * exists.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.List;

/**
 * Database provider for {@link DocumentHeader} entity.
 */
public class DocumentHeaderProvider implements EntityProvider {
    /**
     * One shared instance is returned whenever no header holds the requested maximum. Callers can
     * tell "nothing yet" from the null that stands for a query error.
     */
    public static final DocumentHeader EMPTY_HEADER = new DocumentHeader();
    private static final String logTag = Log2.shortTagOf(DocumentHeaderProvider.class);
    /**
     * Set only in the constructor and used by every method here.
     */
    Dao<DocumentHeader, String> clientDao;

    /**
     * If the dao cannot be obtained, construction fails with IllegalStateException instead of
     * leaving an object without a dao.
     */
    public DocumentHeaderProvider(final Context context) {
        try {
            DatabaseHelperProvider helper = new DatabaseHelperProvider();
            DaoProvider daoProvider = helper.getHelper(context);
            clientDao = daoProvider.getDocumentHeaderDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create VatProvider instance", e);
            throw new IllegalStateException("Unable to create VatProvider instance", e);
        }
    }

    private String buildMaxQuery(String columnName) throws SQLException {
        QueryBuilder<DocumentHeader, String> qb = clientDao.queryBuilder();
        // The cast makes the maximum numeric. If the values were compared as text, '9' would rank
        // above '10'.
        qb.selectRaw("MAX( CAST(" + columnName + " AS INTEGER))");
        // Only the SQL text is built here. queryMaxValue runs it as a raw query so that the result
        // comes back as string columns.
        return qb.prepareStatementString();
    }

    /**
     * Reads the first column of the first row. It returns null when no row comes back or when MAX
     * yields NULL, as it does on an empty table. Otherwise the digits are parsed into a
     * BigInteger, so values beyond the long range still work.
     */
    private BigInteger queryMaxValue(String query) throws SQLException {
        GenericRawResults<String[]> raw = clientDao.queryRaw(query);
        String[] maxResult = raw.getFirstResult();
        if (maxResult == null || maxResult[0] == null) {
            return null;
        }
        return new BigInteger(maxResult[0]);
    }

    /**
     * Returns the row count reported by the dao, or 0 when the insert throws.
     */
    public int create(DocumentHeader document) {
        try {
            return clientDao.create(document);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create " + document, e);
            return 0;
        }
    }

    @Override
    public int delete(Object data) {
        // A wrong argument type throws ClassCastException here; it is not caught.
        return delete((DocumentHeader) data);
    }

    public DocumentHeader getLastByDocumentNumber() {
        try {
            BigInteger maxValue = queryMaxValue(buildMaxQuery("document_number"));
            if (maxValue == null) {
                return EMPTY_HEADER;
            }
            // Several rows can share the maximum, and then the first one returned wins. If no row
            // matches the value, EMPTY_HEADER is returned just as for an empty table.
            List<DocumentHeader> headers = clientDao.queryForEq("document_number", maxValue);
            return headers.isEmpty() ? EMPTY_HEADER : headers.get(0);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get DocumentHeader with maximal number", e);
            // Null, and not EMPTY_HEADER, marks a database error.
            return null;
        }
    }

    public DocumentHeader getByCode(String code) {
        try {
            // The code is the dao id. The result is null both when no row has that code and when
            // the query fails.
            return clientDao.queryForId(code);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to query DocumentHeader for code=" + code, e);
            return null;
        }
    }

    public int update(DocumentHeader document) {
        try {
            return clientDao.update(document);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update DocumentHeader " + document, e);
            return 0;
        }
    }

    @Override
    public int create(Object data) {
        return create((DocumentHeader) data);
    }

    /**
     * Works the same way as getLastByDocumentNumber but uses the fin_balance_number column.
     */
    public DocumentHeader getLastByFinBalanceNumber() {
        try {
            BigInteger maxValue = queryMaxValue(buildMaxQuery("fin_balance_number"));
            if (maxValue == null) {
                return EMPTY_HEADER;
            }
            List<DocumentHeader> headers = clientDao.queryForEq("fin_balance_number", maxValue);
            return headers.isEmpty() ? EMPTY_HEADER : headers.get(0);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get DocumentHeader with maximal finance balance number", e);
            return null;
        }
    }

    /**
     * Returns the deleted row count, or 0 when the delete throws.
     */
    public int delete(DocumentHeader headers) {
        try {
            return clientDao.delete(headers);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete DocumentHeader " + headers, e);
            return 0;
        }
    }
}
