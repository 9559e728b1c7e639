/*
 * Keeps synchronization events as SaveEventRecord rows and provides the queries built on them: all
 * records, records not flagged in is_processed_now, and records filtered by object type or by type
 * plus JSON payload. The constructor pulls the DAO from the database helper and lets SQLException
 * propagate to whoever creates the provider. After construction, failures are logged and mapped to
 * 0 for writes. For queries they map to an empty list, so the catch paths never hand back null.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.cloud.synchronizator.SynchronizationObjectType;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SavedEventProvider implements EntityProvider {

    private static final String logTag = Log2.shortTagOf(SavedEventProvider.class);

    Dao<SaveEventRecord, Integer> dao;

    public SavedEventProvider(Context context) throws SQLException {
        DaoProvider databaseHelper = new DatabaseHelperProvider().getHelper(context);
        dao = databaseHelper.getSyncRecordDao();
    }

    public int insert(SaveEventRecord saveEventRecord) {
        try {
            return dao.create(saveEventRecord);
        } catch (SQLException exception) {
            Log2.error(logTag, "Error occurred during creating '" + saveEventRecord + "'", exception);
        }

        return 0;
    }

    @Override
    public int create(Object entity) {
        return insert((SaveEventRecord) entity);
    }

    public List<SaveEventRecord> getAll() {
        try {
            return dao.queryForAll();
        } catch (SQLException exception) {
            Log2.error(logTag, "Error occurred during query for all records.", exception);
            return Collections.emptyList();
        }
    }

    public List<SaveEventRecord> getUnprocessed() {
        try {
            // Only rows whose is_processed_now column holds false are returned; rows flagged true
            // are left out.
            return dao.queryForEq("is_processed_now", false);
        } catch (SQLException exception) {
            Log2.error(logTag, "Error occurred during query for all processed records.", exception);
            return Collections.emptyList();
        }
    }

    public int update(SaveEventRecord saveEventRecord) {
        try {
            return dao.update(saveEventRecord);
        } catch (SQLException exception) {
            Log2.error(logTag, "Error occurred during updating item '" + saveEventRecord + "'", exception);
        }

        return 0;
    }

    @Override
    public int delete(Object entity) {
        // Casts to SaveEventRecord, so any other argument type throws ClassCastException before
        // the DAO is reached.
        return remove((SaveEventRecord) entity);
    }

    public int remove(SaveEventRecord saveEventRecord) {
        try {
            return dao.delete(saveEventRecord);
        } catch (SQLException exception) {
            Log2.error(logTag, "Error occurred during deleting item '" + saveEventRecord + "'", exception);
        }

        return 0;
    }

    public List<SaveEventRecord> findByTypes(final SynchronizationObjectType... types) {
        try {
            QueryBuilder<SaveEventRecord, Integer> saveEventQueryBuilder = dao.queryBuilder();
            // The cast hands the array itself to the varargs parameter, so each given type becomes
            // one value of the SQL IN list; for example, two types produce type IN (first,
            // second).
            saveEventQueryBuilder.where().in("type",
                                             (Object[]) types);
            return dao.query(saveEventQueryBuilder.prepare());
        } catch (SQLException exception) {
            Log2.error(logTag, "Unable to get SavedEvents by type " + Arrays.toString(types), exception);
        }

        return Collections.emptyList();
    }

    public List<SaveEventRecord> findByTypeAndData(SynchronizationObjectType type,
                                                   String data) {
        try {
            QueryBuilder<SaveEventRecord, Integer> saveEventQueryBuilder = dao.queryBuilder();
            // Both conditions must hold: the same type and a json_value exactly equal to data.
            // Records of another type with equal data are therefore not returned.
            saveEventQueryBuilder.where().eq("type", type).and()
                    .eq("json_value", data);
            return dao.query(saveEventQueryBuilder.prepare());
        } catch (SQLException exception) {
            Log2.error(logTag, "Unable to get SavedEvents by type and data", exception);
        }

        return Collections.emptyList();
    }

}
