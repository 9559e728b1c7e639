// Stand-in for the printer vendor's main printer class (the vendor library is not served by a
// registry): builds ESC/POS bytes for text and images with the in-tree encoder and writes them to
// the Bluetooth link. Replies come back to the caller's Handler through PrinterHandler.
package com.bixolon.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.printer.codec.TextEncoder;
import com.bixolon.printer.handler.PrinterConnection;

import java.io.ByteArrayOutputStream;

public class Printer {

    public static final boolean DEBUG = false;

    private static final int MAX_WIDTH = 384;

    private final PrinterConnection connection;

    public Printer(Context context, Handler handler, Looper looper) {
        connection = new PrinterConnection(context, handler, looper);
    }

    public void connect(String address) {
        connection.connect(address);
    }

    public void disconnect() {
        connection.close();
    }

    public void setCodePage(byte codePage) {
        byte[] command = TextEncoder.fontCommand(codePage, false);
        if (command != null) {
            connection.setCharset(codePage);
            connection.write(command, false);
        }
    }

    // Attribute bits: 4 underline, 8 double underline, 16 emphasized, 32 reverse. size is GS ! n.
    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x1B, 0x61, (byte) alignment }, 0, 3);
        out.write(new byte[] { 0x1B, 0x45, (byte) ((attribute & 16) != 0 ? 1 : 0) }, 0, 3);
        out.write(new byte[] { 0x1D, 0x42, (byte) ((attribute & 32) != 0 ? 1 : 0) }, 0, 3);
        out.write(new byte[] { 0x1B, 0x2D, (byte) ((attribute & 8) != 0 ? 2 : (attribute & 4) != 0 ? 1 : 0) }, 0, 3);
        out.write(new byte[] { 0x1D, 0x21, (byte) size }, 0, 3);
        byte[] encoded = TextEncoder.encodeText(text, connection.getCharset());
        out.write(encoded, 0, encoded.length);
        connection.write(out.toByteArray(), getResponse);
    }

    /**
     * GS v 0 raster image. A pixel prints black when its brightness in percent is below level;
     * width 0 keeps the bitmap's own width (at most the 384 dots of the head).
     */
    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean getResponse) {
        int w = width > 0 ? width : bitmap.getWidth();
        w = Math.min(w, MAX_WIDTH);
        Bitmap source = w == bitmap.getWidth() ? bitmap
                : Bitmap.createScaledBitmap(bitmap, w, Math.max(1, bitmap.getHeight() * w / bitmap.getWidth()), false);
        int h = source.getHeight();
        int rowBytes = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x1B, 0x61, (byte) alignment }, 0, 3);
        out.write(new byte[] { 0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8) }, 0, 8);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < w) {
                        int c = source.getPixel(x, y);
                        int brightness = (Color.red(c) + Color.green(c) + Color.blue(c)) * 100 / (3 * 255);
                        if (Color.alpha(c) > 127 && brightness < level) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                out.write(b);
            }
        }
        out.write(0x0A);
        connection.write(out.toByteArray(), getResponse);
    }

    // The printer answers with two single status bytes, reported as one status message.
    public void getStatus() {
        connection.setState(3, 0);
    }
}
