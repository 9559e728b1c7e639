package com.telbelia.mpos;

import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.mpos.database.TestDatabase;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for each test but keeps the classes loaded, so the
 * process-wide singletons would outlive the process they belong to. Before each test's application
 * is created, this clears the ones that the application's start sets up, as a new process has them.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field portal = MerchantPortal.class.getDeclaredField("ourInstance");
            portal.setAccessible(true);
            portal.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TestDatabase.reset();
    }
}
