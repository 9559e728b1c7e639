package com.telbelia.mpos.security;

import android.app.Application;
import android.os.Build;

import com.telbelia.sdk.mpos.util.Log2;

/**
 * Manages the acquisition and state of User passcodes
 * <p>
 * If API 14 and above, lifecycle callbacks are used to lock the app.
 * If API 11 to 13, EventBus based lock is triggered
 * If API below 11, no lock functionality is provided
 */
public class PasscodeLockManager {

    private static final String LOG_TAG = Log2.shortTagOf(PasscodeLockManager.class);

    /**
     * Created on the first getInstance call.
     */
    private static PasscodeLockManager instance;

    /**
     * Stays null until init runs, and always below API 11, so getPasscodeLockPolicy can return
     * null.
     */
    private PasscodeLockPolicy passcodeLockPolicy;

    public static PasscodeLockManager getInstance() {
        if (instance == null) {
            instance = new PasscodeLockManager();
        }

        return instance;
    }

    public void init(final Application application) {
        // No lock policy is created below API 11 (HONEYCOMB).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        DefaultPasscodeLockPolicy defaultPolicy = new DefaultPasscodeLockPolicy(application);

        // API 14 and above uses lifecycle callbacks; API 11 to 13 uses EventBus events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            passcodeLockPolicy = new LifecyclePasscodeLockPolicy(defaultPolicy);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            passcodeLockPolicy = new EventBusPasscodeLockPolicy(defaultPolicy);
        } else {
            return;
        }

        // Each init starts the new policy from a reset delegate.
        passcodeLockPolicy.reset();
    }

    public boolean isPasscodeEnabled() {
        if (passcodeLockPolicy == null) {
            return false;
        }
        // init only creates these policies on API 11 and above, so this returns true whenever a
        // policy exists.
        if (passcodeLockPolicy instanceof EventBusPasscodeLockPolicy || passcodeLockPolicy instanceof LifecyclePasscodeLockPolicy) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        }
        return true;
    }


    public PasscodeLockPolicy getPasscodeLockPolicy() {
        return passcodeLockPolicy;
    }
}
