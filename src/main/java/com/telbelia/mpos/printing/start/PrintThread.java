/*
 * Runs one print job on a background thread. While it holds the caller's lock, it opens a Star
 * port, checks printer status, writes the command bytes, checks status again, releases the port
 * and posts the outcome to the main thread. Jobs that share one lock object run one after another.
 * The result code moves forward before each stage, so a failure is reported under the stage where
 * it happened.
 */
package com.telbelia.mpos.printing.start;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

class PrintThread extends Thread {

    private Communication.ResultListener callback = null;

    private String portName = null;
    private String portSettings = null;
    private byte[] data = null;
    private final Object lock;
    private int timeoutMillis;
    private com.starmicronics.stario.StarIOPort port = null;
    private Context context;

    PrintThread(Object lock, byte[] commandData, String portName, String portSettings, int timeout, Context context, Communication.ResultListener callback) {
        this.data = commandData;
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeout;
        this.context = context;
        this.callback = callback;
        this.lock = lock;
    }

    /**
     * Posts to the main looper so onResult runs on the UI thread; with a null callback the outcome
     * is dropped.
     */
    private static void notifyResult(final boolean result, final Communication.Result code, final Communication.ResultListener callback) {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, code);
                }
            });
        }
    }

    @Override
    public void run() {
        boolean result = false;
        // Starts at ErrorOpenPort, so a failure while getting the port is reported under that
        // code.
        Communication.Result resultCode = Communication.Result.ErrorOpenPort;

        synchronized (lock) {
            try {
                if (port == null) {
                    // With no port name nothing can be opened, so the job fails at once; the
                    // return also leaves the synchronized block.
                    if (portName == null) {
                        notifyResult(false, Communication.Result.ErrorOpenPort, callback);
                        return;
                    }

                    port = com.starmicronics.stario.StarIOPort.getPort(portName, portSettings, timeoutMillis, context);
                }

                if (port == null) {
                    notifyResult(false, Communication.Result.ErrorOpenPort, callback);
                    return;
                }

                // From here on, an offline status or a StarIOPortException from beginCheckedBlock
                // leaves this code in place.
                resultCode = Communication.Result.ErrorBeginCheckedBlock;

                StarPrinterStatus status = port.beginCheckedBlock();

                // A set offline flag at this point fails the job with ErrorBeginCheckedBlock.
                if (status.offline == true) {
                    throw new StarIOPortException("A printer is offline.");
                }

                resultCode = Communication.Result.ErrorWritePort;

                port.writePort(data, 0, data.length);

                resultCode = Communication.Result.ErrorEndCheckedBlock;

                // Sets the 30000 ms limit that endCheckedBlock may wait.
                port.setEndCheckedBlockTimeoutMillis(30000);

                status = port.endCheckedBlock();

                // Checked in this order, so a printer with an open cover and no paper reports the
                // cover; each case still ends with ErrorEndCheckedBlock.
                if (status.coverOpen) {
                    throw new StarIOPortException("Printer cover is open");
                }
                else if (status.receiptPaperEmpty) {
                    throw new StarIOPortException("Receipt paper is empty");
                }
                else if (status.offline) {
                    throw new StarIOPortException("Printer is offline");
                }

                result = true;
                resultCode = Communication.Result.Success;
            }
            catch (StarIOPortException e) {
            }

            // Reached both on success and after a caught StarIOPortException; the port is released
            // and cleared however the job ended.
            if (port != null && portName != null) {
                try {
                    com.starmicronics.stario.StarIOPort.releasePort(port);
                }
                catch (StarIOPortException e) {
                }

                port = null;
            }

            // Notified while still holding the lock, with the code of the last stage reached.
            notifyResult(result, resultCode, callback);
        }
    }
}
