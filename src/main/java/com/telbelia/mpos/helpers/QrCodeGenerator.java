/*
 * Renders text as a square black-and-white QR code bitmap, one ARGB pixel per cell of the
 * encoder's matrix, black where the cell is set.
 */
package com.telbelia.mpos.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Generates QR code bitmaps using zxing.
 */
public class QrCodeGenerator {

    private static final String logTag = QrCodeGenerator.class.getSimpleName();

    private final int size;
    private final BarcodeFormat format;

    public QrCodeGenerator(int size) {
        this.size = size;
        this.format = BarcodeFormat.QR_CODE;
    }

    public Bitmap encode(String contents) throws WriterException {
        final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text encode; margin 1 keeps a one-module quiet zone around the
        // code.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
        try {
            BitMatrix result = new MultiFormatWriter().encode(contents, format, size, size, hints);

            // Dimensions come from the matrix, which the encoder may make larger than size when
            // the code needs more room.
            int width = result.getWidth();
            int height = result.getHeight();
            // Pixels are filled row by row, so index y * width + x matches setPixels with stride
            // width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (IllegalArgumentException e) {
            // Wrapping lets callers handle bad input, such as empty contents, through the one
            // checked exception.
            throw new WriterException(e);
        }
    }
}
