package com.telbelia.mpos.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.telbelia.sdk.mpos.util.Log2;

import java.io.ByteArrayOutputStream;

public class BitmapScaler {

    private static final String tag = Log2.shortTagOf(BitmapScaler.class);

    /**
     * Calculates the size of a sub-sampling by which the original bitmap will be divided.
     *
     * @param options the bitmap options to figure out the size
     * @param reqWidth the requested width that must be less than the bitmap width
     * @param reqHeight the requested height that must be less than the bitmap height
     * @return the sample size or 1 if the scaling is not needed
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000×2400 image with a 1000×300 request has halves of 2000×1200. The loop
        // doubles once to 2 and then stops, because 2000/2 is not above 1000, so the image decodes
        // at 2000×1200.
        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // At the end of this loop it will find the largest inSampleSize value, the power of 2 that keeps both
            // halved dimensions larger than the requested ones.
            while (((heightRatio / inSampleSize > reqHeight) && (widthRatio / inSampleSize > reqWidth))) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Scale the passed in bitmap whilst maintaining the aspects ratio.
     *
     * @param bitmapToScale The bitmap to scale.
     * @param targetMaxSide The target max side size for one of linear dimension (width or height - depending on the source aspect ratio).
     * @return A bitmap scaled so that its longer side equals the target max side.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int targetMaxSide) {

        if (bitmapToScale == null) {
            return null;
        }

        // Get the original width and height
        int originalWidth = bitmapToScale.getWidth();
        int originalHeight = bitmapToScale.getHeight();

        int newWidth;
        int newHeight;
        // The longer side becomes targetMaxSide, e.g. 1600×1200 with 800 gives 800×600. Square
        // images take the else branch.
        float aspectRatio = (float) originalWidth / originalHeight;
        if (aspectRatio > 1) {
            newHeight = (int) (targetMaxSide / aspectRatio);
            newWidth = targetMaxSide;
        } else {
            newHeight = targetMaxSide;
            newWidth = (int) (targetMaxSide * aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmapToScale, newWidth, newHeight, true);
    }

    public static Bitmap decodeScaledFile(final String pathname, final int targetWidth, final int targetHeight) {
        // Sampling only gets near the bounds in powers of two; the exact fit follows below.
        Bitmap decodedBitmap = decodeSampledFile(pathname, targetWidth, targetHeight);
        if (decodedBitmap == null) {
            Log2.verbose(tag, "Bitmap sampled to size " + targetWidth + "\u00d7" + targetHeight + " from file '" + pathname + "' is null");
            return null;
        }

        // Scale to the exact required size
        Point fitSize = computeFitSize(targetWidth, targetHeight, decodedBitmap.getWidth(), decodedBitmap.getHeight());
        // A new bitmap is created only when the size actually differs.
        if (fitSize.x != decodedBitmap.getWidth() || fitSize.y != decodedBitmap.getHeight()) {
            return Bitmap.createScaledBitmap(decodedBitmap, fitSize.x, fitSize.y, true);
        }

        return decodedBitmap;
    }

    /**
     * Decodes a bitmap from a byte array
     *
     * @param data the byte array to decode
     * @return a bitmap decoded from the byte array
     */
    public static Bitmap decodeBytes(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Fits the width and height into the max size given by bounds
     *
     * @param boundsWidth    The bounding width
     * @param boundsHeight   The bounding height
     * @param originalWidth  The width that needs to fit into the bounds
     * @param originalHeight The height that needs to fit into the bounds
     * @return A point containing the scaled width and height that fit into the
     * bounds
     */
    private static Point computeFitSize(int boundsWidth, int boundsHeight, int originalWidth, int originalHeight) {
        // This never upscales: images already inside the bounds keep their size.
        if (originalWidth <= boundsWidth && originalHeight <= boundsHeight) {
            return new Point(originalWidth, originalHeight);
        }

        // The tighter ratio wins so both sides fit. For example, 2000×1200 into 1000×300 takes
        // min(0.5, 0.25) and gives 500×300. Floor keeps the result inside the bounds.
        double adjustFactor = Math.min((double) boundsWidth / originalWidth, (double) boundsHeight / originalHeight);

        int fitWidth = (int) Math.floor(originalWidth * adjustFactor);
        int fitHeight = (int) Math.floor(originalHeight * adjustFactor);

        return new Point(fitWidth, fitHeight);
    }

    /**
     * Converts the bitmap to PNG
     *
     * @param bitmap the bitmap to convert
     * @return a byte array that contains the PNG formatted image data
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, and the quality argument is ignored for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    public static Bitmap decodeSampledFile(final String filePath, final int targetWidth, final int targetHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass returns null and fills outWidth and outHeight. For a file that
        // cannot be decoded they are -1, the sample size stays 1 and the second decode returns
        // null.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate in sample size
        options.inSampleSize = calculateSampleSize(options, targetWidth, targetHeight);

        // Decode bitmap with in sample size set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
