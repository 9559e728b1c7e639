/*
 * Wraps one Android partial wake lock under a fixed tag so callers can acquire and release it
 * without tracking its state. acquire creates a new lock that is not reference counted, and only
 * when none is held; release frees it and drops it, so one release undoes any number of acquire
 * calls. Only the application context is kept, so the holder does not keep an activity alive.
 */
package com.telbelia.mpos.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.telbelia.sdk.mpos.util.Log2;

public class WakeLockHolder {

    private static final String TAG = Log2.shortTagOf(WakeLockHolder.class);

    private final Context appContext;

    private final String tag;

    /**
     * Null until acquire and again after release; isHeld also asks the lock itself.
     */
    private PowerManager.WakeLock wakeLock;

    public WakeLockHolder(Context context, String tag) {
        this.appContext = context.getApplicationContext();
        this.tag = tag;
    }

    /**
     * Acquire a new wakelock unless one is already held.
     */
    @SuppressLint("WakelockTimeout")
    public void acquire() {
        if (isHeld()) {
            Log2.verbose(TAG, "wake lock " + wakeLock + " with tag '" + tag + "' already held");
            return;
        }

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Without reference counting, a single release frees the lock.
        wakeLock.setReferenceCounted(false);
        // Acquired without a timeout, so it stays held until release; the lint warning for that is
        // suppressed above.
        wakeLock.acquire();
        Log2.verbose(TAG, "Acquiring new wake lock " + wakeLock + " with tag '" + tag + '\'');
    }

    public boolean isHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    public void release() {
        try {
            if (wakeLock != null) {
                Log2.verbose(TAG, "Releasing wake lock " + wakeLock + " with tag '" + tag + "'");
                wakeLock.release();
                // Dropping the reference makes the next acquire build a fresh lock rather than
                // reuse a released one.
                wakeLock = null;
            }
        } catch (final NullPointerException nullPointerException) {
            Log2.error(TAG, "When releasing wake lock NullPointerException appeared - wake lock " + wakeLock + " - error message: " + nullPointerException.getMessage() + "'");
        }
    }

}
