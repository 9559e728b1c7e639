package com.telbelia.mpos.app;

import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.mpos.database.TestDatabase;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.bus.BusProvider;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The application of every test (robolectric.properties): SmartPosApp itself, started as in a new
 * process. Robolectric creates a new application for each test but keeps static state, so the
 * static state that a new process would not have is reset first: the event bus, which would keep
 * the previous tests' subscribers and sticky events (and with it the device monitor registered on
 * it), the merchant cloud, which may be initialised
 * only once per process, the SDK facade, which would keep the previous test's terminal service
 * (registered on the old bus) and host config, the cheats, which would keep the previous test's
 * preferences, the database helper, which would keep the previous
 * test's database open,
 * and the click debouncer of the view binder, which stays shut when a test ends
 * between a click and the main-thread turn that opens it again.
 */
public class SmartPosTestApp extends SmartPosApp {

    @Override
    public void onCreate() {
        setStatic(EventBus.class, "defaultInstance", null);
        setField(BusProvider.getBus(), "delegate", EventBus.getDefault());
        setStatic(ExternalDeviceMonitor.class, "instance", null);
        setStatic(MerchantPortal.class, "ourInstance", null);
        setStatic(XPaySdk.class, "instance", null);
        setStatic(CommandLineCheats.class, "instance", null);
        TestDatabase.reset();
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        super.onCreate();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        set(type, null, name, value);
    }

    private static void setField(Object target, String name, Object value) {
        set(target.getClass(), target, name, value);
    }

    private static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
