/*
 * Prints a transaction receipt through the Android printing framework by exporting it to an A4 PDF
 * and then opening a print activity for that file. print() passes the activity a message from this
 * controller's handler and adds a ReceiptExportFragment tagged with the same message code. When
 * that code comes back to handleMessage with the PDF Uri and an activity, startPrintDialog
 * launches AndroidPrintingFrameworkActivity through the ReceiptPrintFragment. setPrinter keeps the
 * chosen printer and writes its name and address to AppPreferences.
 */
package com.telbelia.mpos.printing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.ReceiptExportFragment;
import com.telbelia.mpos.payment.ReceiptPrintFragment;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.ReceiptPdfExporter;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android printing framework printer controller class. Printing is
 * achieved in this case via the AndroidPrintingFrameworkActivity class.
 */
class AndroidPrintingController implements Handler.Callback, PrintAdapter {

    private static final String TAG = Log2.shortTagOf(AndroidPrintingController.class);

    /**
     * Static, so task ids count up across every instance of this class; the first print() in the
     * process gets 1.
     */
    private static int requestCounter = 0;

    private final List<PrintJobListener> listeners = new ArrayList<>();
    /**
     * Handler(Callback) binds to the Looper of the thread that builds the controller and throws if
     * it has none; messages it delivers reach handleMessage.
     */
    private final Handler handler = new Handler(this);

    private Printer printTarget;

    @Override
    public void release() {

    }

    @Override
    public void init(Manufacturer manufacturer) {
        setPrinter(new AndroidPrintingPrinter());
    }

    @Override
    public void addCallback(PrintJobListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPrinter(Printer printer) {
        printTarget = printer;
        AppPreferences appPreferences = AppPreferences.getInstance();
        appPreferences.setPrinterName(printer.getName());
        appPreferences.setPrinterAddress(printer.getAddress());
    }

    @Override
    public void print(BaseActivity activity, TransactionReceipt receipt, PrinterTaskId taskId) {
        receipt.getLines(activity);
        // 268435457 is the message code of a finished receipt export
        activity.onMessage(handler.obtainMessage(268435457));

        // Pre-increment, so the id handed to the caller is the counter value that startPrintDialog
        // later passes on, e.g. the third call hands out 3.
        taskId.setTaskId(++requestCounter);

        // PageSize.A4 is in PDF points, 595 by 842, and Math.round turns these into the Point's
        // whole numbers.
        float width = com.lowagie.text.PageSize.A4.getWidth();
        float height = com.lowagie.text.PageSize.A4.getHeight();

        ReceiptPdfExporter.PageSettings pageSettings = new ReceiptPdfExporter.PageSettings(
                new Point(Math.round(width), Math.round(height)),
                8,
                11,
                6,
                0,
                Color.BLACK,
                1
        );

        activity.addFragment(ReceiptExportFragment.newInstance(268435457, receipt, null, null, pageSettings));
    }

    @Override
    public void removeCallback(PrintJobListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Printer getPrinter() {
        return printTarget;
    }

    @Override
    public boolean isReady() {
        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();

        if (manufacturer == Manufacturer.ANDROID_PRINTING_FRAMEWORK) {
            EventBusHelper.post(new PrinterConnectedEvent());
            EventBusHelper.post(new PrinterStatus(PrinterStatus.State.NORMAL));
        }

        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 268435457) {
            Object[] data = (Object[]) message.obj;
            Uri pdfFile = (Uri) data[0];
            Activity activity = (Activity) data[1];
            startPrintDialog(activity, pdfFile);

            return true;
        }

        return false;
    }

    @Override
    public void disconnect() {

    }

    /**
     * Starts the printing dialog.
     * @param activity the base activity.
     * @param pdfFile the PDF file.
     */
    private void startPrintDialog(Activity activity, Uri pdfFile) {
        ((BaseActivity)activity).getSupportFragmentManager().findFragmentByTag(ReceiptPrintFragment.class.getSimpleName())
                .startActivityForResult(AndroidPrintingFrameworkActivity.createIntent(activity, pdfFile, requestCounter), 123);
    }
}
