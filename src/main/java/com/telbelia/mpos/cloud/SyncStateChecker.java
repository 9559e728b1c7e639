/*
 * Reads the saved-event store and counts configuration as synced only when no saved event of type
 * GET_CONFIGURATION remains.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;

import com.telbelia.mpos.cloud.synchronizator.SynchronizationObjectType;
import com.telbelia.mpos.database.SavedEventProvider;

import java.sql.SQLException;

public class SyncStateChecker {
    private final SavedEventProvider database;

    public SyncStateChecker(Context context) throws SQLException {
        this.database = new SavedEventProvider(context.getApplicationContext());
    }

    public boolean isConfigurationSynced() {
        return database.findByTypes(new SynchronizationObjectType[]{SynchronizationObjectType.GET_CONFIGURATION}).isEmpty();
    }
}
