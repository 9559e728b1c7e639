package com.telbelia.sdk.mpos.helper;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a terminal transaction runs.
 */
public class TransactionHelper {

    /** The longest a transaction may wait for the next terminal message (180 s), with a margin. */
    private static final long MAX_PROCESSING_MILLIS = 200000L;

    private static PowerManager.WakeLock wakeLock;

    public static synchronized void startProcessing(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XPaySdk:transaction");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(MAX_PROCESSING_MILLIS);
    }

    public static synchronized void stopProcessing(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
