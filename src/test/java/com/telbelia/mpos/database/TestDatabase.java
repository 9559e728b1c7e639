package com.telbelia.mpos.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application and data folder, while the process-wide helper
 * would keep the previous test's database open. reset() drops it so the next getHelper opens the
 * current test's database.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void reset() {
        try {
            Field instance = DatabaseHelperProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                instance.set(null, null);
                OpenHelperManager.releaseHelper();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
