/*
 * Wraps the Bixolon library Printer behind PrinterDriver, passing each call straight through. init
 * has to run first, since every other method uses the printer it creates.
 */
package com.telbelia.mpos.printing.bixolon;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.PrinterDriver;
import com.bixolon.printer.Printer;

/**
 * Barebones Bixolon printer driver that passes calls straight to the Bixolon library.
 */
public class BixolonDriver implements PrinterDriver {

    private Printer printer;

    @Override
    public void reset() {
        printer.disconnect();
    }

    @Override
    public void init(Context context, Handler.Callback callback, Looper looper) {
        // Handler(Callback) binds to the calling thread's Looper, so init must be called on a
        // thread that has one.
        final Handler handler = new Handler(callback);
        printer = new Printer(context, handler, looper);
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
        // The code page comes from the preferences map entry for BIXOLON_SPP_R200II and is set
        // again before every text.
        byte cp_idx = ((Byte) AppPreferences.getInstance().getPrinterCodePageMap().get(Manufacturer.BIXOLON_SPP_R200II)).byteValue();
        printer.setCodePage(cp_idx);
        printer.printText(text, alignment, style, size, isLast);
    }

    @Override
    public void finish() {
        printer.getStatus();
    }
}
