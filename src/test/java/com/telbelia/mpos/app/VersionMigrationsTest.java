package com.telbelia.mpos.app;

import com.telbelia.mpos.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Job 10, upgrade migrations: coming from a version before 2.1 moves the old production port to
 * the current one and leaves any other port alone; a recent version runs no port change.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionMigrationsTest {

    private static void upgradeFrom(int version) {
        for (VersionMigrations.Migration migration : new VersionMigrations().getMigrations(version, 4300)) {
            migration.migrate(SmartPosApp.getContext());
        }
    }

    private static void storePort(String port) {
        SmartPosApp.getInstance().getPreferences().edit().putString("prefHostPort", port).commit();
    }

    @Test
    public void oldProductionPortIsMovedOnlyFromOldVersions() {
        storePort("11184");
        upgradeFrom(4000);
        assertEquals(11184, AppPreferences.getInstance().getHostPort());

        upgradeFrom(2000);
        assertEquals(11186, AppPreferences.getInstance().getHostPort());

        storePort("11142");
        upgradeFrom(2000);
        assertEquals(11142, AppPreferences.getInstance().getHostPort());
    }
}
