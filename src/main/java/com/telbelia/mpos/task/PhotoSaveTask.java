/*
 * Loads an image from a URI at a scaled size, rotates it upright from its EXIF orientation, and
 * saves it as a uniquely named file in a folder. An error raised in the background is passed
 * through publishProgress to recordError on the main thread. So errorMessage is set before
 * onPostExecute calls notifyResult, which posts either the error or the saved file's URI.
 * setTargetSize must be called before execute to have an effect. Only a weak reference to the
 * application context is kept, and a collected context ends the task with an error.
 */
package com.telbelia.mpos.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.LoadBitmapError;
import com.telbelia.mpos.eventbus.LoadBitmapSuccessEvent;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.PhotoUtils;
import com.j256.ormlite.misc.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * A task that load a bitmap and saves it as a file.
 */
public class PhotoSaveTask extends AsyncTask {

    private final Bitmap.CompressFormat format;
    private final int quality;
    /**
     * Holds the application context, not the caller's context, and only weakly.
     */
    private final WeakReference<Context> contextRef;
    private final File directory;
    private final String prefix;
    private final String extension;
    private String errorMessage;
    /**
     * Passed as given to the scaling loader; null unless setTargetSize is called.
     */
    private Point targetSize;

    public PhotoSaveTask(Context context) throws IOException {
        // Default output is JPEG at quality 75.
        this(context, Bitmap.CompressFormat.JPEG, 75);
    }

    private PhotoSaveTask(Context context, Bitmap.CompressFormat format, int quality) throws IOException {
        // Files go to the article items folder, named with the "ItemPhoto_" prefix and the "jpg"
        // extension.
        this(context, format, quality,
                         PhotoUtils.getArticleItemsFolder(context),
                         "ItemPhoto_",
                         "jpg");
    }

    @SuppressWarnings("SameParameterValue")
    public PhotoSaveTask(Context context, Bitmap.CompressFormat format, int quality, File directory,
            String prefix, String extension) {
        this.format = format;
        this.quality = quality;
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.directory = directory;
        this.prefix = prefix;
        this.extension = extension;
    }

    private Bitmap applyExifOrientation(Context context, Uri imageUri, Bitmap bitmap) throws IOException {
        ExifInterface exif = null;
        InputStream photoStream = null;
        try {
            // From Android N, EXIF is read through a content resolver stream; older versions read
            // it from the URI's path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoStream = context.getContentResolver().openInputStream(imageUri);
                exif = new ExifInterface(photoStream);
            } else {
                exif = new ExifInterface(imageUri.getPath());
            }

            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Bitmap rotatedBitmap;
            // Only the three plain rotations change the bitmap; normal, undefined and any other
            // orientation value return it unchanged.
            switch (rotation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = PhotoUtils.rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = PhotoUtils.rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = PhotoUtils.rotateBitmap(bitmap, 270);
                    break;
                default:
                    return bitmap;
            }

            return rotatedBitmap;
        } finally {
            IOUtils.closeQuietly(photoStream);
        }
    }

    protected Uri savePhoto(Uri... bmUri) {
        Context context = contextRef.get();
        if (context != null) {
            Uri imageUri = bmUri[0];
            assert imageUri != null;
            try {
                Bitmap bitmap = PhotoUtils.loadScaledBitmap(context, imageUri, targetSize);
                bitmap = applyExifOrientation(context, imageUri, bitmap);
                File file = FileUtils.createUniqueFile(directory, prefix, extension);
                return PhotoUtils.saveBitmap(bitmap, format, quality, file);
            } catch (IOException e) {
                // Handed to onProgressUpdate so the message is stored on the main thread before
                // onPostExecute runs; the task then returns null.
                publishProgress(new Exception[]{e});
            }
        } else {
            errorMessage = "Context was garbage collected";
        }
        return null;
    }

    public void setTargetSize(Point targetSize) {
        this.targetSize = targetSize;
    }

    protected void notifyResult(Uri uri) {
        // A stored error takes precedence over a result; with no error and a null URI, nothing is
        // posted.
        if (errorMessage != null) {
            EventBusHelper.post(new LoadBitmapError(errorMessage));
        } else if (uri != null) {
            EventBusHelper.post(new LoadBitmapSuccessEvent(this, uri));
        }
    }

    protected void recordError(Exception... values) {
        errorMessage = values[0].getMessage();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return savePhoto(java.util.Arrays.copyOf(params, params.length, Uri[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Uri) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        recordError((Exception[]) values);
    }
}
