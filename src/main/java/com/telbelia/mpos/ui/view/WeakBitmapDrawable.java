/*
 * A drawable with no bitmap that remembers, through a weak reference, the BitmapLoadTask producing
 * its image, so the task can be found from the drawable without being kept alive by it.
 */
package com.telbelia.mpos.ui.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.telbelia.mpos.task.BitmapLoadTask;

import java.lang.ref.WeakReference;

public class WeakBitmapDrawable extends BitmapDrawable {

    private final WeakReference<BitmapLoadTask> taskRef;

    public WeakBitmapDrawable(Resources res, BitmapLoadTask task) {
        super(res, (Bitmap) null);
        this.taskRef = new WeakReference<>(task);
    }

    // Get reference to the BitmapLoadTask
    public BitmapLoadTask getTask() {
        // Returns null once the task has been garbage collected.
        return taskRef.get();
    }
}
