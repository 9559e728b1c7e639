/*
 * Drives a Bluetooth receipt printer through a vendor SDK singleton behind the PrintAdapter
 * contract. print() numbers the job, reports IN_PROGRESS and reconnects if the link looks down,
 * then does the blocking print work on a one-off background thread and posts FAILED or PRINTED to
 * the main thread. connect() lazily installs the SDK with a Handler whose StatusCallback turns SDK
 * messages into bus events, registers a receiver for ACL disconnects of the chosen device, and
 * requests the link. The connected flag is shared by connect, that receiver, StatusCallback,
 * checkConnection and disconnect, and connect sets it as soon as a request is issued.
 */
package com.telbelia.mpos.printing.rongta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import b.BluetoothPrinterSdk;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.BluetoothPrinter;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.PrintAdapter;
import com.telbelia.mpos.printing.PrintJobListener;
import com.telbelia.mpos.printing.Printer;
import com.telbelia.mpos.printing.PrinterTaskId;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RongtaPrinter implements PrintAdapter {

    private final static String logTag = RongtaPrinter.class.getSimpleName();

    private Printer printerDevice;
    /**
     * Notified in insertion order, and a listener that returns true from onJobStateChanged is
     * dropped during that notification.
     */
    private final List<PrintJobListener> listeners = new ArrayList<>();
    private boolean connected;
    private int jobCounter;
    /**
     * Null until the first connect and again after disconnect(). print and checkConnection treat
     * null as disconnected.
     */
    private BluetoothPrinterSdk sdk;
    /**
     * Registered on the first connect and left registered by disconnect(), so later connect calls
     * reuse it without registering again.
     */
    private BroadcastReceiver aclReceiver;
    private Context context;

    public RongtaPrinter(Context context) {
        this.context = context;
        EventBusHelper.post(this);
        // Restores the saved printer only when it is a Rongta one; a switch from another make gets
        // its printer through setPrinter.
        final Manufacturer printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerManufacturer == Manufacturer.RONGTA) {
            init(printerManufacturer);
        }
    }

    private void notifyJobState(PrintJobState state, PrinterTaskId job) {
        final Iterator<PrintJobListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            PrintJobListener listener = iterator.next();
            Log2.debug(logTag, String.format(Locale.US, "Sending printing event. Job: %d, status: '%s' to %s",
                    job.getTaskId(), state, listener));
            if (listener.onJobStateChanged(job.getTaskId(), state)) {
                iterator.remove();
            }
        }
    }

    private byte[] encodeText(String text) {
        try {
            // Returns null only if the runtime lacks this charset, after logging the exception.
            return text.getBytes("windows-1250");
        } catch (UnsupportedEncodingException e) {
            Log2.error(logTag, "Unsupported encoding exception: ", e);
        }
        return null;
    }

    @Override
    public void release() {
    }

    public void delay(long millis) {
        try {
            // Blocks the calling thread. An interrupt ends the wait early and is only printed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(Manufacturer manufacturer) {
        AppPreferences preferences = AppPreferences.getInstance();
        String deviceName = preferences.getPrinterName();
        String address = preferences.getPrinterAddress();

        Printer printer = new BluetoothPrinter(manufacturer, deviceName, address);
        setPrinter(printer);
    }

    @Override
    public void addCallback(PrintJobListener callback) {
        listeners.add(callback);
    }

    @Override
    public void setPrinter(Printer printer) {
        EventBusHelper.post(this);
        // Guava's null-safe equality skips the save and reconnect for an equal printer, and a
        // changed one is saved before connect() runs.
        if (!com.google.common.base.Objects.equal(printer, printerDevice)) {
            this.printerDevice = printer;
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setPrinterName(printer.getName());
            preferences.setPrinterAddress(printer.getAddress());
            connect();
        }
    }

    @Override
    public void print(BaseActivity baseActivity, final TransactionReceipt receipt, final PrinterTaskId job) {
        // Pre-incremented, so the first job of this instance gets id 1.
        job.setTaskId(++jobCounter);
        // A reconnect is tried when there is no SDK object, sdk.isDisconnected() returns true, or connected is
        // false. IN_PROGRESS is reported before any work starts.
        boolean delayConnection = sdk == null || sdk.isDisconnected() || !connected;
        notifyJobState(PrintJobState.IN_PROGRESS, job);
        if (delayConnection) {
            // connect() runs synchronously on the caller's thread before the background task is
            // queued.
            connect();
        }
        final boolean needsDelay = delayConnection;
        // Each job gets its own executor. Shutdown right after execute lets the task finish and
        // then frees the thread, so overlapping print calls run on separate threads in no set
        // order.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Wait after a (re)connect attempt before printing
                if (needsDelay) {
                    // The 4000 ms pause happens only when print saw the link as down. An already
                    // connected job starts at once.
                    delay(4000);
                }
                // Reading the field into a local once keeps a disconnect() that nulls the field
                // mid-run from changing the null checks below.
                final BluetoothPrinterSdk sdk = RongtaPrinter.this.sdk;
                if (sdk != null) {
                    sdk.wakeUp();
                }
                // If there is no SDK object or sdk.isDisconnected() still returns true after the wait, the job
                // is reported FAILED and nothing is printed.
                if (sdk == null || sdk.isDisconnected()) {
                    // FAILED and PRINTED are delivered on the main looper, while IN_PROGRESS was
                    // sent on the caller's thread.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyJobState(PrintJobState.FAILED, job);
                        }
                    });
                    return;
                }

                // An optional logo goes first with alignment byte 1, followed by a 300 ms pause
                // before the text setup.
                if (receipt.getLogo() != null) {
                    sdk.setAlignment((byte) 1);
                    sdk.printBitmap(receipt.getLogo().getBitmap(), 0);
                    delay(300);
                }

                // The printer is reset after the logo, then line spacing is set, a fixed
                // three-byte sequence is written, and alignment, emphasis and underline are all
                // set to 0.
                sdk.initPrinter();
                sdk.setDefaultLineSpacing();
                sdk.write(new byte[]{27, 116, 30});
                sdk.setAlignment((byte) 0);
                sdk.setEmphasized((byte) 0);
                sdk.setUnderline((byte) 0);

                // The whole receipt is sent as one windows-1250 byte array, followed by two
                // newline writes.
                byte[] fullString = encodeText(receipt.getFullText());
                sdk.printBytes(fullString);
                sdk.printText("\n");
                sdk.printText("\n");

                // PRINTED is reported once the SDK calls above return, without checking their
                // outcome.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyJobState(PrintJobState.PRINTED, job);
                    }
                });
            }
        });
        executor.shutdown();
    }

    public void connect() {
        // Set up once per SDK object. After disconnect() nulls it, the next call fetches the
        // singleton and installs a fresh Handler. The Handler binds to the calling thread's
        // looper, so this thread must have one.
        if (sdk == null) {
            sdk = BluetoothPrinterSdk.getInstance();
            sdk.setHandler(new Handler(new StatusCallback()));
        }

        if (aclReceiver == null) {
            aclReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Acts only on an ACL disconnect of the chosen printer while it is marked
                    // connected, so a repeated broadcast posts the events once.
                    if (printerDevice != null && device.getAddress().equals(printerDevice.getAddress()) && BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && connected) {
                        connected = false;
                        EventBusHelper.post(new PrinterDisconnectedEvent());
                        EventBusHelper.post(new PrinterStatus(PrinterStatus.State.NOT_CONNECTED));
                    }
                }
            };
            context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or Bluetooth off nothing happens, and connected keeps its previous
            // value.
            if (adapter != null && adapter.isEnabled()) {
                // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
                // is caught below. A null printerDevice fails here as well and lands in the
                // Throwable branch.
                BluetoothDevice device = adapter.getRemoteDevice(printerDevice.getAddress());
                sdk.stopDiscovery();
                if (sdk.isDisconnected()) {
                    sdk.connect(device);
                }
                // Set once the request is made, whether or not the SDK has finished connecting.
                // StatusCallback or the ACL receiver clear it later.
                connected = true;
            }
        } catch (IllegalArgumentException e) {
            Log2.error(logTag, "Invalid address", e);
        } catch (Throwable t) {
            Log2.error(logTag, "Internal Rongta SDK error", t);
        }
    }

    private boolean checkConnection() {
        // Can only lower the flag. It returns false when the SDK is absent or reports
        // disconnected, and the stored value otherwise.
        if (sdk == null || sdk.isDisconnected()) {
            connected = false;
        }
        return connected;
    }

    @Override
    public void removeCallback(PrintJobListener callback) {
        listeners.remove(callback);
    }

    @Override
    public Printer getPrinter() {
        return printerDevice;
    }

    @Override
    public boolean isReady() {
        // Under RONGTA a live link posts connected and NORMAL and returns true, while a dead one
        // starts connect() and returns false. Other manufacturers get false and no events.
        final Manufacturer printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerManufacturer == Manufacturer.RONGTA) {
            if (checkConnection()) {
                EventBusHelper.post(new PrinterConnectedEvent());
                EventBusHelper.post(new PrinterStatus(PrinterStatus.State.NORMAL));
                return true;
            } else {
                connect();
            }
        }
        return false;
    }

    @Override
    public void disconnect() {
        // The sticky post comes first, then the device and flag are cleared. close() runs only if
        // an SDK object exists, and the field is nulled so the next connect starts over.
        EventBusHelper.postSticky(this);
        printerDevice = null;
        connected = false;

        if (sdk == null) {
            return;
        }

        sdk.close();
        sdk = null;
    }

    /**
     * Runs on the looper of the thread that created the Handler in connect. Each handled flag
     * posts one event and then one PrinterStatus.
     */
    private class StatusCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            PrinterStatus printerStatus;
            switch (data.getInt("flag")) {

                // This flag posts connected and NORMAL but leaves connected untouched; connect
                // already set it.
                case 34:
                    Log2.debug(logTag, "Connected to a Rongta printer");
                    EventBusHelper.post(new PrinterConnectedEvent());
                    printerStatus = new PrinterStatus(PrinterStatus.State.NORMAL);
                    break;

                case 33:
                    Log2.debug(logTag, "Not connected to a Rongta printer");
                    // This flag clears connected before posting disconnected and NOT_CONNECTED.
                    connected = false;
                    Log2.debug(logTag, "handleMessage connected " + connected);
                    EventBusHelper.post(new PrinterDisconnectedEvent());
                    printerStatus = new PrinterStatus(PrinterStatus.State.NOT_CONNECTED);
                    break;

                // connection state changed
                case 32:
                    // Under this flag only state 16 counts as a loss, and every other state value
                    // is reported as connected.
                    switch (data.getInt("state")) {
                        case 16:
                            Log2.debug(logTag, "Rongta printer was disconnected");
                            connected = false;
                            EventBusHelper.post(new PrinterDisconnectedEvent());
                            printerStatus = new PrinterStatus(PrinterStatus.State.NOT_CONNECTED);
                            break;
                        default:
                            Log2.debug(logTag, "Rongta printer was connected");
                            EventBusHelper.post(new PrinterConnectedEvent());
                            printerStatus = new PrinterStatus(PrinterStatus.State.NORMAL);
                            break;
                    }
                    break;
                default:
                    // Unknown flags are consumed without posting any status.
                    return true;
            }
            EventBusHelper.post(printerStatus);
            return true;
        }
    }

}
