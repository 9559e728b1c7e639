package com.telbelia.mpos.kooperativa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.sql.SQLException;

/**
 * The KNZ synchronization state: the time of the last attempt that left receipts unsent, or 0
 * when nothing is pending.
 */
public class SyncState {

    private static final String LAST_SYNC_TIME = "knzLastSyncTime";

    private final SharedPreferences preferences;

    public SyncState(Context mContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Callers must handle the declared SQLException even though this only reads a preference.
     */
    public long getLastSyncTime() throws SQLException {
        return preferences.getLong(LAST_SYNC_TIME, 0);
    }

    void setLastSyncTime(long lastSyncTime) {
        preferences.edit().putLong(LAST_SYNC_TIME, lastSyncTime).apply();
    }
}
