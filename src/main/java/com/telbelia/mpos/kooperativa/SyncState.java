package com.telbelia.mpos.kooperativa;

import android.content.Context;

import java.sql.SQLException;

public class SyncState {

    private long lastSyncTime;

    public SyncState(Context mContext) {
    }

    /**
     * Callers must handle the declared SQLException even though this only reads a field.
     */
    public long getLastSyncTime() throws SQLException {
        return lastSyncTime;
    }
}
