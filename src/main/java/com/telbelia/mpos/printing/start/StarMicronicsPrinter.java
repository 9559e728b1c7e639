/*
 * Drives a Star printer over Bluetooth, together with its barcode reader and cash drawer, through
 * the StarIO libraries. setPrinter saves the device and connects a StarIoExtManager. The manager's
 * connection and barcode callbacks update a connected flag and post events on the app's event bus.
 * print turns a receipt into StarPRNT commands, and release sends a drawer command. Both hand
 * their bytes to Communication with the manager as the lock, so jobs sharing that manager run one
 * at a time. Print results come back on the main thread and are passed to registered job
 * listeners. Connection events are posted only when the saved manufacturer is STAR_MPOP.
 */
package com.telbelia.mpos.printing.start;

import android.content.Context;
import android.graphics.Bitmap;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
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
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.error;
import static com.telbelia.sdk.mpos.util.Log2.shortTagOf;
import static com.google.common.base.Objects.equal;

public class StarMicronicsPrinter implements PrintAdapter, IConnectionCallback {

    private final static String TAG = shortTagOf(StarMicronicsPrinter.class);
    private final Context context;
    /**
     * Job listeners; a listener that returns true from onJobStateChanged is removed after that
     * event.
     */
    private final List<PrintJobListener> listeners = new ArrayList<>();
    private Printer printer;
    private StarIoExtManager ioManager;
    /**
     * Pre-incremented in print, so the first job gets id 1.
     */
    private int jobCounter;
    /**
     * Changed only by updateConnected, and only while the saved manufacturer is STAR_MPOP; starts
     * false.
     */
    private boolean connected;

    public StarMicronicsPrinter(Context context) {
        this.context = context;
    }

    /**
     * Success marks the given job PRINTED; every other code marks it FAILED.
     */
    private Communication.ResultListener printCallback(final PrinterTaskId job) {
        return new Communication.ResultListener() {
        @Override
        public void onResult(boolean result, Communication.Result code) {
            // Runs on the main thread, since PrintThread posts it there; ErrorUnknown falls to the
            // default message.
            String message;
            switch (code) {
                case ErrorBeginCheckedBlock:
                    message = "Printer is offline (beginCheckedBlock)";
                    break;
                case ErrorEndCheckedBlock:
                    message = "Printer is offline (endCheckedBlock)";
                    break;
                case ErrorOpenPort:
                    message = "Fail to openPort";
                    break;
                case ErrorReadPort:
                    message = "Read port error (readPort)";
                    break;
                case ErrorWritePort:
                    message = "Write port error (writePort)";
                    break;
                // Returns early, so a successful job skips the error log and the FAILED notice.
                case Success:
                    notifyListeners(PrintJobState.PRINTED, job);
                    debug(TAG, "Print receipt: " + "Success!");
                    return;
                default:
                    message = "Unknown error";
            }

            error(TAG, "Print receipt: " + message);
            notifyListeners(PrintJobState.FAILED, job);
        }
        };
    }

    /**
     * onBarcodeReaderConnect and onBarcodeReaderDisconnect set the connected flag to true and false; onBarcodeDataReceive receives barcode data.
     */
    private final com.starmicronics.starioextension.StarIoExtManagerListener barcodeCallback = new com.starmicronics.starioextension.StarIoExtManagerListener() {
        @Override
        public void onBarcodeReaderConnect() {
            updateConnected(true);
        }

        @Override
        public void onBarcodeDataReceive(byte[] bytes) {
            // Bytes are decoded with the platform default charset. A batch holding several codes
            // is split on newlines, and each code is stripped of CR and spaces, so "123\r\n456"
            // posts "123" and "456".
            String barcodes = new String(bytes);
            String[] split = barcodes.split("\n");
            for (String code : split) {
                code = code.replace("\r", "").replace("\n", "").trim();
                debug(TAG, "onBarcodeDataReceive " + code);
                EventBusHelper.post(new ScannedBarcode(null, code));
            }
        }

        @Override
        public void onBarcodeReaderDisconnect() {
            updateConnected(false);
        }
    };

    private Communication.StatusListener statusListener = new Communication.StatusListener() {

    };
    private Bitmap scaleBitmap(Bitmap bitmap, int toWidth) {
        // A null logo yields null.
        if (bitmap == null) {
            return null;
        }

        // Height follows the aspect ratio: a 768x200 bitmap gives aspectY 3.84 and, for toWidth
        // 384, a height of 100; the int cast truncates any fraction.
        float aspectY = (float) bitmap.getWidth() / (float) bitmap.getHeight();

        int displayHeight = (int) ((float) toWidth / aspectY);

        return Bitmap.createScaledBitmap(bitmap, toWidth, displayHeight, true);
    }

    private List<String> toReceiptLines(TransactionReceipt receipt) {
        // Copies the receipt's lines into a new list and returns it read-only.
        String[] lines = receipt.getLines(context, false);
        List<String> list = new ArrayList<>();
        for (String line : lines) {
            list.add(line);
        }
        // trailing blank line before the paper cut
        list.add(" ");
        return Collections.unmodifiableList(list);
    }

    private void notifyListeners(PrintJobState status, PrinterTaskId taskId) {
        // Uses the iterator so a listener asking to be removed can be dropped mid-loop without a
        // ConcurrentModificationException.
        for (Iterator<PrintJobListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
            PrintJobListener listener = iterator.next();
            debug(TAG, String.format(Locale.US, "Sending printing event. Job: %d, status: '%s' to %s", taskId.getTaskId(), status, listener));
            if (listener.onJobStateChanged(taskId.getTaskId(), status)) {
                iterator.remove();
            }
        }
    }

    /**
     * Ignored unless the saved manufacturer is STAR_MPOP. isReady is called only when the flag
     * actually changes, so a repeated connect or disconnect posts no duplicate events.
     */
    private void updateConnected(boolean status) {
        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (manufacturer == Manufacturer.STAR_MPOP) {
            boolean oldValue = this.connected;
            this.connected = status;
            if (oldValue != status) {
                isReady();
            }
        }
    }

    private void connect() {
        // Drops the earlier manager's connection before building one for the new address.
        if (ioManager != null) {
            ioManager.disconnect(this);
        }
        // Connects through the printer's Bluetooth address with a 10000 ms timeout; the listener
        // is set before connect so it is in place when connecting starts.
        ioManager = new StarIoExtManager(StarIoExtManager.Type.WithBarcodeReader, "BT:" + this.printer.getAddress(), "", 10000,
                context);
        ioManager.setCashDrawerOpenActiveHigh(true);
        ioManager.setListener(barcodeCallback);
        ioManager.connect(this);
    }

    /**
     * Sends the drawer command on a PrintThread just like a print job, locked on the same manager
     * so it waits for a running job. Its outcome goes to drawerCallback, which only logs.
     */
    @Override
    public void release() {
        debug(TAG, "Open drawer");
        // initialize, then open the cash drawer
        byte[] commands = new byte[]{
                0x1b,
                0x40,        // Initialization
                0x1b,
                0x07,
                0x14,
                0x14,
                0x07};
        Communication.startPrint(ioManager, commands, "BT:" + printer.getAddress(), "", 10000, context, drawerCallback);
    }

    /**
     * Rebuilds the printer from the saved name and address; setPrinter reconnects only if it
     * differs from the current one.
     */
    @Override
    public void init(Manufacturer manufacturer) {
        AppPreferences preferences = AppPreferences.getInstance();
        String name = preferences.getPrinterName();
        String addr = preferences.getPrinterAddress();
        Printer printer = new BluetoothPrinter(manufacturer, name, addr);
        setPrinter(printer);
    }

    @Override
    public void addCallback(PrintJobListener listener) {
        listeners.add(listener);
    }

    /**
     * Posts this adapter on the event bus on every call. Only a printer that differs under Guava's
     * null-safe Objects.equal is saved to preferences and reconnected, so setting the same printer
     * again keeps the existing connection.
     */
    @Override
    public void setPrinter(Printer printer) {
        debug(TAG, "setPrinter");
        EventBusHelper.post(this);
        if (!equal(printer, this.printer)) {
            this.printer = printer;
            final AppPreferences preferences = AppPreferences.getInstance();
            preferences.setPrinterName(printer.getName());
            preferences.setPrinterAddress(printer.getAddress());
            connect();
        }
    }

    @Override
    public void print(BaseActivity parent, TransactionReceipt receipt, PrinterTaskId taskId) {
        // The id is written into the caller's taskId before any commands are built, so listeners
        // can match later PRINTED or FAILED events to it.
        taskId.setTaskId(++jobCounter);

        List<String> receiptLines = toReceiptLines(receipt);


        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);

        builder.beginDocument();
        ReceiptLogo receiptLogo = receipt.getLogo();

        if (receiptLogo != null) {
            Bitmap logo = receiptLogo.getBitmap();
            if (logo != null) {
                // The logo is scaled to 384 pixels wide and centred, then followed by a line feed.
                builder.appendBitmapWithAlignment(scaleBitmap(logo, 384), true, ICommandBuilder.AlignmentPosition.Center);
                builder.append("\n".getBytes());
            }
        }

        buildCommands(builder, receiptLines);

        // The cut comes after the trailing blank line that toReceiptLines adds.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

        builder.endDocument();

        byte[] commandData = builder.getCommands();

        // Runs asynchronously; printCallback(taskId) turns the result into PRINTED or FAILED for
        // this job.
        Communication.startPrint(ioManager, commandData, "BT:" + this.printer.getAddress(), "", 10000, context, printCallback(taskId));
    }

    /**
     * Sets the UTF-8 code page to match the UTF-8 encoding of each line, then appends every line
     * left-aligned with a newline.
     */
    public void buildCommands(ICommandBuilder builder, List<String> receiptLines) {
        Charset charset = Charset.forName("UTF-8");

        builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);     // Specify the code page.
        builder.appendInternational(ICommandBuilder.InternationalType.USA);                              // Specify the international.
        builder.appendCharacterSpace(0);

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);

        for (String line : receiptLines) {
            builder.append((line + "\n").getBytes(charset));
        }
    }

    /**
     * Handles only the drawer command's result: it logs, and no job listener is notified.
     */
    private Communication.ResultListener drawerCallback = new Communication.ResultListener() {

        @Override
        public void onResult(boolean result, Communication.Result code) {
            String message;

            switch (code) {

                case ErrorOpenPort:
                    message = "Error open port";
                    break;

                case ErrorBeginCheckedBlock:
                    message = "Printer is offline (beginCheckedBlock)";
                    break;

                case ErrorEndCheckedBlock:
                    message = "Printer is offline (endCheckedBlock)";
                    break;

                case ErrorReadPort:
                    message = "Read port error (readPort)";
                    break;

                case ErrorWritePort:
                    message = "Write port error (writePort)";
                    break;

                case Success:
                    debug(TAG, "Open drawer: " + "Success!");
                    return;

                default:
                    message = "Unknown error";
                    break;
            }

            error(TAG, "Open drawer: " + message);
        }
    };

    /**
     * Success and AlreadyConnected both count as connected; any other result clears the flag.
     */
    @Override
    public void onConnected(ConnectResult connect_Result) {
        updateConnected(connect_Result == ConnectResult.Success || connect_Result == ConnectResult.AlreadyConnected);
    }

    @Override
    public void onDisconnected() {
        updateConnected(false);
    }

    @Override
    public void removeCallback(PrintJobListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Printer getPrinter() {
        return printer;
    }

    /**
     * For STAR_MPOP, each call posts a connected or disconnected event plus a matching
     * PrinterStatus. For any other manufacturer nothing is posted, and the flag is returned as
     * last set.
     */
    @Override
    public boolean isReady() {
        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        if (manufacturer == Manufacturer.STAR_MPOP) {
            PrinterStatus status;
            debug(TAG, "Printer connected: " + connected);
            if (connected) {
                EventBusHelper.post(new PrinterConnectedEvent());
                status = new PrinterStatus(PrinterStatus.State.NORMAL);
            } else {
                EventBusHelper.post(new PrinterDisconnectedEvent());
                status = new PrinterStatus(PrinterStatus.State.NOT_CONNECTED);
            }
            EventBusHelper.post(status);
        }

        return connected;
    }

    /**
     * Posts this adapter as a sticky event and clears the printer, so a later setPrinter with any
     * non-null printer counts as a change and reconnects.
     */
    @Override
    public void disconnect() {
        if (ioManager != null) {
            ioManager.disconnect(this);
        }
        EventBusHelper.postSticky(this);
        this.printer = null;
        debug(TAG, "disconnect");
    }

}
