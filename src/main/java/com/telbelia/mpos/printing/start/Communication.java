/*
 * Declares the result codes and callback types for a Star printer job and starts each job on its
 * own PrintThread, which reports a Result back through the ResultListener.
 */
package com.telbelia.mpos.printing.start;

import android.content.Context;

public class Communication {

    public enum Result {
        Success,
        ErrorUnknown,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock,
        ErrorWritePort,
        ErrorReadPort
    }

    interface ResultListener {
        void onResult(boolean result, Result code);
    }

    interface StatusListener {

    }

    /**
     * Returns at once; the port work runs on the new thread.
     */
    public static void startPrint(Object lock, byte[] commandData, String portName, String portSettings, int timeout, Context context, ResultListener callback) {
        PrintThread thread = new PrintThread(lock, commandData, portName, portSettings, timeout, context, callback);
        thread.start();
    }
}
