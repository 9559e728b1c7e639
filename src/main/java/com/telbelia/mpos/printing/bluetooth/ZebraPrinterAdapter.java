/*
 * Adapts the ZQ110 printer library to the PrinterDriver interface, forwarding each call to the one
 * printer instance that init creates; init must run before any other method.
 */
package com.telbelia.mpos.printing.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.PrinterDriver;

public class ZebraPrinterAdapter implements PrinterDriver {

    private com.zebra.zq110.ZQ110Printer printer;

    @Override
    public void reset() {
        printer.disconnect();
    }

    @Override
    public void init(Context context, Handler.Callback callback, Looper looper) {
        // Handler(Callback) binds to the calling thread's Looper, so driver messages reach the
        // callback on the thread that called init.
        Handler handler = new Handler(callback);
        printer = new com.zebra.zq110.ZQ110Printer(context, handler, looper);
    }

    @Override
    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean isLast) {
        printer.printBitmap(bitmap, alignment, width, level, isLast);
    }

    @Override
    public void connect(String address) {
        printer.connect(address);
    }

    @Override
    public void printStyledText(String text, int alignment, int style, int size, boolean isLast) {
        // The code page is read from preferences before every text print, so a changed setting
        // applies to the next text.
        printer.setCodePage(AppPreferences.getInstance().getPrinterCodePageMap().get(Manufacturer.ZEBRA_ZQ110).byteValue());
        printer.printText(text, alignment, style, size, isLast);
    }

    @Override
    public void finish() {
        // Only requests the printer status; nothing is disconnected here.
        printer.getStatus();
    }
}
