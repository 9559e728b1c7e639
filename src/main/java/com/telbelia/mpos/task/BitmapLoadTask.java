/*
 * Decodes the image file at the path given at construction on a background thread and stores the
 * result in the image cache under that path. It then hands the result to the listener on the main
 * thread unless the task was cancelled. The listener learns of the task as soon as it is
 * constructed, so it can keep the task and its path, for example to cancel it later.
 */
package com.telbelia.mpos.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telbelia.mpos.inventory.ImageCache;

/**
 * Loads a bitmap from a file path.
 */
public class BitmapLoadTask extends AsyncTask {

    private final BitmapListener listener;
    private final String path;
    private final ImageCache cache;

    public interface BitmapListener {

        void onBitmapLoaded(Bitmap bitmap);

        void onTaskCreated(BitmapLoadTask bitmapLoadTask);
    }

    public BitmapLoadTask(BitmapListener listener, String path, ImageCache cache) {
        this.listener = listener;
        this.path = path;
        this.cache = cache;
        listener.onTaskCreated(this);
    }

    protected Bitmap loadBitmap(String... arg) {
        Bitmap result = BitmapFactory.decodeFile(path);
        cache.putBitmap(path, result);
        return result;
    }

    public String getPath() {
        return path;
    }

    protected void deliverResult(Bitmap result) {
        if (!isCancelled()) {
            listener.onBitmapLoaded(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap) result);
    }
}
