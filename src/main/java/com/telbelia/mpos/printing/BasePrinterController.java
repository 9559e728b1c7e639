/*
 * Base for printer controllers that turn a transaction receipt into a PrintDocument, queue it on a
 * PrintScheduler and report each job's state to registered listeners. It keeps two states:
 * logicalState is what the app wants, and deviceState is what the PrinterDriver connection has
 * reached. Printing waits while the device is not CONNECTED, and onStateChanged resumes the queue
 * once it is. Subclasses supply the log tag, the queue and the handling when no printer is
 * selected. As a BroadcastReceiver, it forgets the selected printer when that device loses its
 * bond.
 */
package com.telbelia.mpos.printing;

import static com.telbelia.mpos.printing.DeviceState.CONNECTED;
import static com.telbelia.mpos.printing.DeviceState.CONNECTING;
import static com.telbelia.mpos.printing.DeviceState.NO_DEVICE;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.model.PrintDocument;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class BasePrinterController extends BroadcastReceiver implements PrintAdapter {

    protected PrinterDriver connection;
    /**
     * Starts as null, so setLogicalState must run before connectToSelectedPrinter reads its
     * priority.
     */
    protected DeviceState logicalState;
    protected DeviceState deviceState;
    protected List<PrintJobListener> listeners = new ArrayList<>();
    protected Printer connectedDevice;
    /**
     * Time of the last deviceState change, used by checkPrinterTimeout.
     */
    protected long lastStateChangeTime;
    protected final PrintScheduler printQueue;

    protected BasePrinterController(PrinterDriver connection, PrintScheduler printQueue) {
        this.connection = connection;
        this.printQueue = printQueue;
    }

    protected abstract String getLogTag();

    protected abstract void onNoPrinterSelected();

    protected abstract PrintScheduler getPrintQueue();

    /**
     * Records the time for the timeout check; NO_DEVICE also pauses the queue, so jobs wait
     * instead of being sent.
     */
    protected void setDeviceState(DeviceState newDeviceState) {
        lastStateChangeTime = System.currentTimeMillis();
        deviceState = newDeviceState;
        if (newDeviceState == NO_DEVICE) {
            getPrintQueue().pause();
        }
    }

    protected void setLogicalState(DeviceState newLogicalState) {
        logicalState = newLogicalState;
    }

    @Override
    public void init(Manufacturer printerManufacturer) {
        final AppPreferences inst = AppPreferences.getInstance();
        final String printerAddress = inst.getPrinterName();
        final String printerName = inst.getPrinterAddress();

        setPrinter(new BluetoothPrinter(printerManufacturer, printerAddress, printerName));

    }

    @Override
    public void addCallback(PrintJobListener callback) {
        listeners.add(callback);
    }

    /**
     * Saves the printer's name and address to preferences, then starts a connection. logicalState
     * is set to CONNECTED first because connectToSelectedPrinter returns early otherwise.
     */
    @Override
    public void setPrinter(Printer printer) {
        connectedDevice = printer;

        AppPreferences inst = AppPreferences.getInstance();
        inst.setPrinterName(printer.getName());
        inst.setPrinterAddress(printer.getAddress());

        setLogicalState(CONNECTED);
        connectToSelectedPrinter();

    }

    @Override
    public void removeCallback(PrintJobListener callback) {
        listeners.remove(callback);
    }

    @Override
    public Printer getPrinter() {
        return connectedDevice;
    }

    /**
     * Returns true only when deviceState is CONNECTED; otherwise it requests a new connection and
     * returns false.
     */
    @Override
    public boolean isReady() {
        if (deviceState != CONNECTED) {
            setLogicalState(CONNECTED);
            connectToSelectedPrinter();
            return false;
        }
        connection.finish();
        return true;

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra gives Integer.MIN_VALUE, which is not BOND_BONDED, so it is handled like
        // an unbonded device.
        final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
        // Drops the current printer when it stops being bonded; the broadcast device address is
        // compared with the printer's getAddress().
        if (bondState != BluetoothDevice.BOND_BONDED && connectedDevice != null) {
            final String connectedDeviceMac = connectedDevice.getAddress();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final boolean isConnectedDevice = device.getAddress().equals(connectedDeviceMac);

            if (isConnectedDevice) {
                connectedDevice = null;
            }
        }
    }

    protected void notifyListeners(PrintJobState state, int printerTasKId) {
        // An explicit iterator lets a listener be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<PrintJobListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            PrintJobListener listener = iterator.next();
            Log2.debug(getLogTag(), String.format(Locale.US, "Sending printing event. Job: %d, status: '%s' to %s", printerTasKId, state, listener));
            if (listener.onJobStateChanged(printerTasKId, state)) {
                // Listener no longer wants to be notified
                iterator.remove();
            }
        }
    }

    @Override
    public void print(BaseActivity baseActivity, TransactionReceipt transactionReceipt, PrinterTaskId printerTaskId) {

        String[] lines = transactionReceipt.getLines(baseActivity);

        // An empty receipt never reaches the queue. The caller still gets a task id, a random
        // negative one, and listeners get FAILED for it.
        if (lines.length == 0) {
            int id = generateTaskId();
            Log2.warn(getLogTag(), "No text to print. Array of receipt lines is empty. Cancelling printing. Notifying listeners with taskID=" + id);
            printerTaskId.setTaskId(id);
            notifyListeners(PrintJobState.FAILED, id);
            return;
        }

        PrintDocument job = new PrintDocument();

        // When present, the logo is printed first, followed by a blank line.
        if (transactionReceipt.getLogo() != null) {
            job.addImage(transactionReceipt.getLogo().getBitmap());
            job.addNewLine();
        }

        for (String line : lines) {

            // Empty lines become a single new line. Other lines get ASCII hyphens in place of the
            // Unicode minus sign U+2212 and end with \n\r.
            if (StringUtils.isEmpty(line)) {
                job.addNewLine();
            } else {
                line = line.replace('\u2212', '-');
                line = line + "\n\r";
                job.addText(line);
            }

        }

        // For example, a receipt with a logo and 12 lines logs "logo and 12 lines of text".
        String msg = (transactionReceipt.getLogo() != null ? "logo and " : "no bitmap and ") + lines.length + " lines of text";

        Log2.debug(getLogTag(), "Starting printing of " + msg + " (+2 empty lines at the bottom)");

        job.addNewLine();
        job.addNewLine();

        startPrintJob(job, printerTaskId);
    }

    private void startPrintJob(PrintDocument job, PrinterTaskId printerTaskId) {

        // The queue assigns the job id. It is stored in printerTaskId before listeners hear
        // IN_PROGRESS, so the caller already holds the id the event carries.
        final int id = getPrintQueue().print(job);
        printerTaskId.setTaskId(id);

        notifyListeners(PrintJobState.IN_PROGRESS, id);

        // The state is checked again inside the lock so that two threads cannot both start a
        // connection; a state that is already CONNECTING is left alone.
        if (deviceState != CONNECTED) {
            synchronized (this) {
                if (deviceState != CONNECTED && deviceState != CONNECTING) {
                    Log2.verbose(getLogTag(), "Current device state is '" + deviceState + "'. We need to connect to the printer.");
                    connection.connect(AppPreferences.getInstance().getPrinterAddress());
                    disconnectPrinter();
                    setDeviceState(CONNECTING);
                }
            }
        }

        // Resumes the queue when already CONNECTED, or runs the timeout check while connecting.
        onStateChanged();
    }

    /**
     * nextInt gives 0 to 2147483636, so the result runs from -1 down to -2147483637; for example,
     * 41 gives -42.
     */
    private int generateTaskId() {
        return (new Random().nextInt(2147483637) + 1) * -1;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.reset();
        }
    }

    /**
     * DISCONNECTING and NO_DEVICE do nothing here.
     */
    protected void onStateChanged() {
        Log2.debug(getLogTag(), "Printer changed its state to " + deviceState);
        switch (deviceState) {
            case SEARCHING:
            case CONNECTING:
                checkPrinterTimeout();
                break;
            case FOUND_LIST:
                connectToSelectedPrinter();
                break;
            case CONNECTED:
                EventBusHelper.post(new PrinterConnectedEvent());
                getPrintQueue().resume();
                break;
        }
    }

    /**
     * Goes on only when logicalState has CONNECTED's priority of 5, the highest; for example,
     * NO_DEVICE (1) stops here. disconnectPrinter then drops logicalState to NO_DEVICE, so every
     * later attempt needs setLogicalState(CONNECTED) first, as setPrinter and isReady do.
     */
    protected void connectToSelectedPrinter() {
        if (logicalState.getPriority() < CONNECTED.getPriority()) {
            return;
        }

        if (logicalState == CONNECTED) {
            //Disconnect connected printer first
            disconnectPrinter();
        }

        Printer printer = getPrinter();
        if (printer != null) {
            connection.connect(printer.getAddress());
            setDeviceState(CONNECTING);
        } else {
            Log2.error(getLogTag(), "No printer set. Connect failed");
            onNoPrinterSelected();
        }

    }

    protected void disconnectPrinter() {
        setLogicalState(NO_DEVICE);
    }

    /**
     * getCurrentJobId gives -1 when there is no current job, and then nobody is notified.
     */
    protected void markJobPrinted() {
        int jobId = getPrintQueue().getCurrentJobId();
        if (jobId != -1) {
            notifyListeners(PrintJobState.PRINTED, jobId);
        }
    }

    /**
     * Reports FAILED for each id that peekJobId returns, until it returns -1.
     */
    protected void failPendingJobs() {
        while (true) {
            int jobId = getPrintQueue().peekJobId();
            if (jobId == -1) {
                break;
            }
            notifyListeners(PrintJobState.FAILED, jobId);
        }
    }

    private void checkPrinterTimeout() {

        // Times out once more than 1000 ms have passed since the last state change. For example,
        // CONNECTING set at t=0 and checked at t=1500 moves to NO_DEVICE, which pauses the queue,
        // and resets the driver. The check runs only when onStateChanged is called.
        if (System.currentTimeMillis() - lastStateChangeTime > 1 * 1000) {
            Log2.error(getLogTag(), "No handler message received from the printer");
            setDeviceState(NO_DEVICE);
            connection.reset();
        }

    }
}
