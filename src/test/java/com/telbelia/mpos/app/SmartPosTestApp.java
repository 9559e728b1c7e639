package com.telbelia.mpos.app;

import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.database.TestDatabase;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.security.PasswordStore;
import com.telbelia.mpos.util.CloseBatchTracker;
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
 * (registered on the old bus) and host config, the terminal controller, which would keep the
 * previous test's started service and keep-awake flag, the cheats and the passcode store, which
 * would keep the previous test's preferences (and with them its PIN), the database helper, which would keep the previous
 * test's database open (and the close-batch tracker and the sales statistics repository that read it),
 * the click debouncer of the view binder, which stays shut when a test ends
 * between a click and the main-thread turn that opens it again,
 * the loaded profiles, which a test may have changed, the service scheduler, whose
 * connectivity receiver belongs to the previous test's application, and the file provider's
 * paths, which point into the previous test's data folder.
 */
public class SmartPosTestApp extends SmartPosApp {

    static {
        // Retrofit delivers callbacks on the main thread, as on a device, only when the VM reports
        // the name Android reports; it reads the name once, when its Platform class starts.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }

    @Override
    public void onCreate() {
        setStatic(EventBus.class, "defaultInstance", null);
        EventBus.builder().addIndex(new AccessibleSubscriberIndex()).installDefaultEventBus();
        setField(BusProvider.getBus(), "delegate", EventBus.getDefault());
        setStatic(ExternalDeviceMonitor.class, "instance", null);
        setStatic(MerchantPortal.class, "ourInstance", null);
        setStatic(XPaySdk.class, "instance", null);
        // BaseActivity holds the terminal controller in a static final field: clear its flags
        // rather than dropping the instance, or the screens and the payment would hold different ones.
        Object terminal = get(ExternalTerminalController.class, "instance");
        if (terminal != null) {
            setField(terminal, "serviceStarted", false);
            setField(terminal, "keepAwake", false);
        }
        setStatic(CommandLineCheats.class, "instance", null);
        setStatic(com.telbelia.mpos.helpers.ServiceScheduler.class, "instance", null);
        setStatic(PasswordStore.class, "instance", null);
        setStatic(com.telbelia.mpos.printing.PrinterManager.class, "instance", null);
        TestDatabase.reset();
        setStatic(CloseBatchTracker.class, "instance", null);
        setStatic(type("com.telbelia.mpos.transactions.sales.StatisticsRepository"), "instance", null);
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        ((java.util.Map<?, ?>) get(com.telbelia.mpos.profile.ProfileSettings.class, "cache")).clear();
        ((java.util.Map<?, ?>) get(androidx.core.content.FileProvider.class, "sCache")).clear();
        // A device has an Android ID; the cloud client takes it as its app id at start.
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        super.onCreate();
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        set(type, null, name, value);
    }

    private static void setField(Object target, String name, Object value) {
        set(target.getClass(), target, name, value);
    }

    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
