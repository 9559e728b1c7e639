/*
 * Prints receipts through a bound printer service reached over an AIDL interface, binding as soon
 * as the adapter is constructed. print numbers the job and hands it to a ReceiptPrintCallback,
 * which loads an optional logo asynchronously and then sends the logo and the receipt text. If the
 * service is not bound yet, the callback is parked in pendingCallbacks and run again from
 * onServiceConnected. The service reports back through the same callback object, and every status
 * change is posted to the main thread before listeners see it; a lost connection clears the
 * service reference and rebinds two seconds later.
 */
package com.telbelia.mpos.printing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.intents.ServiceIntentBuilder;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class SunmiPrinter implements ServiceConnection, PrintAdapter {

    private static final String TAG = Log2.shortTagOf(SunmiPrinter.class);

    /**
     * Fixed printer description that init stores and getPrinter returns.
     */
    private static final StubSunmiPrinter PRINTER_TYPE = StubSunmiPrinter.INSTANCE;
    private final Context context;

    private final List<PrintJobListener> listeners;
    /**
     * Jobs that reached printContent before the service was bound; onServiceConnected drains it.
     */
    private final List<ReceiptPrintCallback> pendingCallbacks;
    private int jobCount = 0;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; printContent checks it
     * to choose between printing and parking the job.
     */
    private woyou.aidlservice.jiuiv5.IWoyouService printerService;

    SunmiPrinter(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        pendingCallbacks = new ArrayList<>();
        // Binding starts right away, so the service may already be connected by the first print.
        this.createBindRunnable().run();
    }

    /**
     * Status dispatch and delayed rebinding both run through this main-thread handler, so
     * listeners are called on the main thread even when service callbacks arrive on binder
     * threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Holds one receipt's job: it is both the service's result callback and the logo loader's
     * callback.
     */
    private class ReceiptPrintCallback extends aidl.callback.Callback.Stub implements ReceiptLogo.BitmapCallback {

        private final PrinterTaskId job;
        private final TransactionReceipt receipt;
        /**
         * False while the logo is being printed; it is set just before printText so notifyStatus
         * can tell the logo result from the text result.
         */
        private boolean printingText;

        ReceiptPrintCallback(PrinterTaskId jobId, TransactionReceipt receipt) {
            this.job = jobId;
            this.receipt = receipt;
        }

        @Override
        public void notifyResult(int i, String s) throws RemoteException {
            Log2.error(TAG, "onRaiseException for " + job + ", code=" + i + ", msg='" + s + "'");
            dispatchStatus(PrintJobState.FAILED, job);
        }

        @Override
        public void notifyMessage(String s) throws RemoteException {
            Log2.debug(TAG, "onReturnString for " + job + ", result='" + s + "'");
        }

        @Override
        public void notifyStatus(boolean result) throws RemoteException {
            Log2.debug(TAG, "onRunResult for " + job + " when " + (printingText ? "" : "not ") + "printing text, isSuccess=" + result);

            if (printingText) {
                PrintJobState state = result ? PrintJobState.PRINTED : PrintJobState.FAILED;
                dispatchStatus(state, job);
            } else if (!result) {
                dispatchStatus(PrintJobState.FAILED, job);
            }
        }

        /**
         * The logo is centred (alignment 1), followed by two line feeds and a return to alignment
         * 0 for the text, and four line feeds end the receipt; a RemoteException fails the job.
         */
        private void printContent(Bitmap bitmap, String text) {
            // not bound yet: printed once the service connects
            if (printerService == null) {
                pendingCallbacks.add(this);
            } else {
                try {
                    if (bitmap != null) {
                        Bitmap data = scaleBitmap(bitmap);
                        printerService.setAlignment(1, null);
                        printerService.printBitmap(data, this);
                        printerService.lineWrap(2, null);
                        printerService.setAlignment(0, null);
                    }
                    printingText = true;
                    printerService.printText(text, this);
                    printerService.lineWrap(4, null);
                } catch (RemoteException e) {
                    Log2.error(TAG, "Printing thew an exception: " + e.getMessage());
                    dispatchStatus(PrintJobState.FAILED, job);
                }
            }
        }

        /**
         * Only shrinks: a logo wider than 384 px is scaled to 384 wide keeping the aspect ratio,
         * so 576x200 gives ratio 1.5 and 384x133; narrower logos pass unchanged.
         */
        private Bitmap scaleBitmap(Bitmap logo) {
            if (logo.getWidth() <= 384) {
                return logo;
            }

            double ratio = logo.getWidth() / (double) 384;
            int logoHeight = (int) (logo.getHeight() / ratio);

            return Bitmap.createScaledBitmap(logo, 384, logoHeight, true);
        }

        private String getReceiptText() {
            return "" + StringUtils.joinLines(receipt.getLines(context));
        }

        /**
         * With a logo, the bitmap is loaded asynchronously and printing continues in
         * onBitmapLoaded; without one, the text prints straight away. Parked jobs come through
         * here again, which reloads the logo.
         */
        void execute() {
            ReceiptLogo logo = receipt.getLogo();
            if (logo != null) {
                logo.loadBitmapAsync(this);
            } else {
                printContent(null, getReceiptText());
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap logoBitmap) {
            printContent(logoBitmap, getReceiptText());
        }
    }


    /**
     * Posted rather than called directly, so listeners always run on the main thread.
     */
    private void dispatchStatus(PrintJobState state, PrinterTaskId job) {
        mainHandler.post(createStatusRunnable(state, job));
    }

    /**
     * True when at least one installed service answers the same intent this adapter binds with.
     */
    static boolean isServiceAvailable(Context context) {
        List<ResolveInfo> infos =
                context.getPackageManager().queryIntentServices(createServiceIntent(context), 0);
        return infos != null && infos.size() > 0;
    }

    /**
     * A listener that returns true from onJobStateChanged is removed through the iterator, so
     * listeners unsubscribe by their return value.
     */
    private Runnable createStatusRunnable(final PrintJobState state, final PrinterTaskId taskId) {
        return new Runnable() {
            @Override
            public void run() {
                Iterator<PrintJobListener> callbacks = listeners.iterator();
                while (callbacks.hasNext()) {
                    PrintJobListener callback = callbacks.next();
                    Log2.debug(TAG, String.format(Locale.US, "Sending printing event. Job: %d, status: '%s' to %s",
                            taskId.getTaskId(), state, callback));
                    boolean remove = callback.onJobStateChanged(taskId.getTaskId(), state);
                    if (remove) {
                        callbacks.remove();
                    }
                }
            }
        };
    }

    private static Intent createServiceIntent(Context context) {
        return new ServiceIntentBuilder(context).build();
    }

    /**
     * Starts the service as well as binding it, so it keeps running apart from the binding; the
     * constructor and the delayed rebind both use this runnable.
     */
    private Runnable createBindRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = createServiceIntent(context);
                context.startService(intent);
                context.bindService(intent, SunmiPrinter.this, Context.BIND_AUTO_CREATE);
            }
        };
    }

    /**
     * Posts only when the configured manufacturer is SUNMI_V1. The connected or disconnected event
     * follows the binding, while the status event always carries NORMAL.
     */
    private void updatePrinterStatus() {
        Manufacturer printerType = AppPreferences.getInstance().getPrinterManufacturer();
        if (printerType == getManufacturer()) {
            EventBusHelper.post(printerService != null ? new PrinterConnectedEvent() : new PrinterDisconnectedEvent());
            EventBusHelper.post(new PrinterStatus(PrinterStatus.State.NORMAL));
        }
    }

    @Override
    public void release() {
        // no-op
    }

    @Override
    public void init(Manufacturer manufacturer) {
        setPrinter(PRINTER_TYPE);
    }


    @Override
    public void addCallback(PrintJobListener callback) {
        this.listeners.add(callback);
    }

    /**
     * Only saves the name and address to preferences; getPrinter still returns PRINTER_TYPE.
     */
    @Override
    public void setPrinter(Printer printer) {
        AppPreferences instance = AppPreferences.getInstance();
        instance.setPrinterName(printer.getName());
        instance.setPrinterAddress(printer.getAddress());
    }

    @Override
    public void print(BaseActivity activity, TransactionReceipt receipt, PrinterTaskId job) {
        // Job numbers start at 1 and are set before execution, so every later status event carries
        // the number.
        job.setTaskId(++jobCount);
        ReceiptPrintCallback printCallback = new ReceiptPrintCallback(job, receipt);
        printCallback.execute();

    }

    public Manufacturer getManufacturer() {
        return Manufacturer.SUNMI_V1;
    }

    @Override
    public void removeCallback(PrintJobListener callback) {
        this.listeners.remove(callback);
    }

    @Override
    public Printer getPrinter() {
        return PRINTER_TYPE;
    }

    /**
     * Re-posts status and reports ready even while unbound, since jobs started then wait in
     * pendingCallbacks.
     */
    @Override
    public boolean isReady() {
        updatePrinterStatus();
        return true;
    }

    @Override
    public void disconnect() {
        // Android does not call onServiceDisconnected for an explicit unbind, so no rebind is
        // scheduled after this.
        this.context.unbindService(this);
    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        printerService = woyou.aidlservice.jiuiv5.IWoyouService.Stub.asInterface(iBinder);

        updatePrinterStatus();

        // Parked callbacks are taken out one by one and executed again now that printerService is
        // set.
        Iterator<ReceiptPrintCallback> iterator = pendingCallbacks.iterator();
        while (iterator.hasNext()) {
            ReceiptPrintCallback callback = iterator.next();
            iterator.remove();
            callback.execute();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // rebind after a short delay
        printerService = null;
        updatePrinterStatus();
        // Rebinds on the main thread after 2000 ms, using the same start-and-bind runnable as the
        // constructor.
        mainHandler.postDelayed(createBindRunnable(), 2000);
    }


}
