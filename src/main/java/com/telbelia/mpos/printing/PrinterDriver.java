/*
 * The low-level printer commands the queue worker calls. isLast marks a document's final element,
 * and alignment and style take numeric driver codes.
 */
package com.telbelia.mpos.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public interface PrinterDriver {

    // Prepares printer driver for printing tasks
    void init(Context context, Handler.Callback callback, Looper looper);

    void reset();

    void printStyledText(String text, int alignment, int style, int size, boolean isLast);

    void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean isLast);

    void connect(String address);

    void finish();

}
