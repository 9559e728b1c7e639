package com.telbelia.mpos.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telbelia.sdk.mpos.util.Log2;

public final class ServiceHelper {

    private static final String logTag = Log2.shortTagOf(ServiceHelper.class);

    private ServiceHelper() {
    }

    /**
     * Starts the service; starting a running one only delivers the intent again. From Android O on
     * this works only while the app is in the foreground (the callers run from an activity), else
     * the start is refused and false returned. Returns whether the system found the service.
     */
    public static boolean ensureServiceRunning(Context context, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        ComponentName started;
        try {
            started = context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Log2.error(logTag, "Cannot start " + serviceClass.getSimpleName() + ". " + e.getMessage());
            return false;
        }
        return started != null;
    }
}
