/*
 * Adapts the vendor's manager and device singletons to the app's PrintAdapter contract. print()
 * numbers each job and then either spools the receipt at once or, when not connected, parks it as
 * the one pending job and asks for a connection. The registered listener's onStateChanged
 * completes that handoff: it prints the parked receipt when the link comes up, or reports
 * DISCONNECTED and reconnects when it drops. Connection changes go through onConnectionChanged
 * into isReady, which posts connected or disconnected events plus a PrinterStatus to the bus. Job
 * results reach registered PrintJobListeners through notifyJobState, while the constructor,
 * onConnectionChanged and isReady act only when the stored manufacturer is MIURA.
 */
package com.telbelia.mpos.printing.miura;

import android.content.Context;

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
import com.dallemex.miuralibrary.api.callback.ResultCallback;
import com.dallemex.miuralibrary.api.executor.MiuraManager;
import com.dallemex.miuralibrary.enums.BatteryData;
import com.dallemex.miuralibrary.enums.DeviceStatus;
import com.dallemex.miuralibrary.enums.M012Printer;
import com.dallemex.miuralibrary.MiuraListener;
import com.dallemex.miuralibrary.tlv.CardData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MiuraPrinter implements PrintAdapter {

    private final static String logTag = Log2.shortTagOf(MiuraPrinter.class);

    private Printer printerDevice;
    /**
     * Listeners are notified in insertion order, and one that returns true from onJobStateChanged
     * is removed during that same notification.
     */
    private final List<PrintJobListener> listeners = new ArrayList<>();

    /**
     * Last known link state. onConnectionChanged writes it, isReady can only lower it, and print
     * and onStateChanged read it to decide between printing now and parking the job.
     */
    private boolean connected;
    /**
     * Holds at most one parked job, always set and cleared together with pendingTransaction. A
     * second print while disconnected overwrites both, and the replaced job never gets another
     * state report.
     */
    private PrinterTaskId pendingJob;
    private TransactionReceipt pendingTransaction;
    /**
     * Pre-incremented in print, so the first job of this adapter instance gets id 1.
     */
    private int jobCounter;
    private final Context context;

    /**
     * Only onReady, onStateChanged and onDisconnected react. The other callbacks drop their data.
     */
    private MiuraListener printerListener = new MiuraListener() {

        @Override
        public void onReady() {
            Log2.debug(logTag, "Printer connected ");
        }

        @Override
        public void onProgress(int i) {

        }

        @Override
        public void onBatteryChanged(BatteryData batteryData) {

        }

        @Override
        public void onDeviceStatus(DeviceStatus deviceStatus, String s) {

        }

        @Override
        public void onPrinterStatus(M012Printer m012Printer) {

        }

        @Override
        public void onCardData(CardData tlvData) {

        }

        @Override
        public void onMessage(String s) {

        }

        @Override
        public void onStateChanged(boolean enabled) {
            Log2.debug(logTag, "Printer connectionState " + enabled);
            // Captures the flag before onConnectionChanged overwrites it, so the code below can
            // tell a rise from a drop. A repeat of the same state matches neither branch and
            // leaves a parked job in place.
            final boolean wasConnected = connected;
            onConnectionChanged(enabled);
            if (pendingTransaction != null && pendingJob != null) {
                if (!wasConnected && enabled) {
                    // The parked receipt prints under the id print() already assigned, so
                    // listeners see the same job id they were given.
                    printTransaction(pendingTransaction, pendingJob);
                    pendingJob = null;
                    pendingTransaction = null;
                } else if (wasConnected && !enabled) {
                    // On a drop the parked job is reported and discarded, not kept for the next
                    // connection, and then a new connection is requested.
                    notifyJobState(PrintJobState.DISCONNECTED, pendingJob);
                    pendingJob = null;
                    pendingTransaction = null;
                    connectPrinter();
                }
            }
        }

        @Override
        public void onDisconnected() {
            Log2.debug(logTag, "Printer disconnected ");
            // Unlike onStateChanged, this path only updates the connection state and never touches
            // a parked job.
            onConnectionChanged(false);
        }
    };

    /**
     * init runs only when the stored manufacturer is Miura; otherwise no printer is set up until
     * setPrinter is called.
     */
    public MiuraPrinter(Context context) {
        this.context = context;
        // The adapter posts itself on the bus before any printer is restored; setPrinter posts it
        // again when init runs.
        EventBusHelper.post(this);
        final Manufacturer printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerManufacturer == Manufacturer.MIURA) {
            init(printerManufacturer);
        }
    }

    /**
     * Copies the receipt lines returned by getLines(context, false) and appends five single-space
     * lines that are spooled like any other line. The list is read-only, so its size stays fixed
     * for printLines. A 20-line receipt gives 25 entries.
     */
    private List<String> buildReceiptLines(TransactionReceipt receipt) {
        final String[] lines = receipt.getLines(context, false);
        final List<String> model = new ArrayList<>();
        for (String line : lines) {
            model.add(line);
        }
        model.add(" ");
        model.add(" ");
        model.add(" ");
        model.add(" ");
        model.add(" ");
        return Collections.unmodifiableList(model);
    }

    /**
     * An explicit iterator lets a listener that returns true be removed mid-loop without a
     * ConcurrentModificationException. The job's task id must already be set, as print() does
     * before any call reaches here.
     */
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

    @Override
    public void release() {

    }

    /**
     * The counters are one-element arrays because the anonymous callbacks can only capture
     * effectively final locals. The job is reported once every line and the final flush have
     * completed: PRINTED with no failures, otherwise FAILED. The job carries the id print() gave
     * the caller.
     */
    private void printLines(List<String> lines, final PrinterTaskId job) {
        // Each line callback and the final spoolPrint callback add to completed, so the job ends
        // at size + 1 callbacks; for 25 lines that is the 26th. An empty list spools nothing and
        // reports nothing, but buildReceiptLines always supplies at least five lines.
        final int size = lines.size();
        // One-based position of the current line, used for the final and every-50th flush checks.
        int index = 0;
        final int[] failureCount = {0};
        final int[] completed = {0};
        for (String line : lines) {
            index++;
            MiuraManager.getInstance().spoolPrintText(line, new ResultCallback() {
                @Override
                public void onSuccess() {
                    completed[0]++;
                    if (completed[0] == size + 1) {
                        // Whichever callback arrives last decides the report. With 25 lines, one
                        // failed line and a successful flush, completed reaches 26 with
                        // failureCount at 1, giving FAILED.
                        final PrintJobState jobState = failureCount[0] == 0 ? PrintJobState.PRINTED : PrintJobState.FAILED;
                        notifyJobState(jobState, job);
                    }
                }

                @Override
                public void onFailure() {
                    completed[0]++;
                    failureCount[0]++;
                    if (completed[0] == size + 1) {
                        // A failure that happens to be the last callback reports FAILED without
                        // checking earlier results.
                        final PrintJobState jobState = PrintJobState.FAILED;
                        notifyJobState(jobState, job);
                    }
                }
            });

            // Print the spooled lines after the last line and after every 50 lines
            if (size == index) {
                MiuraManager.getInstance().spoolPrint(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        completed[0]++;
                        if (completed[0] == size + 1) {
                            final PrintJobState jobState = failureCount[0] == 0 ? PrintJobState.PRINTED : PrintJobState.FAILED;
                            notifyJobState(jobState, job);
                        }
                    }

                    // A failed final flush counts as a failure and completes like a line.
                    @Override
                    public void onFailure() {
                        completed[0]++;
                        failureCount[0]++;
                        if (completed[0] == size + 1) {
                            final PrintJobState jobState = PrintJobState.FAILED;
                            notifyJobState(jobState, job);
                        }
                        Log2.debug(logTag, "Print receipt error");
                    }
                });
            } else if (index % 50 == 0) {
                MiuraManager.getInstance().spoolPrint(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    // An intermediate flush failure only raises failureCount, so it changes the
                    // result only if it arrives before the last callback.
                    @Override
                    public void onFailure() {
                        failureCount[0]++;
                        Log2.debug(logTag, "Print receipt error");
                    }
                });
            }
        }
    }

    /**
     * Updates connected only under MIURA, and calls isReady only when the value actually changes,
     * so repeated identical notifications post no duplicate bus events. The result of isReady is
     * ignored.
     */
    private void onConnectionChanged(boolean enabled) {
        final Manufacturer printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerManufacturer == Manufacturer.MIURA) {
            final boolean oldStatus = connected;
            connected = enabled;
            if (oldStatus != connected) {
                isReady();
            }
        }
    }

    private void printTransaction(TransactionReceipt transactionReceipt, PrinterTaskId job) {
        List<String> lineList = buildReceiptLines(transactionReceipt);
        // The receipt is turned into lines on the calling thread, and the results arrive later
        // through the spool callbacks.
        printLines(lineList, job);
    }

    /**
     * With a known device and a status of 0, it is connected by address and the printer is disabled
     * before the manager is set to POS and the listener registered.
     */
    private void connectPrinter() {
        // printerDevice is null before setPrinter and after disconnect(). In that case, or when
        // the status is not 0, only the manager setup below runs.
        if (printerDevice != null && MiuraPrinterSdk.getInstance().getStatus() == 0) {
            MiuraPrinterSdk.getInstance().connect(printerDevice.getAddress());
            MiuraPrinterSdk.getInstance().setEnabled(false);
        }

        // The device type and listener are set on every call, whether or not the connect branch
        // ran.
        MiuraManager.getInstance().setDeviceType(MiuraManager.DeviceType.POS);
        MiuraManager.getInstance().setListener(printerListener);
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
        // Guava's null-safe equality skips the save and reconnect when an equal printer is set
        // again. The printer must not be null while a device is set, because its name is read
        // next.
        if (!com.google.common.base.Objects.equal(printer, printerDevice)) {
            this.printerDevice = printer;
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setPrinterName(printer.getName());
            preferences.setPrinterAddress(printer.getAddress());
            connectPrinter();
        }
    }

    @Override
    public void print(BaseActivity baseActivity, TransactionReceipt transactionReceipt, final PrinterTaskId job) {
        // The id is assigned before the branch, so a parked job already carries it when
        // onStateChanged prints or reports it later.
        job.setTaskId(++jobCounter);
        if (connected) {
            this.pendingJob = null;
            this.pendingTransaction = null;
            // Printing while connected clears the parked fields without reporting the job they
            // held.
            printTransaction(transactionReceipt, job);
        } else if (!connected) {
            pendingJob = job;
            pendingTransaction = transactionReceipt;
            connectPrinter();
        }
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
        final Manufacturer printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerManufacturer == Manufacturer.MIURA) {
            // This can only lower the flag: it stays true only if it was already true and the SDK
            // status is not 0.
            connected = MiuraPrinterSdk.getInstance().getStatus() != 0 && connected;
            PrinterStatus printerStatus;
            // Under MIURA every call posts one connected or disconnected event followed by a
            // matching PrinterStatus.
            if (connected) {
                EventBusHelper.post(new PrinterConnectedEvent());
                printerStatus = new PrinterStatus(PrinterStatus.State.NORMAL);
            } else {
                EventBusHelper.post(new PrinterDisconnectedEvent());
                printerStatus = new PrinterStatus(PrinterStatus.State.NOT_CONNECTED);
            }
            EventBusHelper.post(printerStatus);
        }
        // Returns true for every manufacturer and link state, so the bus events, not this result,
        // carry the readiness.
        return true;
    }

    @Override
    public void disconnect() {
        // Posts itself as a sticky event, closes the device and forgets it. connected and any
        // parked job keep their values until a listener callback changes them.
        EventBusHelper.postSticky(this);
        MiuraPrinterSdk.getInstance().disconnect();
        printerDevice = null;
    }
}
