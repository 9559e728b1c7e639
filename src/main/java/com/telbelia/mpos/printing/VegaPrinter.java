/*
 * Drives receipt printing on a VEGA3000 terminal over the event bus. print splits a receipt into
 * byte-limited chunks with buildLines and queues a PrintTask on one static single-thread executor,
 * so jobs from every instance print one after another. The task posts each chunk and blocks until
 * onTransactionResponse counts a PRINT_TEXT reply. When the loop ends, it reports the job state to
 * listeners through notifyListeners. The connected flag is updated from sticky DeviceStatusEvent
 * posts and gates print, while disconnect unregisters and cancels queued or running tasks.
 */
package com.telbelia.mpos.printing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.PrintTextRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Prints receipts through the VEGA3000 terminal by posting PrintTextRequest chunks on the event
 * bus. Each chunk waits for a PRINT_TEXT response before the next one is sent. Public, as the bus
 * can only call subscriber methods of public classes.
 */
public class VegaPrinter implements PrintAdapter {

    private final Context context;
    /**
     * Currently selected printer; setPrinter skips saving when it gets a config equal to this one,
     * and disconnect clears it to null.
     */
    private Printer config;
    /**
     * Last job id handed out; it is pre-incremented in print, so the first job gets 1, and every
     * print call uses an id, including calls rejected before printing.
     */
    private int jobCounter;

    /**
     * Single-byte Windows-1250, used only to measure chunk sizes in buildLines.
     */
    private static final Charset charset = Charset.forName("Windows-1250");

    private static final String TAG = Log2.shortTagOf(VegaPrinter.class);
    /**
     * A listener stays here until it returns true from onJobStateChanged, after which
     * notifyListeners drops it.
     */
    private final List<PrintJobListener> listeners = new ArrayList<PrintJobListener>();
    /**
     * Tasks queued or running; PrintTask.finish removes its own entry and disconnect removes the
     * rest after cancelling them.
     */
    private final List<PrintTask> activeTasks = new ArrayList<PrintTask>();

    /**
     * Whether the VEGA3000 at the saved ICMP address was last reported CONNECTED; false until the
     * first matching status arrives.
     */
    private boolean connected;

    /**
     * Static and single-threaded, so a second job's doInBackground starts only after the previous
     * one returns, across all instances.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    VegaPrinter(Context context) {
        this.context = context;
        // Register to hear about external device status
        EventBusHelper.register(this);
        // Applying the monitor's current state here sets connected without waiting for a new
        // status post.
        DeviceStatusEvent status = ExternalDeviceMonitor.getInstance().getExternalDeviceState();
        if (status != null) {
            onExternalDeviceStatus(status);
        }
    }

    /**
     * Joins the receipt lines into newline separated chunks of fewer than 1000 bytes in Windows-1250.
     *
     * @param rec - original receipt
     * @return an unmodifiable list of the chunks to print
     */
    private List<String> buildLines(TransactionReceipt rec) {
        String[] lines = rec.getLines(context, false);
        List<String> newLines = new ArrayList<String>();

        String current = "";

        for (String line : lines) {
            // The 1 counts the newline that would join them. Example: with lines of 600 and 500
            // bytes, 0+1+600 = 601 puts the first into current, then 600+1+500 = 1101 reaches
            // 1000, so the 600-byte chunk is stored and the 500-byte line starts the next one. A
            // line of 1000 bytes or more stays whole in a chunk of its own.
            if (current.getBytes(charset).length + 1 + line.getBytes(charset).length >= 1000) {
                newLines.add(current);
                current = line;
            } else {
                // No separator goes before the first line of a chunk.
                current += current.isEmpty() ? "" : "\n";
                current += line;
            }
        }

        // Keeps the chunk still being built at the end, unless it is empty.
        if (!StringUtils.isEmpty(current)) {
            newLines.add(current);
        }

        return Collections.unmodifiableList(newLines);
    }

    private void notifyListeners(PrintJobState status, PrinterTaskId job) {
        // The explicit iterator lets a listener that returns true be removed during the loop
        // without a ConcurrentModificationException.
        for (Iterator<PrintJobListener> it = listeners.iterator(); it.hasNext(); ) {
            PrintJobListener l = it.next();
            Log2.debug(TAG, String.format(Locale.US, "Sending printing event. Job: %d, status: '%s' to %s", job.getTaskId(), status, l));
            if (l.onJobStateChanged(job.getTaskId(), status)) {
                it.remove();
            }
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void init(Manufacturer manufacturer) {
        AppPreferences p = AppPreferences.getInstance();
        final String saved_name = p.getPrinterName();
        final String saved_address = p.getPrinterAddress();
        setPrinter(new BluetoothPrinter(manufacturer, saved_name, saved_address));
    }

    @Override
    public void addCallback(final PrintJobListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPrinter(Printer config) {
        // Register to hear about external device status. The constructor registered already
        // unless disconnect() ran since, so that registration is dropped first.
        EventBusHelper.unregister(this);
        EventBusHelper.register(this);

        // Objects.equal also treats two nulls as equal, so the preferences are only rewritten when
        // the printer actually changes.
        if (com.google.common.base.Objects.equal(config, this.config)) {
            // Ignore spurious request to set up the same printer
            return;
        }

        this.config = config;
        final AppPreferences p = AppPreferences.getInstance();
        // Saved so that init can rebuild the same BluetoothPrinter from the preferences later.
        p.setPrinterName(config.getName());
        p.setPrinterAddress(config.getAddress());
    }

    @Override
    public void print(BaseActivity activity, TransactionReceipt rec, PrinterTaskId job) {
        // The id is set on the job before any check, so even a rejected job reaches listeners with
        // its id.
        int taskId = ++jobCounter;
        job.setTaskId(taskId);

        boolean isTerminalBusy = ExternalDeviceMonitor.getInstance().isTerminalBusy();

        // When the terminal is both disconnected and busy, DISCONNECTED is the state reported.
        if (!connected || isTerminalBusy) {
            // Printing needs a connected terminal that is not busy.
            PrintJobState state = !connected ? PrintJobState.DISCONNECTED : PrintJobState.PRINTER_IS_BUSY;
            notifyListeners(state, job);
            return;
        }

        final List<String> lines = buildLines(rec);
        final PrintTask task = new PrintTask(this, lines, job);
        // Tracked so disconnect can cancel it; executeOnExecutor runs onPreExecute on the calling
        // thread first, which reports IN_PROGRESS before the task is queued.
        activeTasks.add(task);
        task.executeOnExecutor(executor);
    }

    @Override
    public void removeCallback(final PrintJobListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Printer getPrinter() {
        return config;
    }

    @Override
    public boolean isReady() {
        // The result is true in every case; for the Vega 3000 the effect of the call is
        // broadcasting the current connection state.
        boolean isReady = true;
        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (manufacturer == Manufacturer.VEGA_3000) {
            // The Vega 3000 printer state follows the terminal connection
            PrinterStatus status;
            if (connected) {
                EventBusHelper.post(new PrinterConnectedEvent());
                status = new PrinterStatus(PrinterStatus.State.NORMAL);
            } else {
                EventBusHelper.post(new PrinterDisconnectedEvent());
                status = new PrinterStatus(PrinterStatus.State.NOT_CONNECTED);
            }
            // Posted after the connected or disconnected event, so subscribers get both the event
            // and the matching PrinterStatus.
            EventBusHelper.post(status);
        }

        return isReady;
    }

    @Override
    public void disconnect() {
        // Unregister from the event bus
        EventBusHelper.unregister(this);

        // Also cancel all active tasks
        for (Iterator<PrintTask> it = activeTasks.iterator(); it.hasNext(); ) {
            PrintTask task = it.next();
            // cancel(false) does not interrupt a running task, which keeps waiting for replies;
            // when it returns, AsyncTask calls onCancelled instead of onPostExecute, so no final
            // state reaches listeners.
            task.cancel(false);
            it.remove();
        }

        // Cleared so the next setPrinter call is not skipped as a repeat, unless it passes null.
        config = null;
    }

    /**
     * Sticky: on registration the last DeviceStatusEvent posted is delivered at once, so each
     * register in the constructor or setPrinter refreshes connected.
     */
    @Subscribe(sticky = true)
    public void onExternalDeviceStatus(DeviceStatusEvent e) {
        Log2.debug(TAG, "Just got event " + e);
        // Only the VEGA3000 at the address saved as the ICMP device counts; statuses of other
        // devices leave connected unchanged.
        if (XPayExternalDevice.VEGA3000.equals(e.device) && e.deviceAddress.equals(AppPreferences.getInstance().getIcmpDeviceAddress())) {
            boolean wasConnected = connected;
            connected = XPayExternalDeviceStatus.CONNECTED.equals(e.status);
            if (wasConnected != connected) {
                // Broadcasting only on a change keeps repeated identical statuses from re-posting
                // the same connection events.
                isReady();
            }
        }
    }

    /**
     * One print job: doInBackground sends chunks on the executor thread, while bus replies,
     * delivered on the thread that posts them, advance printedCount under lock.
     */
    @SuppressWarnings("WeakerAccess")
    // Subscriber's method should be visible, and so its class
    public static class PrintTask extends AsyncTask<Void, Void, Void> {
        private final PrinterTaskId job;
        private final VegaPrinter manager;
        private final List<String> texts;
        /**
         * Outcome of the latest PRINT_TEXT reply, written under lock; finish reports whatever it
         * holds when the loop ends.
         */
        private PrintJobState state;

        private final Object lock = new Object();
        /**
         * Index of the last chunk that got a reply; -1 means none yet, so the wait for chunk i
         * ends once this reaches i.
         */
        private int printedCount = -1;

        PrintTask(VegaPrinter manager, List<String> texts, PrinterTaskId job) {
            this.manager = manager;
            this.texts = texts;
            this.job = job;
        }

        protected Void printLines(Void... params) {
            // Registered only once this task runs, so replies to a job still printing ahead of it
            // on the executor are not counted as its own.
            EventBusHelper.register(this);
            for (int i = 0; i < texts.size(); i++) {
                String text = texts.get(i);
                // Each request is posted before waiting, so only one chunk is outstanding at a
                // time.
                EventBusHelper.post(new PrintTextRequest(text));

                int printed;
                PrintJobState jobState;
                synchronized (lock) {
                    // A loop rather than a single wait, so a wake-up without a new reply goes back
                    // to waiting.
                    while (this.printedCount < i) {
                        try {
                            // Reply not yet received. Waiting...
                            lock.wait();
                        } catch (InterruptedException ignored) {
                            // Do nothing, ignore spurious interrupt
                        }
                    }
                    // Take a snapshot of state
                    printed = this.printedCount + 1;
                    jobState = state;
                }

                // Example with 3 chunks: replies raise printedCount to 0, 1 and 2, giving printed
                // 1, 2 and 3; at 3 the loop ends without the pause, keeping the last reply's state
                // even if that reply failed.
                if (printed == texts.size()) {
                    break;
                }

                // Print job failed with chunk
                if (jobState == PrintJobState.FAILED || jobState == PrintJobState.DISCONNECTED) {
                    // The reply mapping yields only PRINTED, FAILED or DISCONNECTED, so this stops
                    // on any unsuccessful chunk.
                    Log2.warn(TAG, "Printed " + printed + " from " + texts.size() + " but the state of this job is '" + jobState + "'. Bailing out");
                    break;
                }

                // Give the device a second before the next chunk.
                SystemClock.sleep(1000L);
            }
            return null;
        }

        protected void finish(@SuppressWarnings("UnusedParameters") Void v) {
            // Runs on the main thread after doInBackground returns; listeners get the last reply's
            // state, then the task stops receiving replies and leaves activeTasks.
            manager.notifyListeners(state, job);
            // Unregister from the event bus
            EventBusHelper.unregister(this);
            manager.activeTasks.remove(this);
        }

        protected void cancelPrint(@SuppressWarnings("UnusedParameters") Void v) {
            // Only onCancelled calls this, so a cancelled task is unregistered without notifying
            // listeners; disconnect has already removed it from activeTasks.
            try {
                // The task may have been cancelled before it registered
                EventBusHelper.unregister(this);
            } catch (IllegalArgumentException ignored) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return printLines(params);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            cancelPrint(aVoid);
        }

        @Subscribe
        public void onNotificationTransactionRequestRefused(ArpMessageEvent e) {
            // A refused request is turned into a DECLINED response of the same transaction type
            // and sent through the normal reply path, so it only counts when that type is
            // PRINT_TEXT.
            final XPayTransactionResponse r = new XPayTransactionResponse(e.getMessage().getTransactionType());
            r.transactionState = XPayTransactionState.DECLINED;
            onTransactionResponse(r);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finish(aVoid);
        }

        @Override
        protected void onPreExecute() {
            manager.notifyListeners(PrintJobState.IN_PROGRESS, job);
        }

        @Subscribe
        public void onTransactionResponse(XPayTransactionResponse r) {
            Log2.debug(TAG, "For printed text nmbr. " + (printedCount + 1) + " just got event " + r);
            // Replies of other transaction types are ignored and do not wake the printing thread.
            if (r.transactionType == XPayTransactionType.PRINT_TEXT) {
                synchronized (lock) {
                    printedCount ++;
                    // The checks run in this order: an UNKNOWN state or a null code gives FAILED,
                    // then CONNECTION_ERROR gives DISCONNECTED, then a code equal to 0 gives
                    // PRINTED and anything else gives FAILED. A DECLINED reply with code 0
                    // therefore counts as PRINTED.
                    state = r.transactionState == XPayTransactionState.UNKNOWN || r.responseCode == null ? PrintJobState.FAILED :
                            r.transactionState == XPayTransactionState.CONNECTION_ERROR ? PrintJobState.DISCONNECTED :
                                    com.google.common.base.Objects.equal(r.responseCode, 0) ? PrintJobState.PRINTED : PrintJobState.FAILED;
                    // notify is enough because only the printing thread waits on this lock.
                    lock.notify();
                }
            }
        }
    }
}
