/*
 * Prints a receipt through PrintDialogActivity by exporting it to an A4 PDF first. print() passes
 * the activity a message from this controller's handler and adds a ReceiptExportFragment tagged
 * with the same code. When handleMessage receives that code with the PDF Uri and an activity, it
 * starts the dialog activity on the file. setPrinter keeps the chosen printer and writes its name
 * and address to AppPreferences.
 */
package com.telbelia.mpos.printing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.ReceiptExportFragment;
import com.telbelia.mpos.printing.bus.PrinterConnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.ReceiptPdfExporter;
import com.telbelia.mpos.eventbus.EventBusHelper;

import securetrading.mpos.trust.R;

class GoogleCloudPrintController implements Handler.Callback, PrintAdapter {

    /**
     * Shared by every instance, so task ids count up across the process starting at 1.
     */
    private static int requestCounter = 0;
    /**
     * Bound to the Looper of the constructing thread; delivered messages reach handleMessage.
     */
    private final Handler handler = new Handler(this);

    private Printer printTarget;

    @Override
    public void release() {

    }

    @Override
    public void init(Manufacturer manufacturer) {
        // The manufacturer argument is not used; the stateless GoogleCloudPrinter becomes the
        // target and is saved to preferences.
        setPrinter(new GoogleCloudPrinter());
    }

    @Override
    public void addCallback(PrintJobListener listener) {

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
        // 268435457 is the message code of a finished receipt export
        activity.onMessage(handler.obtainMessage(268435457));

        taskId.setTaskId(++requestCounter);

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

    }

    @Override
    public Printer getPrinter() {
        return printTarget;
    }

    @Override
    public boolean isReady() {
        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();

        if (manufacturer == Manufacturer.GOOGLE_CLOUD_PRINT) {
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

    private void startPrintDialog(Activity activity, Uri pdfFile) {
        // The PDF Uri and its MIME type go as intent data and the receipt string as the "title"
        // extra; startActivity returns no result here.
        Intent i = new Intent(activity, PrintDialogActivity.class);
        i.setDataAndType(pdfFile, "application/pdf");
        i.putExtra("title", activity.getString(R.string.receipt));
        activity.startActivity(i);
    }
}
